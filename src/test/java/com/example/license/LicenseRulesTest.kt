/*
 * Drives LicenseManager directly against LicenseServerStub and the licence vault preferences,
 * checking the requests it sends and how it reads the answers or their absence. The server records
 * every request as JSON, which request() looks up by action; serverDown leaves the URL pointing at
 * a closed port, so every call fails. The vault is written with commit before a manager is built,
 * because building one starts a trial check and an update check straight away. Offline, the
 * manager falls back to the values cached in the vault.
 */
package com.example.license

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.stubs.LicenseServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// LicenseManager's traffic with the licence server and the rules the gate rests on.
@RunWith(RobolectricTestRunner::class)
class LicenseRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vault = app.getSharedPreferences("ghostsweep_license_vault", Context.MODE_PRIVATE)
    private val server = LicenseServerStub()

    @Before
    fun emptyVault() {
        vault.edit().clear().commit()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("security.license.url")
    }

    private fun serverUp() {
        System.setProperty("security.license.url", server.start())
    }

    // Started and stopped again: its port is closed, so every request fails
    private fun serverDown() {
        serverUp()
        server.stop()
    }

    /**
     * Returns the first recorded request with that action and throws if none was sent, so calling
     * it on its own asserts that the request happened.
     */
    private fun request(action: String) = server.requests.first { it.getString("action") == action }

    /**
     * Polls every 20 ms and fails with "timed out" after 10 s; it covers requests the manager
     * sends from its own start.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun startAsksForTheTrialAndAnUpdateAsTheConfiguredAppAndTheRefusalEndsTheTrial() {
        serverUp()
        val manager = LicenseManager(app)
        // Both start-up requests arrive without any call from the test.
        waitFor { server.requests.size >= 2 }

        assertEquals(listOf("check_trial", "check_update"), server.requests.map { it.getString("action") })
        for (sent in server.requests) {
            assertEquals(LicenseConfig.APP_SLUG, sent.getString("app_slug"))
            assertEquals(LicenseConfig.APP_NAME, sent.getString("app_name"))
        }
        assertEquals(manager.deviceId, request("check_trial").getString("device_id"))
        val trial = manager.trialState.value
        // The server's answer marks the trial as initialised but not running, with 0 days left,
        // which getStatus reports as Expired.
        assertTrue(trial.isInitialized)
        assertFalse(trial.isHandshakeRequired)
        assertFalse(trial.isTrialActive)
        assertEquals(0, trial.daysLeft)
        assertEquals(LicenseStatus.Expired, manager.getStatus())
    }

    @Test
    fun heartbeatKeepsTheLicenceOfflineDropsItWhenRevokedAndUnbindingSendsTheKey() {
        // A licence this device activated earlier
        vault.edit().putBoolean("is_activated", true).putString("license_key", "SNT-1").putString("tier", "PRO").commit()
        // With no server, the heartbeat keeps the cached activation and maps the stored tier "PRO"
        // to PROFESSIONAL.
        serverDown()
        val manager = LicenseManager(app)
        assertTrue(runBlocking { manager.verifyLicenseHeartbeat() })
        assertTrue(manager.licenseState.value.isActivated)
        assertEquals(LicenseTier.PROFESSIONAL, manager.getActiveTier())

        serverUp()
        // A reachable server refuses the key: the heartbeat returns false and the activation is
        // cleared in memory and in the vault; reading with a true default shows the flag was
        // written as false.
        assertFalse(runBlocking { manager.verifyLicenseHeartbeat() })
        assertFalse(manager.licenseState.value.isActivated)
        assertFalse(vault.getBoolean("is_activated", true))
        assertEquals("SNT-1", request("verify").getString("license_key"))
        assertEquals(LicenseConfig.APP_SLUG, request("verify").getString("app_slug"))
        request("check_trial") // the trial is judged again
        assertEquals(LicenseTier.FREE, manager.getActiveTier())

        // Unbinding sends the stored key together with the device ID, then forgets the key.
        runBlocking { manager.deactivateDevice() }
        assertEquals("SNT-1", request("deactivate").getString("license_key"))
        assertEquals(manager.deviceId, request("deactivate").getString("device_id"))
        assertNull(manager.licenseState.value.licenseKey)
    }

    @Test
    fun offlineTheTrialIsJudgedFromTheCache() {
        serverDown()
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // Each case starts a manager whose own start judges the same cache; none of them lowers
        // the last time seen, which the next case reads.
        fun offline(vararg cached: Pair<String, Long>): TrialState {
            // Each case starts from an empty vault. trial_initialized is set only when cached
            // values are given, so the call with no arguments models a device that was never set
            // up.
            vault.edit().clear().apply {
                if (cached.isNotEmpty()) putBoolean("trial_initialized", true)
                cached.forEach { (key, value) -> putLong(key, value) }
            }.commit()
            return runBlocking { LicenseManager(app).checkTrial() }
        }

        offline().let { // never initialised: the one-time setup is asked for
            assertTrue(it.isHandshakeRequired)
            assertFalse(it.isInitialized)
            assertFalse(it.isTrialActive)
        }
        // A last-seen time one day ahead of now, with the trial otherwise running, is read as the
        // clock having been set back.
        offline("trial_expires_epoch" to now + 5 * day, "trial_last_known_epoch" to now + day).let { // clock rolled back
            assertFalse(it.isTrialActive)
            assertTrue(it.message.startsWith("Clock rollback"))
        }
        // Expired one minute ago: no days are left, and the cached active flag is rewritten as
        // false.
        offline("trial_expires_epoch" to now - 60_000L, "trial_last_known_epoch" to now - day).let { // expired
            assertFalse(it.isTrialActive)
            assertEquals(0, it.daysLeft)
            assertFalse(vault.getBoolean("cached_trial_active", true))
        }
        // Just under 2.5 days left is reported as 3, so a part day counts as a whole one.
        offline("trial_expires_epoch" to now + 2 * day + day / 2, "trial_last_known_epoch" to now - 3_600_000L).let { // running
            assertTrue(it.isTrialActive)
            assertEquals(3, it.daysLeft)
        }
    }

    @Test
    fun versionsCompareNumberByNumber() {
        serverDown()
        val manager = LicenseManager(app)
        // Parts are compared as numbers, so 10 beats 9 in the second part.
        assertTrue(manager.isNewerVersion("1.0.2", "1.0.0"))
        assertTrue(manager.isNewerVersion("1.10.0", "1.9.9"))
        // A shorter version with the same leading parts is not newer, so "1.0" does not beat
        // "1.0.0".
        assertFalse(manager.isNewerVersion("1.0", "1.0.0"))
        assertFalse(manager.isNewerVersion("0.9.9", "1.0.0"))
        assertTrue(manager.isNewerVersion("2.0-beta", "1.0.0")) // "0-beta" is skipped
    }
}
