/*
 * Renders the sign-in and connection screens from a single UiState supplied by the caller, and
 * reports every user action back through callback lambdas. Neither screen changes UiState itself.
 * They read its loading, error, status, connection and update fields to decide what to show and
 * which buttons are enabled. LoginScreen keeps the text the user types in its own remembered state
 * and passes it out only on click, while HomeScreen has no local state at all. RenrolioTheme
 * should wrap both screens so their Material components pick up its color roles.
 */
package com.renrolio.link.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renrolio.link.UiState

/**
 * Private palette used by the theme and both screens. Many components pass these colors directly
 * instead of reading MaterialTheme.colorScheme, so changing the theme alone does not recolor
 * everything.
 */
private val Navy = Color(0xFF0A2540)
private val Blue = Color(0xFF0B5FFF)
private val Bg = Color(0xFFF4F7FB)
private val Green = Color(0xFF0F7B3C)
private val Red = Color(0xFFB42318)

@Composable
fun RenrolioTheme(content: @Composable () -> Unit) {
    // Copies the colorScheme in effect where this is called and swaps only the primary,
    // background, surface and matching "on" colors. Typography and shapes come unchanged from the
    // enclosing MaterialTheme.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = Blue,
            onPrimary = Color.White,
            background = Bg,
            onBackground = Navy,
            surface = Color.White,
            onSurface = Navy,
        ),
        content = content,
    )
}

@Composable
fun LoginScreen(
    state: UiState,
    onLogin: (String, String) -> Unit,
    onInvite: (String) -> Unit,
) {
    // These fields use plain remember, so they survive recomposition when UiState changes. They do
    // not survive a configuration change or process death, because rememberSaveable is not used.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    // Selects which form the card shows. Switching does not clear the other form's text, so
    // switching back restores what was typed.
    var useInvite by remember { mutableStateOf(false) }

    // Padding is applied after verticalScroll, so it sits inside the scrolling area and scrolls
    // with the form when the form is taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Text(
            "Renrolio Link",
            color = Navy,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            "Boomea / WLC split tunnel",
            modifier = Modifier.padding(top = 6.dp),
            color = Navy.copy(alpha = 0.65f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(36.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 2.dp,
        ) {
            Column(Modifier.padding(20.dp)) {
                // Only the active form's fields are composed, so a hidden form cannot receive
                // focus or input.
                if (!useInvite) {
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(20.dp))
                    // Enabled only when no request is running and both fields contain
                    // non-whitespace text. For example, a password of three spaces keeps the
                    // button disabled. Values are passed to onLogin exactly as typed, without
                    // trimming.
                    Button(
                        onClick = { onLogin(email, password) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.loading && email.isNotBlank() && password.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = Blue),
                    ) { Text("Sign in") }
                    // Switching modes leaves state.error untouched, so an error from a failed
                    // sign-in still shows under the invite form.
                    TextButton(onClick = { useInvite = true }) {
                        Text("Have an invite code?")
                    }
                } else {
                    OutlinedTextField(
                        value = invite,
                        onValueChange = { invite = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Invite code") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(20.dp))
                    // Follows the same rule as sign-in: the code must be non-blank and is passed
                    // untrimmed.
                    Button(
                        onClick = { onInvite(invite) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.loading && invite.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = Blue),
                    ) { Text("Activate device") }
                    TextButton(onClick = { useInvite = false }) {
                        Text("Back to sign in")
                    }
                }
                // The spinner appears under whichever form is shown. Both submit buttons check the
                // same loading flag, so a second request cannot be started while one is in
                // progress.
                if (state.loading) {
                    Spacer(Modifier.height(12.dp))
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Blue)
                    }
                }
                // Shown whenever the error is non-null, in either mode. It disappears only when
                // the caller clears it in UiState.
                state.error?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = Red, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(
            "This app only tunnels phone traffic. Use Nimbus or Boomea for calls.",
            color = Navy.copy(alpha = 0.55f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Each button only invokes its callback. The view changes only when the caller publishes a new
 * UiState, for example by setting loading and then connected.
 */
@Composable
fun HomeScreen(
    state: UiState,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onSignOut: () -> Unit,
    onUpdate: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Renrolio Link",
            color = Navy,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // Falls back to the email when displayName is empty or whitespace.
        Text(
            state.displayName.ifBlank { state.email },
            color = Navy.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodyLarge,
        )

        // The banner needs both the flag and a non-blank URL, so updateAvailable with a null URL
        // shows nothing. onUpdate receives no argument, so the caller must take the URL from its
        // own state.
        if (state.updateAvailable && state.updateUrl.isNullOrBlank().not()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFFE8F5F2),
                shadowElevation = 0.dp,
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        "Update available: v${state.updateLatest}",
                        color = Color(0xFF1F6F61),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Notes are shown only when non-null and non-blank.
                    state.updateNotes?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            it,
                            color = Navy.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = onUpdate,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2F9E8B)),
                    ) { Text("Download update") }
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 2.dp,
        ) {
            Column(Modifier.padding(20.dp)) {
                // The same connected flag drives the color, the heading and the detail text below,
                // so the three always agree.
                val statusColor = if (state.connected) Green else Navy.copy(alpha = 0.55f)
                Text(
                    if (state.connected) "Connected" else "Disconnected",
                    color = statusColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(8.dp))
                // The VPN IP line is appended only while connected and only when assignedIp is
                // non-null. Otherwise the first sentence stands alone.
                Text(
                    if (state.connected) {
                        "Boomea / VoIP routes via Renrolio Link" +
                            (state.assignedIp?.let { "\nVPN IP $it" } ?: "")
                    } else {
                        "Other internet stays on your normal connection"
                    },
                    color = Navy.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A blank status or exactly "active" shows nothing. Any other value is shown
                // verbatim in red, and the comparison is case-sensitive, so "Active" is shown too.
                if (state.status.isNotBlank() && state.status != "active") {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Account: ${state.status}",
                        color = Red,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        if (state.loading) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Blue)
            }
        }

        // Only one of the two buttons is composed. Disconnect checks only loading, so a user can
        // still disconnect while the account status blocks connecting.
        if (state.connected) {
            Button(
                onClick = onDisconnect,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
                colors = ButtonDefaults.buttonColors(containerColor = Navy),
            ) { Text("Disconnect") }
        } else {
            // Allowed only when status is blank or exactly "active", which is the reverse of the
            // red account condition above. Whenever that line shows, Connect is disabled.
            Button(
                onClick = onConnect,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading && (state.status.isBlank() || state.status == "active"),
                colors = ButtonDefaults.buttonColors(containerColor = Blue),
            ) { Text("Connect Boomea / phone") }
        }

        // Disabled while loading, so sign-out cannot overlap a connect, disconnect or login
        // request.
        OutlinedButton(
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
        ) { Text("Sign out") }

        // Message and error are independent and can both appear. Message is shown first, in green.
        state.message?.let {
            Text(it, color = Green, style = MaterialTheme.typography.bodySmall)
        }
        state.error?.let {
            Text(it, color = Red, style = MaterialTheme.typography.bodySmall)
        }

        // The footer is a fixed literal and is not read from UiState or build settings.
        Text(
            "v0.1.2 \u00b7 gateway.example",
            style = MaterialTheme.typography.labelSmall,
            color = Navy.copy(alpha = 0.45f),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
