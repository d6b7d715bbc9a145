package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.example.dashboard.putDeviceBeside
import com.example.stubs.IpCameraStub
import com.example.stubs.LicenseServerStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start: MainActivity under Robolectric with the stand-ins of stubs/ running, on a clean
 * install. It prints the texts of the first screen and saves it as target/start-screen.png.
 * -Dsecurity.licenseStub=down leaves the licence server's stand-in down.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsAtTheLicenceGate() {
        val licenseUp = System.getProperty("security.licenseStub", "up") != "down"
        val licenseServer = LicenseServerStub()
        val cameras = mutableListOf<IpCameraStub>()
        try {
            // Down: started and stopped again, so its port refuses every request
            System.setProperty("security.license.url", licenseServer.start())
            if (!licenseUp) licenseServer.stop()
            // The device's network is a loopback subnet that holds the IP camera stand-ins
            cameras += IpCameraStub.startLoopbackSubnet().toList()
            putDeviceBeside(cameras[0])
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val expected = if (licenseUp) "TRIAL PERIOD EXPIRED" else "ACTIVATE FREE TRIAL"
                compose.waitUntil(20_000) {
                    compose.onAllNodesWithText(expected, substring = true, ignoreCase = true)
                        .fetchSemanticsNodes().isNotEmpty()
                }
                val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { textsOf(it) }
                println("First screen (licence server stand-in ${if (licenseUp) "up" else "down"}):")
                texts.forEach { println("  $it") }
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    // The gate's screens are dialogs: draw the activity, then the dialog's own window over it
                    val root = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    root.draw(canvas)
                    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
                        canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
                        dialog.draw(canvas)
                    }
                    File("target").mkdirs()
                    File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: " + File("target/start-screen.png").absolutePath)
            }
        } finally {
            licenseServer.stop()
            cameras.forEach { it.close() }
            System.clearProperty("security.license.url")
        }
    }

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { textsOf(it) }
}
