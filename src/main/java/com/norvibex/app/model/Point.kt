package com.norvibex.app.model

/** A point in 0..1 image coordinates (x across, y down). */
data class Point(val x: Float, val y: Float)
