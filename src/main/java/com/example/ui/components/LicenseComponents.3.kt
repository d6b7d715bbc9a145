package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.LicenseManager
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.textSecondary
import com.example.ui.theme.threatRed
import com.example.ui.theme.warningAmber
import kotlinx.coroutines.launch

@Composable
private fun DeviceIdRow(licenseManager: LicenseManager) {
    // Shows a shortened form of the device ID
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "DEVICE ID: ",
            style = MaterialTheme.typography.labelSmall.copy(
                color = textSecondary,
                fontSize = 10.sp,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
            )
        )
        // The ellipsis is appended even when the ID is 12 characters or fewer, because take(12)
        // returns the whole string in that case.
        Text(
            text = licenseManager.deviceId.take(12) + "...", // First 12 characters only
            style = MaterialTheme.typography.labelSmall.copy(
                color = neonCyan,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
            )
        )
    }
}

private fun onConnectClick(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    isVerifying: androidx.compose.runtime.MutableState<Boolean>,
    errorMessageState: androidx.compose.runtime.MutableState<String?>,
    licenseManager: LicenseManager
) { setVerifying(isVerifying, true)
    // Clears any error from an earlier attempt so it is not shown alongside the new one.
    setErrorMessage(errorMessageState, null)

    // This runs in the scope from rememberCoroutineScope, so the handshake is cancelled if the
    // lockout screen leaves composition.
    coroutineScope.launch(block = handshakeBlock(licenseManager, isVerifying, errorMessageState))
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.ConnectButtonContent(isVerifying: androidx.compose.runtime.MutableState<Boolean>) {
    // While verifying, a spinner and a progress label replace the icon and the call to action.
    if (isVerifying(isVerifying)) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = deepVoid,
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Verifying Hardware...",
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
    } else {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Connect & Start Free Trial",
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * Lockout screen shown once the trial has expired.
 */
@Composable
fun TrialExpiredLockoutScreen(licenseManager: LicenseManager) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // This scope is tied to this composable and is cancelled when it leaves composition.
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    
    // These use remember, not rememberSaveable, so the typed code and messages are lost when the
    // activity is recreated.
    val desktopCode = remember { mutableStateOf("") }
    val isVerifying = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }

    // Full-screen dark background with the card centered
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(deepVoid)
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = surfaceDark,
            tonalElevation = 8.dp,
            border = BorderStroke(1.5.dp, Brush.horizontalGradient(listOf(threatRed, warningAmber)))
        ) {
        // The state holders themselves are passed, not their values, so the content can both read
        // and write them.
        trialExpiredLockoutContent(coroutineScope, licenseManager, desktopCode, errorMessage, successMessage, isVerifying, context)
        }
    }
}

private fun currentText(text: androidx.compose.runtime.MutableState<String>): String { return text.value }

private fun currentFlag(flag: androidx.compose.runtime.MutableState<Boolean>): Boolean { return flag.value }

private fun setFlag(flag: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { flag.value = value }

private fun currentMessage(message: androidx.compose.runtime.MutableState<String?>): String? { return message.value }

private fun currentCode(code: androidx.compose.runtime.MutableState<String?>): String? { return code.value }
