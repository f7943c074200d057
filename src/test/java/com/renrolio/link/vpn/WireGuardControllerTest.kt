/*
 * Checks WireGuardController's config file and its tunnel control under Robolectric, using a
 * config built from fresh key pairs. The tunnel cases depend on ShadowVpnService, where a null
 * prepare result means the VPN permission is held.
 */
package com.renrolio.link.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.wireguard.android.backend.BackendException
import com.wireguard.crypto.KeyPair
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class WireGuardControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val wg = WireGuardController(context)
    private val config = "[Interface]\r\nPrivateKey = ${KeyPair().privateKey.toBase64()}\r\nAddress = 10.77.0.2/32\r\n\r\n" +
        "[Peer]\r\nPublicKey = ${KeyPair().publicKey.toBase64()}\r\nAllowedIPs = 10.77.0.0/24\r\nEndpoint = vpn.portal.example:51820\r\n\r\n"

    @Test
    fun writeConfigNormalisesLineEnds() {
        // CRLF becomes LF and the trailing blank line is cut, so "a\r\nb\r\n\r\n" is written as
        // "a\nb\n".
        wg.writeConfig("a\r\nb\r\n\r\n")
        assertEquals("a\nb\n", File(context.filesDir, "RenrolioLink.conf").readText())
    }

    @Test
    fun connectBringsTheTunnelUpAndDisconnectTakesItDown() = runBlocking {
        ShadowVpnService.setPrepareResult(null)
        wg.connect(config)
        assertTrue(wg.isConnected())
        wg.disconnect()
        assertFalse(wg.isConnected())
    }

    @Test
    fun connectWithoutThePermissionFails() {
        // No prepare result is set here, so the permission is missing, and the error keeps the
        // library's VPN_NOT_AUTHORIZED reason.
        val e = assertThrows(BackendException::class.java) { runBlocking { wg.connect(config) } }
        assertEquals(BackendException.Reason.VPN_NOT_AUTHORIZED, e.reason)
        assertFalse(wg.isConnected())
    }
}
