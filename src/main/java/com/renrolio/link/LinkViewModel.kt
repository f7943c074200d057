/*
 * Keeps the sign-in session and VPN tunnel state for the UI and exposes it as one StateFlow of
 * UiState. Each action launches a coroutine in viewModelScope that sets loading, runs the
 * ApiClient call on the IO dispatcher, then saves the result through SessionStore and copies it
 * into the state, or writes an error on failure. The in-memory session, the stored session and the
 * api token are kept in step: each successful sign-in sets all three, and signOut clears all
 * three. When Android needs VPN consent, connecting takes two steps: requestConnect records the
 * request, and onVpnPermissionResult resumes it.
 */
package com.renrolio.link

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrolio.link.data.ApiClient
import com.renrolio.link.data.ApiException
import com.renrolio.link.data.SessionData
import com.renrolio.link.data.SessionStore
import com.renrolio.link.vpn.WireGuardController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LinkViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)
    private val api = ApiClient()
    private val wg = WireGuardController(app)

    /**
     * Writes go through update, which applies copy atomically, so concurrent coroutines changing
     * different fields do not overwrite each other.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Mirrors what was last saved to the store and is null when signed out; disconnect and signOut
     * read sessionId and deviceId from here.
     */
    private var session: SessionData? = null
    /**
     * Set only while VPN consent is outstanding, so a later grant connects only if a connect was
     * actually requested.
     */
    private var pendingConnect = false

    init {
        // Restores a saved session at startup. connected comes from the live tunnel, not from
        // anything stored.
        store.load()?.let { s ->
            session = s
            // The client gets the token before any request is made for the restored session.
            api.setToken(s.token)
            _state.update {
                it.copy(
                    signedIn = true,
                    email = s.email,
                    displayName = s.displayName,
                    status = s.status,
                    assignedIp = s.assignedIp,
                    connected = wg.isConnected(),
                )
            }
            checkForUpdate()
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null, error = null) }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val res = withContext(Dispatchers.IO) {
                    api.login(email.trim(), password)
                }
                val user = res.user
                // A missing token makes !! throw inside the try, so nothing is saved and the error
                // falls back to "Login failed" if that exception has no message. Fallbacks: email
                // uses the server's value or the typed one, and status goes user, then response,
                // then "". For example, a user with no displayName but email "a@b" gets
                // displayName "a@b".
                val s = SessionData(
                    token = res.token!!,
                    email = user?.email ?: email.trim(),
                    displayName = user?.displayName ?: user?.email ?: email.trim(),
                    status = user?.status ?: res.status ?: "",
                )
                session = s
                api.setToken(s.token)
                store.save(s)
                _state.update {
                    it.copy(
                        loading = false,
                        signedIn = true,
                        email = s.email,
                        displayName = s.displayName,
                        status = s.status,
                        message = if (s.status == "active") null else "Signed in — waiting for approval",
                    )
                }
                checkForUpdate()
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "Login failed") }
            }
        }
    }

    fun loginInvite(code: String) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val res = withContext(Dispatchers.IO) {
                    api.loginInvite(code.trim())
                }
                val user = res.user
                // Without a user object, email is "" and the name is "Invite user". Unlike login,
                // no approval message is set here.
                val s = SessionData(
                    token = res.token!!,
                    email = user?.email ?: "",
                    displayName = user?.displayName ?: user?.email ?: "Invite user",
                    status = user?.status ?: res.status ?: "",
                )
                session = s
                api.setToken(s.token)
                store.save(s)
                _state.update {
                    it.copy(
                        loading = false,
                        signedIn = true,
                        status = s.status,
                        email = s.email,
                        displayName = s.displayName,
                    )
                }
                checkForUpdate()
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "Invite login failed") }
            }
        }
    }

    /**
     * Changes only the four update fields and never touches loading or error, so it can run
     * alongside other actions.
     */
    fun checkForUpdate() {
        viewModelScope.launch {
            try {
                val upd = withContext(Dispatchers.IO) { api.checkUpdate() }
                _state.update {
                    it.copy(
                        updateAvailable = upd.updateAvailable,
                        updateLatest = upd.latest,
                        updateUrl = upd.downloadUrl,
                        updateNotes = upd.notes,
                    )
                }
            } catch (_: Exception) {
                // Update check failures are ignored
            }
        }
    }

    fun requestConnect() {
        // A non-null intent means consent is still needed. It is not kept here; the UI fetches it
        // through consumeVpnPermissionRequest.
        val intent = wg.prepareIntent()
        if (intent != null) {
            pendingConnect = true
            _state.update { it.copy(error = null, needsVpnPermission = true) }
            return
        }
        doConnect()
    }

    /**
     * A grant with nothing pending only clears the flag. A denial always drops the pending request
     * and reports an error.
     */
    fun onVpnPermissionResult(granted: Boolean) {
        _state.update { it.copy(needsVpnPermission = false) }
        if (granted && pendingConnect) {
            pendingConnect = false
            doConnect()
        } else if (!granted) {
            pendingConnect = false
            _state.update { it.copy(error = "VPN permission is required to connect") }
        }
    }

    fun consumeVpnPermissionRequest(): Intent? = wg.prepareIntent()

    private fun doConnect() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                // Only the exact value "pending" is blocked locally; any other status goes to the
                // server.
                if (session?.status == "pending") {
                    throw ApiException("Account is pending approval")
                }
                val connectRes = withContext(Dispatchers.IO) {
                    api.connect(store.getOrCreateClientDeviceId())
                }
                // A missing config throws before the tunnel starts, so no session ids are saved.
                val config = connectRes.config!!
                wg.connect(config)
                // With no session, the base is a SessionData with an empty token. Status is forced
                // to "active", and the new ids are saved for a later disconnect.
                val s = (session ?: SessionData("")).copy(
                    sessionId = connectRes.sessionId,
                    deviceId = connectRes.deviceId,
                    assignedIp = connectRes.assignedIp,
                    status = "active",
                )
                session = s
                store.save(s)
                _state.update {
                    it.copy(
                        loading = false,
                        connected = true,
                        assignedIp = connectRes.assignedIp,
                        status = "active",
                        message = "Connected — Boomea / VoIP traffic only",
                    )
                }
            } catch (e: Exception) {
                // connected is set false on any failure, including when the server accepted but
                // the tunnel failed to start.
                _state.update {
                    it.copy(loading = false, connected = false, error = e.message ?: "Connect failed")
                }
            }
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val s = session
                withContext(Dispatchers.IO) {
                    api.disconnect(s?.sessionId, s?.deviceId)
                }
                // The tunnel is stopped only after the server call succeeds. If that call throws,
                // the tunnel stays up and connected is left unchanged.
                wg.disconnect()
                // Only when a session exists. The ids are cleared but the token is kept, so the
                // user stays signed in.
                s?.copy(sessionId = null, deviceId = null)?.let {
                    session = it
                    store.save(it)
                }
                _state.update {
                    it.copy(
                        loading = false,
                        connected = false,
                        message = "Disconnected",
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(loading = false, error = e.message ?: "Disconnect failed")
                }
            }
        }
    }

    /**
     * Unlike disconnect, the tunnel is stopped first and both the tunnel and server errors are
     * swallowed, so local sign-out always completes.
     */
    fun signOut() {
        viewModelScope.launch {
            if (wg.isConnected()) {
                try {
                    wg.disconnect()
                } catch (_: Exception) {}
            }
            val s = session
            try {
                withContext(Dispatchers.IO) {
                    api.disconnect(s?.sessionId, s?.deviceId)
                }
            } catch (_: Exception) {}
            store.clear()
            session = null
            api.setToken(null)
            // Replaces the whole state with defaults, which also drops the update info and
            // signedIn.
            _state.value = UiState(message = "Signed out")
        }
    }

    /**
     * Only connected is resynced from the live tunnel. The update check runs only while signed in.
     */
    fun refreshTunnelState() {
        _state.update { it.copy(connected = wg.isConnected()) }
        if (_state.value.signedIn) {
            checkForUpdate()
        }
    }
}
