/*
 * Hosts the app's Compose tree: it collects LinkViewModel's state and shows the login or home
 * screen depending on signedIn, and passes user actions back as view-model calls. When the state
 * asks for VPN permission, it takes the system intent from the view model and launches it, then
 * feeds the outcome back through onVpnPermissionResult. A null intent counts as already granted.
 * Back presses clear a shown message, and each resume asks the view model to re-read the tunnel.
 */
package com.renrolio.link

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.renrolio.link.ui.HomeScreen
import com.renrolio.link.ui.LoginScreen
import com.renrolio.link.ui.RenrolioTheme

/**
 * Starts the app: joins the screens to LinkViewModel and hands the VPN permission request to the
 * system.
 */
class MainActivity : ComponentActivity() {

    private val vm: LinkViewModel by viewModels()

    /**
     * This is registered as a field so it exists before the activity starts, which the result API
     * requires. Only the result code decides the grant.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            vm.onVpnPermissionResult(it.resultCode == RESULT_OK)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RenrolioTheme {
                val state by vm.state.collectAsState()
                // The effect is keyed on the flag, so it runs again only when needsVpnPermission
                // changes, not on every other state update.
                LaunchedEffect(state.needsVpnPermission) {
                    if (state.needsVpnPermission) {
                        val intent = vm.consumeVpnPermissionRequest()
                        if (intent != null) vpnPermission.launch(intent) else vm.onVpnPermissionResult(true)
                    }
                }
                BackHandler(enabled = state.message != null || state.error != null) { vm.clearMessage() }
                if (state.signedIn) {
                    HomeScreen(
                        state = state,
                        onConnect = vm::requestConnect,
                        onDisconnect = vm::disconnect,
                        onSignOut = vm::signOut,
                        onUpdate = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.updateUrl))) },
                    )
                } else {
                    LoginScreen(state = state, onLogin = vm::login, onInvite = vm::loginInvite)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        vm.refreshTunnelState()
    }
}
