/*
 * Helpers that turn org.json arrays into Kotlin lists, store a Point as a two-number array, and
 * write text through AtomicFile so the file keeps either its old contents or the complete new
 * text.
 */
package com.norvibex.app.data

import android.util.AtomicFile
import com.norvibex.app.model.Point
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
fun JSONArray.ints() = (0 until length()).map(::getInt)
fun JSONArray.strings() = (0 until length()).map(::getString)
fun jsonList(values: Iterable<*>) = JSONArray().also { array -> values.forEach { array.put(it) } }
fun Point.json() = JSONArray().put(x.toDouble()).put(y.toDouble())
/**
 * A missing key gives the default centre point, and an array shorter than two entries throws.
 */
fun JSONObject.point(key: String, default: Point = Point(0.5f, 0.5f)) =
    optJSONArray(key)?.let { Point(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) } ?: default

fun atomicText(file: File, text: String) { file.parentFile?.mkdirs(); val atomic = AtomicFile(file)
    // On any failure, failWrite drops the partial write and the error is rethrown.
    val stream = atomic.startWrite(); try { stream.write(text.toByteArray()); atomic.finishWrite(stream) }
    catch (error: Exception) { atomic.failWrite(stream); throw error } }
