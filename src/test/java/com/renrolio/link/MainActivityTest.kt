/*
 * Exercises MainActivity end to end under Robolectric, finding widgets by their visible text. Each
 * test gets a fresh demo portal from the first rule, then the Compose rule launches the activity.
 * signIn, activate and signOut fill in and tap the forms. connect taps the connect button and
 * answers the permission intent that the activity started, either granting or refusing it. The
 * await helpers poll the semantics tree for up to ten seconds. The tests cover login, pending
 * accounts, invite codes, restored sessions, connect and disconnect, resume and the update banner.
 */
package com.renrolio.link

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.renrolio.link.stubs.DemoHost
import com.renrolio.link.stubs.PortalServer
import com.renrolio.link.vpn.WireGuardController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var portal: PortalServer

    /**
     * Order 0 makes this rule wrap the Compose rule, so the portal is running and the API URL is
     * set before the activity is created.
     */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            // A new process each test: the default factory's singleton would keep the first test's Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            portal = DemoHost.start()
        }

        override fun after() = portal.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Fetching nodes instead of asserting gives false rather than a failure when nothing matches,
     * so the result can be polled. substring lets a node match when its text only contains the
     * given text.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring)
        .fetchSemanticsNodes().isNotEmpty()

    /**
     * The test fails with a timeout if the text has not appeared within 10 000 ms.
     */
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { shows(text, substring) }

    private fun signIn(email: String = DemoHost.EMAIL, password: String = DemoHost.PASSWORD) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    private fun activate(code: String) {
        compose.onNodeWithText("Have an invite code?").performClick()
        compose.onNodeWithText("Invite code").performTextInput(code)
        compose.onNodeWithText("Activate device").performClick()
    }

    private fun signOut() {
        compose.onNodeWithText("Sign out").performClick()
        // Waiting for the login button confirms the screen has switched back before the next step
        // types into it.
        await("Sign in")
    }

    /** Taps Connect and answers the permission request that the activity launches. */
    private fun connect(granted: Boolean) {
        compose.onNodeWithText("Connect Boomea / phone").performClick()
        compose.waitForIdle()
        // The activity launched the permission intent through its result launcher, so it is read
        // back as the next activity started for a result.
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult.intent
        // Only a grant sets the null prepare result, the value meaning the VPN is permitted, so
        // the tunnel can come up only after that answer.
        if (granted) ShadowVpnService.setPrepareResult(null)
        // receiveResult delivers the answer to the launcher registered in MainActivity. Its
        // callback hands resultCode == RESULT_OK to the view model.
        activity.receiveResult(request, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    private fun back() {
        // The press goes through the dispatcher, so it reaches the Compose BackHandler, which is
        // enabled only while a message or error shows.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun startShowsSignInDisabledUntilBothFieldsAreFilled() {
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput(DemoHost.EMAIL)
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput("x")
        compose.onNodeWithText("Sign in").assertIsEnabled()
    }

    @Test
    fun signInRejectsAWrongPasswordThenReachesHome() {
        signIn(password = "wrong")
        await("Invalid email or password")
        // The text is replaced, not typed, because performTextInput would add to the wrong
        // password already in the field.
        compose.onNodeWithText("Password").performTextReplacement(DemoHost.PASSWORD)
        compose.onNodeWithText("Sign in").performClick()
        await(DemoHost.NAME)
        compose.onNodeWithText("Disconnected").assertExists()
    }

    @Test
    fun pendingAccountWaitsAndCannotConnect() {
        // A pending status lets the login succeed but leaves the account unapproved, so Connect
        // must stay disabled.
        portal.addAccount("new@renrolio.example", "pw", "New User", "pending")
        signIn("new@renrolio.example", "pw")
        await("Signed in — waiting for approval")
        compose.onNodeWithText("Account: pending").assertExists()
        compose.onNodeWithText("Connect Boomea / phone").assertIsNotEnabled()
    }

    @Test
    fun inviteCodeActivatesOnce() {
        // The portal removes a code once it is used, so the second activation after sign-out is
        // refused.
        portal.addInvite("INV-1", portal.addAccount("inv@renrolio.example", "pw", "Invited User"))
        activate("INV-1")
        await("Invited User")
        signOut()
        activate("INV-1")
        await("Invalid or used invite code")
    }

    @Test
    fun savedSessionIsRestoredAndSignOutForgetsIt() {
        signIn()
        await(DemoHost.NAME)
        // Closing the activity drops its view model, so the next launch can show the name only by
        // loading the saved session.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            await(DemoHost.NAME)
            signOut()
        }
        // A third launch shows the login form, which proves that sign-out also removed the saved
        // session.
        ActivityScenario.launch(MainActivity::class.java).use { compose.onNodeWithText("Sign in").assertExists() }
    }

    @Test
    fun connectAsksForThePermissionAndDisconnectEndsTheSession() {
        signIn()
        await(DemoHost.NAME)
        connect(granted = false)
        await("VPN permission is required to connect")
        back()
        compose.onNodeWithText("VPN permission is required to connect").assertDoesNotExist()
        connect(granted = true)
        await("Connected")
        // The demo portal gives the first device 10.77.0.${0 + 2}, that is 10.77.0.2. The screen
        // shows it inside a longer line, hence the substring match.
        await("VPN IP 10.77.0.2", substring = true)
        compose.onNodeWithText("Disconnect").performClick()
        // The test waits until two nodes read Disconnected, since the home screen shows that text
        // twice once the tunnel is down.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Disconnected").fetchSemanticsNodes().size == 2 }
        // Zero open sessions shows that the disconnect reached the portal, which removes a session
        // only for the account that opened it.
        assertEquals(0, portal.openSessions)
    }

    @Test
    fun resumeReReadsTheTunnelAndBackDismissesTheMessage() {
        signIn()
        await(DemoHost.NAME)
        connect(granted = true)
        await("Connected — Boomea / VoIP traffic only")
        // The tunnel is taken down outside the view model. runBlocking makes sure it is down
        // before the activity resumes.
        runBlocking { WireGuardController(compose.activity).disconnect() }
        // Stepping down to STARTED and back to RESUMED fires onResume, whose refreshTunnelState
        // call must notice that the tunnel is down.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        await("Disconnected")
        back()
        compose.onNodeWithText("Connected — Boomea / VoIP traffic only").assertDoesNotExist()
    }

    @Test
    fun updateBannerShowsOnlyForANewerVersion() {
        // The portal reports an update only when this version ranks above the current version the
        // app sends, compared number by number.
        portal.setRelease("android", PortalServer.Release("0.2.0", "https://portal.example/app.apk", "Faster connect"))
        signIn()
        await("Update available: v0.2.0")
        compose.onNodeWithText("Faster connect").assertExists()
        compose.onNodeWithText("Download update").performClick()
        // The banner's button starts an ACTION_VIEW intent for the release's download URL, which
        // is read back here from the shadow activity.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://portal.example/app.apk"), view.data)

        portal.setRelease("android", PortalServer.Release("0.1.2", "https://portal.example/app.apk", "Same"))
        // This resume runs onResume again. The banner is then expected to disappear, because the
        // portal's release is no longer newer.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { !shows("Download update") }
    }
}
