package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.viewmodel.AppNavScreen

/**
 * One step of the room sweep wizard; its action button opens targetScreen.
 */
data class WizardStep(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val instructions: List<String>,
    val actionLabel: String,
    val targetScreen: AppNavScreen
)
