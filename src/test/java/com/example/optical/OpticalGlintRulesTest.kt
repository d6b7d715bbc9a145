/*
 * Tests findGlints on synthetic luminance frames. frame builds a uniform field with one square
 * spot, and glints runs findGlints on it in a given filter mode. Each test compares the glints
 * found across the OpticalFilterMode entries. Positions come back normalised to the frame size.
 */
package com.example.optical

import com.example.engine.OpticalFilterMode
import com.example.engine.OpticalFilterMode.GLINT_THRESHOLD
import com.example.engine.OpticalFilterMode.IR_DETECT
import com.example.engine.OpticalFilterMode.STANDARD
import com.example.ui.screens.findGlints
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The glint rules of each filter mode, on synthetic luminance planes. */
class OpticalGlintRulesTest {
    private val width = 64
    private val height = 48
    // Rows carry bright padding past the width, as camera planes may
    private val rowStride = 72

    /**
     * Padding bytes past the width stay 255. Each pixel sits at y * rowStride + x, so the spot's
     * corner (40, 20) is byte 1480, which a reader using the width as the stride would take as row
     * 23, column 8.
     */
    private fun frame(field: Int, spot: Int = field, spotSize: Int = 2, spotX: Int = 40, spotY: Int = 20): ByteBuffer {
        val bytes = ByteArray(rowStride * height) { 255.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            val inSpot = x in spotX until spotX + spotSize && y in spotY until spotY + spotSize
            bytes[y * rowStride + x] = (if (inSpot) spot else field).toByte()
        }
        return ByteBuffer.wrap(bytes)
    }

    private fun glints(frame: ByteBuffer, mode: OpticalFilterMode) = findGlints(frame, width, height, rowStride, mode)

    @Test
    fun brightPinpointOnDarkFieldIsOneGlintAtItsPlaceInEveryMode() {
        OpticalFilterMode.entries.forEach { mode ->
            val found = glints(frame(field = 10, spot = 255), mode)
            assertEquals(mode.name, 1, found.size)
            // The spot covers columns 40 and 41, and 40 / 64 = 0.625. The 0.03 tolerance allows
            // about 1.9 pixels across and, for y, about 1.4 of the 48 rows, so either a centre or
            // a corner passes.
            assertEquals(mode.name, 40f / width, found[0].x, 0.03f)
            assertEquals(mode.name, 20f / height, found[0].y, 0.03f)
        }
    }

    @Test
    fun uniformFramesAndLargeBrightAreasAreNoGlints() {
        OpticalFilterMode.entries.forEach { mode ->
            listOf(0, 128, 255).forEach { level ->
                assertTrue("$mode at $level", glints(frame(level), mode).isEmpty())
            }
            // This 20 by 20 bright square must give no glint, so size alone rules a spot out.
            val lamp = frame(field = 10, spot = 255, spotSize = 20, spotX = 20, spotY = 10)
            assertTrue("$mode lamp", glints(lamp, mode).isEmpty())
        }
    }

    @Test
    fun modesDifferOnFaintAndLowContrastSpots() {
        // A faint near-IR LED in the dark
        val faint = frame(field = 20, spot = 150)
        assertEquals(1, glints(faint, IR_DETECT).size)
        assertTrue(glints(faint, STANDARD).isEmpty())
        assertTrue(glints(faint, GLINT_THRESHOLD).isEmpty())
        // A reflection just over the hard threshold in a grey seam
        val seam = frame(field = 180, spot = 210)
        assertEquals(1, glints(seam, GLINT_THRESHOLD).size)
        assertTrue(glints(seam, STANDARD).isEmpty())
        assertTrue(glints(seam, IR_DETECT).isEmpty())
    }
}
