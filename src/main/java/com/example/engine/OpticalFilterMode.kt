/*
 * Optical filter modes, each with a display label and a one-line description of what that mode
 * shows.
 */
package com.example.engine

enum class OpticalFilterMode(val label: String, val description: String) {
    STANDARD("Normal Lens View", "Clean optical feed with glint reticle overlay"),
    IR_DETECT("Infrared (IR) Boost", "Amplifies near-IR spectral leakage (850nm/940nm night-vision LEDs)"),
    GLINT_THRESHOLD("Specular Glint Highlight", "High-contrast thresholding to expose glass reflections in dark seams")
}
