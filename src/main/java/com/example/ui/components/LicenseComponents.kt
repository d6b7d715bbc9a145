package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.GalleryRepository
import com.example.license.LicenseManager
import com.example.license.LicenseType
import com.example.ui.theme.CyberBlue
import com.example.ui.theme.DeepVoid
import com.example.ui.theme.NeonCyan
import com.example.ui.theme.SurfaceDark
import kotlinx.coroutines.launch

/**
 * Shows a single card with a button that checks the license online and calls onOpenActivation when
 * an active status comes back.
 */
@Composable
fun InitialHandshakeScreen(
    licenseManager: LicenseManager,
    onOpenActivation: () -> Unit
) {
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves the composition, which also cancels a
    // validation still in progress.
    val coroutineScope = rememberCoroutineScope()

    // Both values use plain remember, so they reset whenever this composable is removed and
    // composed again.
    var isHandshaking by remember { mutableStateOf(false) }
    var handshakeError by remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DeepVoid)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = SurfaceDark,
            tonalElevation = 8.dp,
            border = BorderStroke(1.5.dp, Brush.horizontalGradient(listOf(NeonCyan, CyberBlue)))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "ZEPHYR REBOOT",
                    color = NeonCyan,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    letterSpacing = 3.sp
                )
                Text(
                    text = "V2.0 Premium Cipher Shell",
                    color = Color.White.copy(0.6f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 24.dp)
                )

                AryanStatusBanner(
                    message = "Tap Activate Shell to check your license status with our secure terminal vault.",
                    state = BannerState.Info
                )

                Spacer(Modifier.height(16.dp))

                // The button is not composed while a check runs, so a second tap cannot start a
                // second validation.
                if (isHandshaking) {
                    CircularProgressIndicator(
                        color = NeonCyan,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(32.dp)
                    )
                    Text(
                        text = "Establishing Secure Shell Handshake...",
                        color = NeonCyan,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                } else {
                    // The error banner appears only while idle and only after a failed or inactive
                    // check.
                    handshakeError?.let { err ->
                        AryanStatusBanner(message = err, state = BannerState.Error)
                        Spacer(Modifier.height(12.dp))
                    }

                    Button(
                        onClick = {
                            isHandshaking = true
                            handshakeError = null
                            coroutineScope.launch {
                                // Each tap passes LicenseType.FREE and a new GalleryRepository.
                                // The result is a Result, so a thrown error arrives in onFailure
                                // rather than escaping the coroutine.
                                val res = licenseManager.validateOnline(LicenseType.FREE, GalleryRepository())
                                // Cleared before the result is inspected, so the button comes back
                                // after success, an inactive status and a failure alike.
                                isHandshaking = false
                                res.fold(
                                    onSuccess = { status ->
                                        if (status.active) {
                                            onOpenActivation()
                                        } else {
                                            handshakeError = "Connection established but no active client profile found on vault!"
                                        }
                                    },
                                    onFailure = { e ->
                                        handshakeError = "Handshake failed: ${e.message}"
                                    }
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CyberBlue,
                            contentColor = DeepVoid,
                            disabledContainerColor = Color.Gray.copy(0.2f),
                            disabledContentColor = Color.Gray
                        ),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(
                            text = "ACTIVATE CIPHER SHELL",
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                            modifier = Modifier.padding(vertical = 4.dp)
                        )
                    }
                }
            }
        }
    }
}
