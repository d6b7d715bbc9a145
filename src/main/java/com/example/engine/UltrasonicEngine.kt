package com.example.engine

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.example.model.UltrasonicReading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class UltrasonicEngine {
    private var audioRecord: AudioRecord? = null
    private var recordJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default)

    // Internal StateFlows / Outputs
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _currentReading = MutableStateFlow(
        UltrasonicReading(
            peakFrequencyHz = 0f,
            peakAmplitudeDb = -80f,
            isUltrasonicBeacon = false,
            isGsmBurstDetected = false,
            confidence = 0f
        )
    )
    val currentReading: StateFlow<UltrasonicReading> = _currentReading.asStateFlow()

    // 32-bar spectrum state covering 0 Hz up to the Nyquist ceiling
    private val _spectrumBands = MutableStateFlow<List<Float>>(List(32) { 0.05f })
    val spectrumBands: StateFlow<List<Float>> = _spectrumBands.asStateFlow()

    // Hardware capability state
    private val _micCapabilityNote = MutableStateFlow<String>("Sampling at 44.1 kHz (Nyquist ceiling: 22.05 kHz). Ready for high-frequency scan.")
    val micCapabilityNote: StateFlow<String> = _micCapabilityNote.asStateFlow()

    // Audio settings
    private val sampleRate = 44100
    private val chunkSize = 2048

    fun startSweep(): Boolean {
        // A second call while recording returns true without opening another recorder.
        if (_isRecording.value) return true

        val bufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // 16-bit PCM takes 2 bytes per sample, so this reserves at least one 2048-sample chunk
        // (4096 bytes). If getMinBufferSize returns a negative error code, max still yields 4096.
        val safeBufferSize = max(bufferSize, chunkSize * 2)

        try {
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                safeBufferSize
            )
            // A recorder that failed to initialize is released here because it is never stored.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                _micCapabilityNote.value = "Hardware Error: Microphone could not be initialized at 44.1 kHz."
                record.release()
                audioRecord = null
                return false
            }

            audioRecord = record
            audioRecord?.startRecording()
            _isRecording.value = true

            recordJob = scope.launch {
                val buffer = ShortArray(chunkSize)
                // The loop ends once stopSweep clears the flag, even between reads. A null
                // recorder reads as -1 and is skipped.
                while (isActive && _isRecording.value) {
                    val readSize = audioRecord?.read(buffer, 0, chunkSize) ?: -1
                    if (readSize > 0) {
                        analyzeAudioBuffer(buffer, readSize)
                    }
                }
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            _isRecording.value = false
            return false
        }
    }

    fun stopSweep() {
        // The flag is cleared first so the loop stops reading, and its last read ends before the
        // recorder is stopped. The recorder is nulled in finally even if stop or release throws.
        _isRecording.value = false
        runBlocking { recordJob?.cancelAndJoin() }
        recordJob = null
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            // Ignore release errors
        } finally {
            audioRecord = null
        }
    }

    /**
     * Runs a Hann-windowed DFT over the buffer, folds the bins into 32 spectrum bands and
     * updates the current reading from the 17.8–22 kHz peak and the low-frequency bands.
     */
    private fun analyzeAudioBuffer(buffer: ShortArray, size: Int) {
        val n = min(size, 1024) // Use at most 1024 points for spectrum calculations
        val real = DoubleArray(n)

        // Apply a Hanning window to extract cleaner amplitude spectrum
        for (i in 0 until n) {
            val windowMultiplier = 0.5 * (1.0 - cos(2.0 * PI * i / (n - 1)))
            // Dividing by 32768 scales 16-bit samples into [-1, 1).
            real[i] = (buffer[i].toDouble() / 32768.0) * windowMultiplier
        }

        val bins = FloatArray(32) // Map the spectrum into 32 bars for the UI visualizer
        var maxAmp = 0.0
        var dominantFreq = 0.0f
        var bandMagnitude = 0.0

        // Scan bins from 1 up to the Nyquist bin
        val freqStep = sampleRate.toDouble() / n.toDouble()
        // At n = 1024 each bin spans 44100 / 1024 ≈ 43.07 Hz. Bin 0 (DC) and the Nyquist bin are
        // skipped.
        val maxBin = n / 2

        for (k in 1 until maxBin) {
            // Single-bin DFT
            var sumReal = 0.0
            var sumImag = 0.0
            // The plain DFT costs about 511 × 1024 ≈ 523k multiply-adds per chunk.
            val arg = -2.0 * PI * k / n.toDouble()
            for (j in 0 until n) {
                val angle = j * arg
                sumReal += real[j] * cos(angle)
                sumImag += real[j] * sin(angle)
            }
            val magnitude = sqrt(sumReal * sumReal + sumImag * sumImag)
            val freq = (k * freqStep).toFloat()

            // Fold the bin into one of 32 bars spanning 0 to 22.05 kHz
            val barIndex = (freq / 22050f * 32f).toInt().coerceIn(0, 31)
            // A full-scale Hann-windowed sine peaks near n / 4, so it maps to 1.0.
            val barValue = (magnitude / (n / 4)).toFloat().coerceIn(0f, 1f)
            if (barValue > bins[barIndex]) {
                bins[barIndex] = barValue
            }

            // Track the strongest peak in the high-frequency range
            if (freq >= 17800f && freq <= 22000f && magnitude > maxAmp) {
                maxAmp = magnitude
                dominantFreq = freq
            }

            // Accumulate energy in the 210–225 Hz and 430–440 Hz bands
            if ((freq >= 210f && freq <= 225f) || (freq >= 430f && freq <= 440f)) {
                // At n = 1024 each range holds exactly one bin, 215.3 Hz and 430.7 Hz. A shorter
                // read may hit neither.
                bandMagnitude += magnitude
            }
        }

        // n / 8 makes a full-scale sine read 2.0. The 0.045 threshold is about −27 dB.
        val scale = (n / 8).toDouble()
        val normalizedPeak = (maxAmp / scale).toFloat()
        val isUltrasonicBeacon = normalizedPeak > 0.045f
        val isGsmBurst = (bandMagnitude / scale) > 0.15f

        // Peaks below 0.0001 (−80 dB) are reported as −85 dB.
        val amplitudeDb = if (normalizedPeak > 0.0001f) {
            (20.0 * log10(normalizedPeak.toDouble())).toFloat()
        } else {
            -85.0f
        }

        val score = if (isUltrasonicBeacon && isGsmBurst) 0.95f
        else if (isUltrasonicBeacon) 0.82f
        else if (isGsmBurst) 0.70f
        else 0.1f

        _spectrumBands.value = bins.toList()

        _currentReading.value = UltrasonicReading(
            peakFrequencyHz = if (isUltrasonicBeacon) dominantFreq else 0f,
            peakAmplitudeDb = (amplitudeDb * 10).roundToInt() / 10f, // 1 decimal place
            isUltrasonicBeacon = isUltrasonicBeacon,
            isGsmBurstDetected = isGsmBurst,
            confidence = score
        )
    }
}
