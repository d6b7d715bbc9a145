/*
 * Immutable snapshot of a trial license's status; its defaults describe an uninitialized, inactive
 * trial with no time left.
 */
package com.example.license

data class TrialState(
    val isInitialized: Boolean = false,
    val isTrialActive: Boolean = false,
    val daysLeft: Int = 0,
    val secondsLeft: Long = 0L,
    val trialStartedAt: String = "",
    val trialExpiresAt: String = "",
    val trialExpiresEpoch: Long = 0L,
    val message: String = "",
    val isHandshakeRequired: Boolean = false
)
