@file:JvmName("ProjectKt")

package com.norvibex.app.model

/**
 * Clamped smoothstep. For example, ease(0.25) = 0.15625 and ease(0.5) = 0.5.
 */
fun ease(v: Double): Double = v.coerceIn(0.0, 1.0).let { it * it * (3 - 2 * it) }

fun lerp(a: Double, b: Double, q: Double): Double = (b - a) * q + a
