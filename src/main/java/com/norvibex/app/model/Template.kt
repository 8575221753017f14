/*
 * Describes a template of timed shots and beats. It converts its duration into frame counts and
 * finds the active shot and the beat pulse for a given time.
 */
package com.norvibex.app.model

import kotlin.math.ceil
import kotlin.math.exp

data class Template(
    val id: String,
    val name: String,
    val duration: Double,
    val beats: List<Double>,
    val timeline: List<Timing>,
    val accent: String,
) {
    val frames: Int
        get() = ceil(duration * 30).toInt()
    fun frameCount(fps: Int): Int {
        require(fps in setOf(30, 60, 120))
        return ceil(duration * fps).toInt()
    }

    /**
     * The 1e-7 slack lets a time that rounds onto a shot's start select that shot. Times before
     * the first start give 0.
     */
    fun shotAt(t: Double): Int = timeline.indexOfLast { it.start <= t + 1e-7 }.coerceAtLeast(0)
    fun pulse(t: Double): Double {
        val beat = beats.lastOrNull { it <= t } ?: return 0.0
        // Decays from 1 at the beat, for example about 0.18 at 0.1 after it.
        return exp(-(t - beat) * 17)
    }
}
