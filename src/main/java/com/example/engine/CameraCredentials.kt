package com.example.engine

/**
 * IP camera login credentials.
 */
data class CameraCredentials(
    val username: String = "admin",
    val password: String = "admin"
)
