/*
 * Launches MainActivity through ActivityScenario with an empty licence vault and the licence URL
 * pointed at LicenseServerStub, which is either running or already stopped, and checks what the
 * licence gate shows. The system property security.license.url carries the server address, so
 * serverUp or serverDown must run before the activity launches; tearDown clears it along with the
 * scenario and the server. With the server down, the app lands on the one-time setup screen; with
 * it up, the trial is refused and the app shows the expired lock.
 */
package com.example.license

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.stubs.LicenseServerStub
import com.example.viewmodel.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The app from its start, MainActivity, with the licence server's stand-in up or down.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class LicenseGateTest {
    /**
     * An empty rule, because the content comes from the launched activity rather than from
     * setContent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = LicenseServerStub()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun emptyVault() {
        // commit writes synchronously, so the cleared vault is in place before the app reads it.
        app.getSharedPreferences("ghostsweep_license_vault", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After
    fun tearDown() {
        scenario?.close()
        server.stop()
        System.clearProperty("security.license.url")
    }

    private fun serverUp() {
        // start returns the address the app is pointed at through the system property.
        System.setProperty("security.license.url", server.start())
    }

    // Started and stopped again: its port is closed, so every request fails
    private fun serverDown() {
        serverUp()
        server.stop()
    }

    /**
     * Runs the block on the activity's thread and hands its result back; result!! requires the
     * block to return non-null.
     */
    private fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: T? = null
        scenario!!.onActivity { result = block(it) }
        return result!!
    }

    private fun waitForText(text: String) {
        // Waits up to 10 s, because server answers arrive asynchronously, then requires the text
        // to be on screen.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).assertIsDisplayed()
    }

    @Test
    fun setupScreenAsksForPermissionsShowsTheFailedTrialAndSkipOpensTheDialog() {
        serverDown()
        scenario = ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithText("ONE-TIME SETUP REQUIRED").assertIsDisplayed()
        // Permissions are requested on launch, before any button is pressed.
        val asked = onActivity { shadowOf(it).lastRequestedPermission.requestedPermissions.toList() }
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)))
        compose.onNodeWithText("ACTIVATE FREE TRIAL").performClick()
        // With no server reachable, activating the trial fails with this message.
        waitForText("One-time internet setup required to activate your 7-day free trial.")

        compose.onNodeWithText("SKIP (FREE TRIAL)").performClick()
        compose.onNodeWithText("ISRO PRO License").assertIsDisplayed()
    }

    @Test
    fun licenceDialogCopiesTheDeviceIdAndAnswersEmptyAndRefusedKeys() {
        serverDown()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("SKIP (FREE TRIAL)").performClick()

        // The hardware ID section is expanded first, then its export and copy buttons are pressed.
        compose.onNodeWithText("PRE-REQUISITE: EXPORT UNIQUE HARDWARE ID").performClick()
        compose.onNodeWithText("EXPORT HARDWARE ID").performClick()
        compose.onNodeWithContentDescription("Copy code").performClick()
        // Reads the ID from the same MainViewModel the activity holds, so the clipboard text must
        // match it exactly.
        val deviceId = onActivity { ViewModelProvider(it)[MainViewModel::class.java].licenseManager.deviceId }
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(deviceId, clip)

        // Pressing activate with the field still empty gives this prompt.
        compose.onNodeWithText("ACTIVATE SYSTEM LICENSE").performClick()
        compose.onNodeWithText("Please paste your full license string.").assertIsDisplayed()

        serverUp()
        // The key is typed in lower case, and the refusal quotes it in upper case, so the input is
        // normalised before use.
        compose.onNode(hasSetTextAction()).performTextInput("snt-7a1c")
        compose.onNodeWithText("ACTIVATE SYSTEM LICENSE").performClick()
        waitForText("License key SNT-7A1C is not valid for ${LicenseConfig.APP_SLUG}.")
    }

    @Test
    fun refusedTrialLocksTheAppAndATypedKeyIsRefused() {
        serverUp()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The running server refuses the trial, so the app opens on the expired lock rather than
        // on the setup screen.
        waitForText("TRIAL PERIOD EXPIRED")

        compose.onNode(hasSetTextAction()).performTextInput("SNT-0000-0000")
        compose.onNodeWithText("ACTIVATE PROFESSIONAL ACCESS").performClick()
        waitForText("License key SNT-0000-0000 is not valid for ${LicenseConfig.APP_SLUG}.")

        // Each subscription button starts an activity for its store link, which is read back from
        // the application's shadow.
        compose.onNodeWithText("SUBSCRIBE MONTHLY").performClick()
        assertEquals("https://store.example/subscribe-monthly", shadowOf(app).nextStartedActivity.dataString)
        compose.onNodeWithText("SUBSCRIBE YEARLY").performClick()
        assertEquals("https://store.example/subscribe-yearly", shadowOf(app).nextStartedActivity.dataString)
    }
}
