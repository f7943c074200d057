/*
 * Stand-in for WireGuard's VPN device: GoBackend drives native wireguard-go behind a VpnService,
 * neither of which runs on these machines. This Robolectric shadow keeps the one tunnel as the
 * device would, brings it UP only with a parsed config and the VPN permission held (else the
 * library's own BackendException reasons), and reports its state.
 */
package com.renrolio.link.stubs

import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoBackend::class)
class ShadowGoBackend {
    private lateinit var context: Context

    @Implementation
    fun __constructor__(context: Context) {
        this.context = context
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = Tunnel.State.of(tunnel.name == upTunnel)

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            upTunnel = tunnel.name
        } else if (tunnel.name == upTunnel) {
            upTunnel = null
        }
        return getState(tunnel).also(tunnel::onStateChange)
    }

    companion object {
        /** The device is one per system, so its tunnel outlives a GoBackend instance. */
        private var upTunnel: String? = null

        @Resetter
        @JvmStatic
        fun reset() {
            upTunnel = null
        }
    }
}
