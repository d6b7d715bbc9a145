/*
 * Stream protocol choices, each carrying only a display label.
 */
package com.example.engine

enum class StreamProtocol(val label: String) {
    AUTO_DETECT("Auto Detect"),
    MJPEG_HTTP("HTTP MJPEG Stream"),
    RTSP_H264("RTSP Stream (Port 554)"),
    SNAPSHOT_PUMP("Rapid Snapshot (HTTP)")
}
