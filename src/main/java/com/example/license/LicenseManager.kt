/*
 * Keeps an app's license, free-trial and update state in step with a license server, and caches
 * that state in private shared preferences so it survives restarts and network failures. Each
 * public suspend operation builds a JSON body with an action field and sends it through postJson.
 * It then parses the reply, writes the result to preferences and publishes it on a StateFlow for
 * callers to observe. Construction loads the cached state into the flows and then launches a
 * background sequence: a license heartbeat or trial check, followed by an update check. getStatus
 * and getActiveTier only read the current flow values and never touch the network.
 */
package com.example.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Holds one preferences file and one IO scope. Every network call runs on the IO dispatcher, so
 * callers may invoke the suspend functions from any thread.
 */
class LicenseManager(private val context: Context) {

    /**
     * License and trial keys share this single file, and deviceId also stores its fallback
     * identifier here.
     */
    private val prefs = context.getSharedPreferences("ghostsweep_license_vault", Context.MODE_PRIVATE)
    /**
     * initialize launches its work here, so that work is not tied to the lifecycle of any caller.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // State Flows
    private val _licenseState = MutableStateFlow(loadInitialLicenseState())
    val licenseState: StateFlow<LicenseState> = _licenseState.asStateFlow()

    /**
     * Both initial states are read synchronously from prefs during construction. This works only
     * because prefs is declared above these properties.
     */
    private val _trialState = MutableStateFlow(loadInitialTrialState())
    val trialState: StateFlow<TrialState> = _trialState.asStateFlow()

    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    /**
     * activateLicense and deactivateDevice first set this to progress text, then overwrite it with
     * the server's message or the error text.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    /**
     * Property initializers run in declaration order before this block, so the flows already hold
     * cached state when initialize reads them. Moving this block above the flows would leave them
     * uninitialized when the launched work runs.
     */
    init {
        initialize()
    }

    // Uses ANDROID_ID, or a stored random UUID when it is missing or the known broken value
    val deviceId: String
        get() {
            // The system setting is queried again on every access, and the result is not cached in
            // a field.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (androidId != null && androidId.isNotBlank() && androidId != "9774d56d682e549c") {
                return androidId
            }
            // Fallback if ANDROID_ID is unusable or null
            var savedUuid = prefs.getString("device_uuid", null)
            if (savedUuid.isNullOrBlank()) {
                // The UUID's 36-character text loses its four dashes, leaving 32 hex characters.
                // The value is persisted so later accesses return the same id.
                savedUuid = UUID.randomUUID().toString().replace("-", "")
                prefs.edit().putString("device_uuid", savedUuid).apply()
            }
            // savedUuid is non-null here, because it was either read as non-blank or just
            // assigned.
            return savedUuid!!
        }

    val deviceModel: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"

    /**
     * With empty preferences the result is not activated, has a null key, tier FREE, expiry
     * "Lifetime" and one device.
     */
    private fun loadInitialLicenseState(): LicenseState {
        return LicenseState(
            isActivated = prefs.getBoolean("is_activated", false),
            licenseKey = prefs.getString("license_key", null),
            customerName = prefs.getString("customer_name", "") ?: "",
            tier = prefs.getString("tier", "FREE") ?: "FREE",
            expiresAt = prefs.getString("expires_at", "Lifetime") ?: "Lifetime",
            token = prefs.getString("token", "") ?: "",
            maxDevices = prefs.getInt("max_devices", 1)
        )
    }

    private fun loadInitialTrialState(): TrialState {
        val initialized = prefs.getBoolean("trial_initialized", false)
        val active = prefs.getBoolean("cached_trial_active", false)
        val days = prefs.getInt("cached_trial_days", 0)
        val expiresEpoch = prefs.getLong("trial_expires_epoch", 0L)
        val message = prefs.getString("cached_trial_message", "") ?: ""
        
        // isHandshakeRequired is true exactly when no server trial check has ever succeeded and
        // been cached.
        return TrialState(
            isInitialized = initialized,
            isTrialActive = active,
            daysLeft = days,
            trialExpiresEpoch = expiresEpoch,
            message = message,
            isHandshakeRequired = !initialized
        )
    }

    /**
     * Runs the license heartbeat or the trial check, then the update check.
     */
    fun initialize() {
        // Both checks run in one coroutine, so the update check always starts after the license or
        // trial check has finished.
        scope.launch {
            val currentLicense = _licenseState.value
            if (currentLicense.isActivated) {
                // Background verify heart beat
                verifyLicenseHeartbeat()
            } else {
                // Check trial online/offline
                checkTrial()
            }
            // Check for updates in the background
            checkForUpdates()
        }
    }

    /**
     * Syncs the free trial state with the license server for this device,
     * falling back to cached values when the request fails.
     */
    suspend fun checkTrial(): TrialState = withContext(Dispatchers.IO) {
        // An activated license skips the network entirely and reports the trial as inactive.
        if (_licenseState.value.isActivated) {
            val activeState = TrialState(isInitialized = true, isTrialActive = false, daysLeft = 0, message = "Licensed")
            _trialState.value = activeState
            return@withContext activeState
        }

        try {
            val payload = JSONObject().apply {
                put("action", "check_trial")
                put("app_slug", LicenseConfig.APP_SLUG)
                put("app_name", LicenseConfig.APP_NAME)
                put("device_id", deviceId)
                put("device_model", deviceModel)
            }

            val response = postJson(LicenseConfig.LICENSE_SERVER_URL, payload)
            val json = JSONObject(response)

            // If the reply omits these fields, the trial is treated as active with 7 days left.
            val active = json.optBoolean("trial_active", true)
            val daysLeft = json.optInt("days_left", 7)
            val message = json.optString("message", if (active) "Trial is active ($daysLeft days remaining)." else "Trial expired.")
            // If no expiry is sent, it is derived from daysLeft. For example, 7 days gives now
            // plus 604,800,000 ms.
            val expEpoch = json.optLong("trial_expires_epoch", System.currentTimeMillis() + daysLeft * 86400000L)
            val token = json.optString("token", "")

            // Cache the server's trial state
            prefs.edit()
                .putBoolean("trial_initialized", true)
                .putBoolean("cached_trial_active", active)
                .putInt("cached_trial_days", daysLeft)
                .putString("cached_trial_message", message)
                .putLong("trial_expires_epoch", expEpoch)
                .putString("trial_token", token)
                .putLong("trial_last_known_epoch", System.currentTimeMillis())
                .apply()

            // trial_last_known_epoch, cached just above, is the reference time for the rollback
            // check in the offline path below.
            val newState = TrialState(
                isInitialized = true,
                isTrialActive = active,
                daysLeft = daysLeft,
                message = message,
                trialExpiresEpoch = expEpoch,
                isHandshakeRequired = false
            )
            _trialState.value = newState
            return@withContext newState

        } catch (e: Exception) {
            // Request failed -> fall back to cached trial data
            val isInitialized = prefs.getBoolean("trial_initialized", false)
            // No server check has ever succeeded, so there is no cached expiry to work from. The
            // user must connect once before any trial exists.
            if (!isInitialized) {
                val failState = TrialState(
                    isInitialized = false,
                    isTrialActive = false,
                    daysLeft = 0,
                    message = "One-time internet setup required to activate your 7-day free trial.",
                    isHandshakeRequired = true
                )
                _trialState.value = failState
                return@withContext failState
            }

            // Has been initialized, calculate expiration based on System.currentTimeMillis()
            val now = System.currentTimeMillis()
            // Both values come from the last successful server check, or from an earlier offline
            // pass that advanced lastKnown.
            val lastKnown = prefs.getLong("trial_last_known_epoch", 0L)
            val expiresEpoch = prefs.getLong("trial_expires_epoch", 0L)

            // Detect Clock Rollback (e.g. user sets the device date back to extend the trial)
            if (lastKnown > 0 && now < (lastKnown - 60000L)) {
                // The rollback rule allows one minute of tolerance. For example, with lastKnown at
                // 1,000,000 ms, a clock reading of 930,000 ms counts as a rollback, but 950,000 ms
                // does not. The inactive flag is persisted, so the next construction also loads an
                // inactive trial.
                prefs.edit().putBoolean("cached_trial_active", false).apply()
                val rollbackState = TrialState(
                    isInitialized = true,
                    isTrialActive = false,
                    daysLeft = 0,
                    message = "Clock rollback detected. Please restore correct system time.",
                    trialExpiresEpoch = expiresEpoch,
                    isHandshakeRequired = false
                )
                _trialState.value = rollbackState
                return@withContext rollbackState
            }

            // Check cache expire time
            if (expiresEpoch > 0 && now >= expiresEpoch) {
                // This point is reached once the wall clock passes the cached expiry. For example,
                // with an expiry of 5,000 ms, a clock reading of exactly 5,000 ms already counts
                // as expired.
                prefs.edit().putBoolean("cached_trial_active", false).putInt("cached_trial_days", 0).apply()
                val expiredState = TrialState(
                    isInitialized = true,
                    isTrialActive = false,
                    daysLeft = 0,
                    message = "Trial period has expired. Please activate a license key.",
                    trialExpiresEpoch = expiresEpoch,
                    isHandshakeRequired = false
                )
                _trialState.value = expiredState
                return@withContext expiredState
            }

            // Valid and Active Offline
            val millisLeft = if (expiresEpoch > 0) (expiresEpoch - now) else 0L
            // Partial days round up. For example, 90,000,000 ms left is about 1.04 days, which
            // becomes 2. Any positive remainder reports at least one day.
            val daysLeft = if (millisLeft > 0) ceil(millisLeft.toDouble() / 86400000.0).toInt().coerceAtLeast(1) else 0

            // max keeps the reference time from moving backwards. A clock that slipped back within
            // the one-minute tolerance therefore does not lower it.
            prefs.edit()
                .putLong("trial_last_known_epoch", max(lastKnown, now))
                .putInt("cached_trial_days", daysLeft)
                .apply()

            val offState = TrialState(
                isInitialized = true,
                isTrialActive = true,
                daysLeft = daysLeft,
                message = "Trial active ($daysLeft days remaining offline).",
                trialExpiresEpoch = expiresEpoch,
                isHandshakeRequired = false
            )
            _trialState.value = offState
            return@withContext offState
        }
    }

    /**
     * Activates a license key for this device on the license server.
     */
    suspend fun activateLicense(key: String): Result<String> = withContext(Dispatchers.IO) {
        // Keys are matched in trimmed upper case. For example, " abc-12 " is sent as "ABC-12".
        val normalizedKey = key.trim().uppercase()
        if (normalizedKey.isBlank()) {
            return@withContext Result.failure(Exception("License Key cannot be empty."))
        }

        // The busy flag is set only after validation, so a blank key returns without ever touching
        // isBusy.
        _isBusy.value = true
        _statusMessage.value = "Contacting license server..."

        try {
            val payload = JSONObject().apply {
                put("action", "activate")
                put("app_slug", LicenseConfig.APP_SLUG)
                put("license_key", normalizedKey)
                put("device_id", deviceId)
                put("device_model", deviceModel)
                put("app_version", LicenseConfig.APP_VERSION)
            }

            val response = postJson(LicenseConfig.LICENSE_SERVER_URL, payload)
            val json = JSONObject(response)

            // A missing success field reads as false, so it takes the failure branch.
            if (json.optBoolean("success")) {
                val tier = json.optString("tier", "PRO")
                val expires = json.optString("expires_at", "Lifetime")
                val customer = json.optString("customer_name", "")
                val token = json.optString("token", "")
                // A reply without max_devices stores 2, while an empty cache loads 1.
                val maxDevs = json.optInt("max_devices", 2)
                val message = json.optString("message", "License Activated Successfully!")

                // Persist license data
                prefs.edit().apply {
                    putBoolean("is_activated", true)
                    putString("license_key", normalizedKey)
                    putString("tier", tier)
                    putString("expires_at", expires)
                    putString("customer_name", customer)
                    putString("token", token)
                    putInt("max_devices", maxDevs)
                    apply()
                }

                // Preferences are written before the flow is updated, so the next construction
                // reloads this same state.
                _licenseState.value = LicenseState(
                    isActivated = true,
                    licenseKey = normalizedKey,
                    customerName = customer,
                    tier = tier,
                    expiresAt = expires,
                    token = token,
                    maxDevices = maxDevs
                )

                _statusMessage.value = message
                return@withContext Result.success(message)
            } else {
                val err = json.optString("error", "Activation failed.")
                _statusMessage.value = err
                return@withContext Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            // This branch also catches a reply body that is not JSON. In that case the parser's
            // exception message becomes the status text.
            val errMsg = e.message ?: "Network error connecting to license server."
            _statusMessage.value = errMsg
            return@withContext Result.failure(Exception(errMsg))
        } finally {
            // This runs on success, server failure and exceptions alike, so isBusy always returns
            // to false.
            _isBusy.value = false
        }
    }

    /**
     * Verifies this device's license with the server.
     * Drops the local activation if the server reports the license as unbound, expired, suspended or revoked.
     */
    suspend fun verifyLicenseHeartbeat(): Boolean = withContext(Dispatchers.IO) {
        // Without a stored key, this returns false and makes no request.
        val currentLicenseKey = _licenseState.value.licenseKey ?: return@withContext false

        try {
            val payload = JSONObject().apply {
                put("action", "verify")
                put("app_slug", LicenseConfig.APP_SLUG)
                put("license_key", currentLicenseKey)
                put("device_id", deviceId)
            }

            val response = postJson(LicenseConfig.LICENSE_SERVER_URL, payload)
            val json = JSONObject(response)

            if (!json.optBoolean("success")) {
                // Strip local privileges for these server statuses
                val status = json.optString("status", "")
                // Only these four statuses revoke the activation. A failure reply with any other
                // status falls through and still returns true.
                if (status == "UNBOUND" || status == "EXPIRED" || status == "SUSPENDED" || status == "REVOKED") {
                    prefs.edit().putBoolean("is_activated", false).apply()
                    // copy keeps the key, tier and other fields and clears only the activation
                    // flag. From then on, initialize runs the trial check instead of this
                    // heartbeat.
                    _licenseState.value = _licenseState.value.copy(isActivated = false)
                    // checkTrial now sees the license as not activated, so it contacts the server
                    // for trial state.
                    checkTrial() // re-eval trial
                    return@withContext false
                }
            }
            return@withContext true
        } catch (e: Exception) {
            // On errors keep the current activation state
            return@withContext _licenseState.value.isActivated
        }
    }

    /**
     * Unbinds this device from its license on the server.
     */
    suspend fun deactivateDevice(): Result<String> = withContext(Dispatchers.IO) {
        // A null or blank key fails immediately, before the busy flag or status message are set.
        val key = _licenseState.value.licenseKey
        if (key.isNullOrBlank()) {
            return@withContext Result.failure(Exception("No active license found."))
        }

        _isBusy.value = true
        _statusMessage.value = "Unbinding device from license..."

        try {
            val payload = JSONObject().apply {
                put("action", "deactivate")
                put("license_key", key)
                put("device_id", deviceId)
            }

            val response = postJson(LicenseConfig.LICENSE_SERVER_URL, payload)
            val json = JSONObject(response)

            // Local activation is cleared once any reply parses as JSON, whatever that reply
            // reports. Tier, expiry and max_devices remain in preferences.
            prefs.edit().apply {
                putBoolean("is_activated", false)
                remove("license_key")
                remove("customer_name")
                remove("token")
                apply()
            }

            _licenseState.value = LicenseState(isActivated = false)
            // This runs after the license flow is reset, so checkTrial takes its trial path rather
            // than the licensed short-circuit.
            checkTrial() // return to trial mode

            val msg = json.optString("message", "Device unregistered successfully.")
            _statusMessage.value = msg
            return@withContext Result.success(msg)
        } catch (e: Exception) {
            val err = e.message ?: "Failed to unbind device."
            _statusMessage.value = err
            return@withContext Result.failure(Exception(err))
        } finally {
            _isBusy.value = false
        }
    }

    /**
     * Checks the license server for a newer app version.
     */
    suspend fun checkForUpdates(): Result<AppUpdateInfo?> = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("action", "check_update")
                put("app_slug", LicenseConfig.APP_SLUG)
                put("app_name", LicenseConfig.APP_NAME)
            }

            val response = postJson(LicenseConfig.LICENSE_SERVER_URL, payload)
            val json = JSONObject(response)

            // A failure reply clears any earlier update info. An exception instead leaves the
            // previous value in place.
            if (json.optBoolean("success")) {
                val latestVersion = json.optString("latest_version", "1.0.0")
                val url = json.optString("download_url", "")
                val size = json.optString("file_size", "")
                val features = json.optString("features", "")
                val minReqs = json.optString("min_requirements", "Android 8.0+")

                val updateInfo = AppUpdateInfo(
                    hasUpdate = isNewerVersion(latestVersion, LicenseConfig.APP_VERSION),
                    latestVersion = latestVersion,
                    minRequirements = minReqs,
                    features = features,
                    downloadUrl = url,
                    fileSize = size
                )
                _updateInfo.value = updateInfo
                return@withContext Result.success(updateInfo)
            } else {
                _updateInfo.value = null
                return@withContext Result.success(null)
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Licence status for the status badge, from the licence and trial states.
     */
    fun getStatus(): LicenseStatus {
        val license = _licenseState.value
        val trial = _trialState.value
        if (!license.isActivated) {
            // Without activation, the trial state alone decides between Trial and Expired.
            return if (trial.isTrialActive) LicenseStatus.Trial(trial.daysLeft) else LicenseStatus.Expired
        }
        // expires_at is "Lifetime" or a date such as "2026-12-31"
        val end = runCatching { LocalDate.parse(license.expiresAt.take(10)) }.getOrNull()
            ?: return LicenseStatus.Active(Int.MAX_VALUE, license.customerName)
        // The first ten characters of expiresAt are parsed as an ISO date. "Lifetime", or any
        // other unparsable text, yields Active with Int.MAX_VALUE days. Days are counted whole
        // from today, so an end date of today gives 0 and stays Active, while yesterday gives -1
        // and becomes GracePeriod.
        val daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), end).toInt()
        return if (daysLeft < 0) LicenseStatus.GracePeriod else LicenseStatus.Active(daysLeft, license.customerName)
    }

    /**
     * Plan of the active licence; FREE while not activated.
     */
    fun getActiveTier(): LicenseTier {
        val license = _licenseState.value
        if (!license.isActivated) return LicenseTier.FREE
        // Matching ignores case, so "pro" and "Pro" both fall to the PROFESSIONAL default.
        return when (license.tier.uppercase()) {
            "ENTERPRISE" -> LicenseTier.ENTERPRISE
            "STARTER" -> LicenseTier.STARTER
            "FREE" -> LicenseTier.FREE
            else -> LicenseTier.PROFESSIONAL // "PRO", the server's default
        }
    }

    /**
     * Licence status as the licence management dialog shows it.
     */
    sealed class Status(val isActivated: Boolean) {
        data class TRIAL(val daysLeft: Int) : Status(false)
        /**
         * Each subtype fixes isActivated, and only ACTIVATED passes true.
         */
        object ACTIVATED : Status(true)
        object FREE : Status(false)
        object EXPIRED : Status(false)
    }

    fun dismissUpdateDialog() {
        // The info is kept but marked as having no update, so observers stop showing the prompt. A
        // null value stays null.
        _updateInfo.value = _updateInfo.value?.copy(hasUpdate = false)
    }

    /**
     * Compare versions (e.g. "1.0.2" vs "1.0.0"); non-numeric parts are skipped.
     */
    internal fun isNewerVersion(remote: String, local: String): Boolean {
        return try {
            // Segments that do not parse are dropped rather than treated as zero. For example,
            // "2.x.1" becomes [2, 1], which shifts the later positions left.
            val remoteParts = remote.trim().split(".").mapNotNull { it.toIntOrNull() }
            val localParts = local.trim().split(".").mapNotNull { it.toIntOrNull() }

            val maxLen = maxOf(remoteParts.size, localParts.size)
            for (i in 0 until maxLen) {
                // Missing segments count as 0. So "1.0.2" against "1.0" compares 2 with 0 and
                // returns true, while "1.0" against "1.0.0" returns false.
                val remotePart = if (i < remoteParts.size) remoteParts[i] else 0
                val localPart = if (i < localParts.size) localParts[i] else 0
                if (remotePart > localPart) return true
                if (remotePart < localPart) return false
            }
            // This is reached when all positions are equal, so equal versions are not newer.
            false
        } catch (e: Exception) {
            // Any unexpected error counts as no update.
            false
        }
    }

    /**
     * Generic raw HTTP POST JSON client
     */
    @Throws(IOException::class)
    private fun postJson(urlString: String, payload: JSONObject): String {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "GhostSweep/1.0.0 (Android)")
        connection.doOutput = true
        // Both timeouts are in milliseconds, so a silent server fails a call after about 8 seconds
        // of connecting or reading.
        connection.connectTimeout = 8000 // 8s timeout
        connection.readTimeout = 8000

        // use closes the output stream after writing, which completes the request body.
        connection.outputStream.use { os ->
            val input = payload.toString().toByteArray(Charsets.UTF_8)
            os.write(input)
            os.flush()
        }

        // Reading responseCode waits for the server's status line.
        val responseCode = connection.responseCode
        // For non-2xx codes, the error body is read instead. This lets callers parse JSON error
        // fields such as "error" or "status" from rejected requests.
        val inputStream = if (responseCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        // The whole body is returned as a single string, and use closes the reader once it has
        // been read.
        return reader.use { it.readText() }
    }
}
