package com.norvibex.app.model

/**
 * Clamped smoothstep. For example, 0.25.ease() = 0.15625 and 0.5.ease() = 0.5.
 */
fun Double.ease(): Double = coerceIn(0.0, 1.0).let { it * it * (3 - 2 * it) }

fun lerp(a: Double, b: Double, q: Double): Double = (b - a) * q + a
