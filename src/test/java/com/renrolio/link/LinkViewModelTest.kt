/*
 * Drives LinkViewModel under Robolectric against the demo portal that DemoHost starts for each
 * test and stops afterwards. The await helper re-reads state until a condition holds, idling the
 * main looper so that posted work runs. It fails after ten seconds. The tests cover a saved
 * pending session, a permission result with no connect waiting, and a connect whose VPN device
 * refuses to come up.
 */
package com.renrolio.link

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renrolio.link.data.SessionData
import com.renrolio.link.data.SessionStore
import com.renrolio.link.stubs.DemoHost
import com.renrolio.link.stubs.PortalServer
import com.renrolio.link.vpn.WireGuardController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class LinkViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var portal: PortalServer

    @Before
    fun setUp() {
        portal = DemoHost.start()
    }

    @After
    fun tearDown() = portal.stop()

    private fun LinkViewModel.await(done: (UiState) -> Boolean): UiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(state.value)) {
            check(System.currentTimeMillis() < deadline) { "Timed out at ${state.value}" }
            // Idling runs what was posted to the main thread, and the short sleep leaves time for
            // work running off it.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return state.value
    }

    private fun signedIn() = LinkViewModel(app).apply {
        login(DemoHost.EMAIL, DemoHost.PASSWORD)
        // This also waits for updateLatest, so the update check after sign-in has finished before
        // a test reads or compares state.
        await { it.signedIn && it.updateLatest != null }
    }

    @Test
    fun pendingSessionFailsToConnectBeforeAnyCall() {
        // The server does not know this token: any call would answer "Not signed in".
        SessionStore(app).save(SessionData("unknown-token", "p@renrolio.example", "P", "pending"))
        // A null prepare result means the VPN permission is held, so the expected error can only
        // come from the pending status.
        ShadowVpnService.setPrepareResult(null)
        val vm = LinkViewModel(app)
        vm.requestConnect()
        assertEquals("Account is pending approval", vm.await { it.error != null }.error)
    }

    @Test
    fun permissionGrantWithNoPendingConnectDoesNothing() {
        val vm = signedIn()
        val before = vm.state.value
        vm.onVpnPermissionResult(true)
        shadowOf(Looper.getMainLooper()).idle()
        // The whole UiState must be unchanged and no portal session opened, so a stray grant
        // starts no connect.
        assertEquals(before, vm.state.value)
        assertEquals(0, portal.openSessions)
    }

    @Test
    fun failedConnectLeavesTheTunnelDown() {
        val vm = signedIn()
        vm.requestConnect()
        assertEquals(true, vm.state.value.needsVpnPermission)
        // Granted by the user, yet the system still withholds the VPN: the device refuses to come up.
        vm.onVpnPermissionResult(true)
        val state = vm.await { !it.loading && it.error != null }
        assertFalse(state.connected)
        assertNull(state.assignedIp)
        assertFalse(WireGuardController(app).isConnected())
    }
}
