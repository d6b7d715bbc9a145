/*
 * Composes TrialActiveBanner and InAppUpdateDialog directly with hand-built input and checks their
 * text and callbacks. The banner's tap is counted through its callback. The dialog's visibility is
 * held in a state flag that onDismiss clears, so a dismissal shows up as the dialog's title
 * leaving the tree.
 */
package com.example.license

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.ui.components.InAppUpdateDialog
import com.example.ui.components.TrialActiveBanner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The trial banner and the update offer, composed with their own input as MainAppContent composes them.
@RunWith(RobolectricTestRunner::class)
class LicenseNoticesTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun trialBannerShowsTheDaysLeftAndATapOpensTheLicence() {
        var opened = 0
        compose.setContent { TrialActiveBanner(daysRemaining = 3, onOpenLicense = { opened++ }) }

        // The banner text is built from daysRemaining.
        compose.onNodeWithText("TRIAL: 3 DAYS REMAINING (100% OFFLINE)").performClick()
        assertEquals(1, opened)
    }

    @Test
    fun updateOfferDownloadOpensItsLinkAndSkipDismisses() {
        val info = AppUpdateInfo(hasUpdate = true, latestVersion = "1.4.0",
            downloadUrl = "https://downloads.example/security-1.4.0.apk", features = "Faster BLE sweep")
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) InAppUpdateDialog(updateInfo = info, onDismiss = { shown = false }) }

        // The current version in the title comes from the app itself, not from AppUpdateInfo.
        compose.onNodeWithText("Version 1.4.0 (Current: 1.0.0)").assertIsDisplayed()
        compose.onNodeWithText("Faster BLE sweep").assertIsDisplayed()
        // Download starts an activity with downloadUrl as its data, then dismisses the dialog.
        compose.onNodeWithText("DOWNLOAD & DEPLOY APK").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(info.downloadUrl, shadowOf(app).nextStartedActivity.dataString)
        compose.onNodeWithText("NEW UPDATE AVAILABLE").assertDoesNotExist()

        // With no app to open the link, the offer stays open.
        shadowOf(app).checkActivities(true)
        shown = true
        compose.onNodeWithText("DOWNLOAD & DEPLOY APK").performClick()
        compose.onNodeWithText("NEW UPDATE AVAILABLE").assertIsDisplayed()
        // Skip calls onDismiss, which clears the flag.
        compose.onNodeWithText("SKIP FOR NOW").performClick()
        compose.onNodeWithText("NEW UPDATE AVAILABLE").assertDoesNotExist()
    }
}
