/*
 * Drives one WireGuard tunnel through the userspace GoBackend. A fixed tunnel object identifies it
 * to the backend. connect saves the config text to a .conf file in app storage, parses it and
 * raises the tunnel, and disconnect lowers it. VpnService consent must be obtained through
 * prepareIntent before connecting.
 */
package com.renrolio.link.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wraps WireGuard GoBackend (userspace wireguard-go).
 */
class WireGuardController(context: Context) {
    private val appContext: Context = context.applicationContext
    private val backend = GoBackend(appContext)
    /**
     * The tunnel's name serves as its backend identity and as the config filename, and its state
     * changes are ignored.
     */
    private val tunnel: Tunnel = object : Tunnel {
        override fun getName(): String = "RenrolioLink"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    fun prepareIntent(): Intent? = VpnService.prepare(appContext)

    /**
     * Any error while reading backend state counts as not connected.
     */
    fun isConnected(): Boolean = try {
        backend.getState(tunnel) == Tunnel.State.UP
    } catch (_: Exception) {
        false
    }

    @Throws(IOException::class)
    fun writeConfig(configText: String) {
        val path = "${appContext.filesDir}/${tunnel.getName()}.conf"
        // For example, "a\r\nb  " becomes "a\nb\n".
        val normalized = configText.replace("\r\n", "\n").trim() + "\n"
        File(path).writeText(normalized, Charsets.UTF_8)
    }

    suspend fun connect(configText: String): Tunnel.State = withContext(Dispatchers.IO) {
        writeConfig(configText)
        // If parsing fails, the file has already been written but the tunnel is not touched.
        val clean = configText.replace("\r\n", "\n").trim()
        val bytes = clean.toByteArray(Charsets.UTF_8)
        val config = Config.parse(ByteArrayInputStream(bytes))
        backend.setState(tunnel, Tunnel.State.UP, config)
    }

    /**
     * Any exception from lowering the tunnel is swallowed, so callers never see a failure.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        try {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
        } catch (_: Exception) {
        }
    }
}
