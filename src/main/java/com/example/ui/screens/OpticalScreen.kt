/*
 * Drives a rear-camera scan for lens glints, with the torch, strobe and filter controls around it.
 * CameraX sends frames to the preview and to an analyzer on one background thread. The analyzer
 * runs findGlints with the engine's current filter, turns the hits upright, stores them in Compose
 * state for the overlay and asks the engine for a haptic pulse. The controls only call engine
 * methods and read the engine's flows back: the engine holds torch, strobe, filter and diagnosis
 * state, and the screen holds the glint list and the executor.
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.engine.OpticalDetectionEngine
import com.example.engine.OpticalFilterMode
import com.example.ui.theme.deepVoid
import com.example.ui.theme.neonCyan
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceDark
import com.example.ui.theme.surfaceElevated
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.theme.threatRed
import com.example.ui.theme.warningAmber
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Rear camera preview with glint marks, torch and strobe controls, filter modes and the IR
 * diagnosis. The camera is released by OpticalDisposableEffect when the screen leaves.
 */
@Composable
fun OpticalScreen(engine: OpticalDetectionEngine) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val isTorchOn by engine.isTorchOn.collectAsState()
    val isStrobeActive by engine.isStrobeActive.collectAsState()
    val strobeHz by engine.strobeFrequencyHz.collectAsState()
    val activeFilter by engine.activeFilter.collectAsState()
    val diagnosis by engine.irSensitivityDiagnosis.collectAsState()
    val hasFlash by engine.hasHardwareFlash.collectAsState()
    // A plain check rather than state, so the branch below is chosen from its value at the latest
    // composition.
    val hasCameraPermission = ContextCompat.checkSelfPermission(
        context, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    // remember keeps one executor across recompositions. With a single thread, analyzer calls
    // never overlap, so findGlints and the glints write run one frame at a time.
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    // Written by the analyzer thread: glint centres as fractions of the preview's width and height.
    var glints by remember { mutableStateOf(emptyList<Offset>()) }

    // Keyed on engine, and handed the same executor and context that the analyzer uses.
    DisposableEffect(engine) {
        OpticalDisposableEffect(engine, analyzerExecutor, context)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(deepVoid)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "OPTICAL LENS / IR DETECTOR",
            style = MaterialTheme.typography.titleMedium.copy(
                color = neonCyan,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(Color.Black, RoundedCornerShape(8.dp))
                .border(1.dp, surfaceBorder, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            if (hasCameraPermission) {
                // The factory runs when the view is created rather than on every recomposition, so
                // the camera is bound once per PreviewView.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        val previewView = PreviewView(ctx)
                        try {
                            val providerFuture = ProcessCameraProvider.getInstance(ctx)
                            // getInstance completes asynchronously. The listener runs on the main
                            // executor because CameraX requires lifecycle binding on the main
                            // thread.
                            providerFuture.addListener({
                                try {
                                    val provider = providerFuture.get()
                                    val preview = Preview.Builder().build()
                                    preview.setSurfaceProvider(previewView.surfaceProvider)
                                    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer
                                    // is busy, so a slow scan works on the newest frame instead of
                                    // building a backlog.
                                    val analysis = ImageAnalysis.Builder()
                                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                        .build()
                                    // Frames come in the default YUV layout, whose first plane is
                                    // the luminance that findGlints reads. rowStride is passed
                                    // because a row can be padded beyond image.width.
                                    analysis.setAnalyzer(analyzerExecutor) { image ->
                                        val plane = image.planes[0]
                                        // The filter is read from the engine on every frame, so a
                                        // mode change applies to the next frame without rebinding.
                                        val found = findGlints(
                                            plane.buffer, image.width, image.height,
                                            plane.rowStride, engine.activeFilter.value
                                        )
                                        // Rotation is read before close(), and close() comes after
                                        // findGlints, because the image and its buffer must not be
                                        // used once closed. Until close() is called, no further
                                        // frame is delivered.
                                        val degrees = image.imageInfo.rotationDegrees
                                        image.close()
                                        // Image coordinates turned upright, as the preview shows them
                                        glints = found.map {
                                            // Offsets are fractions, so rotating them needs no
                                            // width or height. At 90 degrees, a hit at (0.25,
                                            // 0.10) in image coordinates becomes (0.90, 0.25) on
                                            // screen.
                                            when (degrees) {
                                                90 -> Offset(1f - it.y, it.x)
                                                180 -> Offset(1f - it.x, 1f - it.y)
                                                270 -> Offset(it.y, 1f - it.x)
                                                else -> it
                                            }
                                        }
                                        // Runs on the analyzer thread for every frame with at
                                        // least one hit, not once per new glint.
                                        if (found.isNotEmpty()) engine.triggerGlintHaptic()
                                    }
                                    // Removes use cases bound earlier on this provider, so this
                                    // bind starts from an empty set.
                                    provider.unbindAll()
                                    val camera = provider.bindToLifecycle(
                                        lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis
                                    )
                                    engine.attachCameraControl(camera.cameraControl)
                                } catch (e: Exception) {
                                    // Failures are printed and swallowed, so the screen stays up
                                    // and attachCameraControl is skipped.
                                    e.printStackTrace()
                                }
                            }, ContextCompat.getMainExecutor(ctx))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        previewView
                    }
                )
                // Drawn after the preview inside the Box, so the circles sit on top. The fractions
                // are scaled to the canvas size at draw time.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    glints.forEach {
                        drawCircle(
                            color = threatRed,
                            radius = 14.dp.toPx(),
                            center = Offset(it.x * size.width, it.y * size.height),
                            style = Stroke(width = 2.dp.toPx())
                        )
                    }
                }
                // Reads the same glints state as the circles, so the count and the marks always
                // agree.
                Text(
                    text = if (glints.isEmpty()) "NO GLINTS" else "GLINTS: ${glints.size}",
                    modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = if (glints.isEmpty()) neonCyan else threatRed,
                        fontFamily = FontFamily.Monospace
                    )
                )
            } else {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.NoPhotography, contentDescription = null, tint = warningAmber)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Camera permission not granted. Grant camera access to scan for lens glints.",
                        style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 12.sp)
                    )
                }
            }
        }

        // Flash capability and light controls
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = surfaceDark)
        ) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (hasFlash) Icons.Default.FlashOn else Icons.Default.FlashOff,
                        contentDescription = null,
                        tint = if (hasFlash) neonCyan else warningAmber,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (hasFlash) "Rear flash available" else "No rear flash: torch and strobe unavailable",
                        style = MaterialTheme.typography.bodySmall.copy(color = textPrimary, fontSize = 12.sp)
                    )
                }
                // While strobing the torch flickers, so the button reads as off until a steady light is on.
                val steadyTorch = isTorchOn && !isStrobeActive
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // While the strobe runs, steadyTorch is false, so this button calls
                    // toggleTorch(true).
                    Button(
                        onClick = { engine.toggleTorch(!steadyTorch) },
                        enabled = hasFlash,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = neonCyan, contentColor = deepVoid)
                    ) {
                        Text(if (steadyTorch) "TORCH OFF" else "TORCH ON", fontFamily = FontFamily.Monospace)
                    }
                    // It has the same hasFlash gate as the torch. The label and colour follow the
                    // engine's isStrobeActive.
                    OutlinedButton(
                        onClick = { if (isStrobeActive) engine.stopStrobe() else engine.startStrobe() },
                        enabled = hasFlash,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            if (isStrobeActive) "STOP STROBE" else "START STROBE",
                            color = if (isStrobeActive) threatRed else neonCyan,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                Text(
                    text = "STROBE FREQUENCY: $strobeHz Hz",
                    style = MaterialTheme.typography.labelSmall.copy(color = textSecondary, fontFamily = FontFamily.Monospace)
                )
                // valueRange 2..12 with 9 steps gives 11 stops one hertz apart, since (12 - 2) /
                // (9 + 1) = 1. roundToInt turns a snapped float such as 4.9999 into 5.
                Slider(
                    value = strobeHz.toFloat(),
                    onValueChange = {
                        // A running strobe restarts on every call, so only a new whole value is passed on.
                        val hz = it.roundToInt()
                        if (hz != strobeHz) engine.setStrobeFrequency(hz)
                    },
                    valueRange = 2f..12f,
                    steps = 9,
                    modifier = Modifier.testTag("strobe_frequency_slider"),
                    colors = SliderDefaults.colors(thumbColor = neonCyan, activeTrackColor = neonCyan)
                )
            }
        }

        // Filter modes
        OpticalFilterMode.entries.forEach { mode ->
            val selected = mode == activeFilter
            // entries lists every mode in declaration order, so a new mode gets a card here
            // automatically. It also needs branches in findGlints, whose when expressions are
            // exhaustive.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { engine.setFilterMode(mode) },
                colors = CardDefaults.cardColors(containerColor = if (selected) surfaceElevated else surfaceDark),
                border = CardDefaults.outlinedCardBorder().copy(
                    brush = SolidColor(if (selected) neonCyan else surfaceBorder)
                )
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        text = mode.label,
                        style = MaterialTheme.typography.labelLarge.copy(
                            color = if (selected) neonCyan else textPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Text(
                        text = mode.description,
                        style = MaterialTheme.typography.bodySmall.copy(color = textSecondary, fontSize = 11.sp)
                    )
                }
            }
        }

        // IR diagnosis
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = surfaceDark)
        ) {
            Row(modifier = Modifier.padding(14.dp)) {
                Icon(Icons.Default.Info, contentDescription = null, tint = neonCyan, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text(
                        text = "IR SENSOR DIAGNOSIS",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = textSecondary,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 1.sp
                        )
                    )
                    Text(
                        text = diagnosis,
                        style = MaterialTheme.typography.bodySmall.copy(color = textPrimary, fontSize = 11.sp)
                    )
                }
            }
        }
    }
}

// Pixels from a spot's centre to the ring of surrounding samples it is compared with
private const val GLINT_RING = 6
/**
 * Upper bound on spots returned per frame. The scan stops as soon as it is reached, so spots
 * further down the frame are not reported.
 */
private const val MAX_GLINTS = 16

/**
 * Finds specular glints in a luminance plane: spots brighter than every sample on a ring
 * GLINT_RING pixels around them, so larger bright areas do not count. STANDARD wants a bright
 * spot well above its ring, IR_DETECT accepts the fainter spots of near-IR LEDs, and
 * GLINT_THRESHOLD cuts the frame at a hard level and keeps the spots whose ring lies below it.
 * Returns the spot centres as fractions of width and height.
 */
internal fun findGlints(
    luma: ByteBuffer,
    width: Int,
    height: Int,
    rowStride: Int,
    mode: OpticalFilterMode
): List<Offset> {
    // Kotlin bytes are signed, so masking with 0xFF restores the range 0..255: a stored -20 reads
    // as 236. The absolute get leaves the buffer position untouched, and rowStride rather than
    // width steps between rows.
    fun at(x: Int, y: Int) = luma.get(y * rowStride + x).toInt() and 0xFF
    // minPeak is the brightness a pixel needs before its ring is checked at all.
    val minPeak = when (mode) {
        OpticalFilterMode.STANDARD -> 220
        OpticalFilterMode.IR_DETECT -> 120
        OpticalFilterMode.GLINT_THRESHOLD -> 200
    }
    val r = GLINT_RING
    val spots = ArrayList<Offset>()
    // Starting r pixels in and stopping r short of each edge keeps every ring sample inside the
    // frame. A frame no wider or taller than 2r yields no spots.
    scan@ for (y in r until height - r) {
        for (x in r until width - r) {
            val peak = at(x, y)
            if (peak < minPeak) continue
            // Eight samples: four axial points r away, and four diagonal corners r away on each
            // axis.
            val ringMax = maxOf(
                at(x - r, y), at(x + r, y), at(x, y - r), at(x, y + r),
                at(x - r, y - r), at(x + r, y - r), at(x - r, y + r), at(x + r, y + r)
            )
            // STANDARD accepts peak 240 over ringMax 130 (a difference of 110) but rejects ringMax
            // 150 (90). IR_DETECT accepts 130 over 70, since 60 is at least 50. GLINT_THRESHOLD
            // accepts peak 210 with ringMax 190, because the ring is below 200.
            val isGlint = when (mode) {
                OpticalFilterMode.STANDARD -> peak - ringMax >= 100
                OpticalFilterMode.IR_DETECT -> peak - ringMax >= 50
                OpticalFilterMode.GLINT_THRESHOLD -> ringMax < minPeak
            }
            // The pixels of one spot count once
            if (!isGlint || spots.any { abs(it.x - x) <= r && abs(it.y - y) <= r }) continue
            // The scan goes row by row, so the pixel kept for a spot is its first qualifying pixel
            // in raster order. Later pixels within r of it on both axes are skipped, and that
            // check costs at most MAX_GLINTS comparisons.
            spots.add(Offset(x.toFloat(), y.toFloat()))
            if (spots.size == MAX_GLINTS) break@scan
        }
    }
    // Pixel positions become fractions of the frame, so x 320 in a 640-wide frame gives 0.5, which
    // the caller then rotates and scales to the overlay.
    return spots.map { Offset(it.x / width, it.y / height) }
}
