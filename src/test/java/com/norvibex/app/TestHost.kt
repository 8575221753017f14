package com.norvibex.app

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

private var providersStarted = false

/**
 * The device's part, which Robolectric leaves out: the content providers that the manifest
 * declares are started at launch (ML Kit's init provider), and one AVC encoder is listed.
 */
fun hostStart(app: Application, encoder: Boolean = true) {
    // Like a process, the test sandbox starts them once: ML Kit's context outlives each test.
    if (!providersStarted) app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
        @Suppress("UNCHECKED_CAST") Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
    providersStarted = true
    if (encoder) ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1080, 1920))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 })).build()).build())
}

const val KEY = "sk-test-norvibex-0123456789"

/** Runs the main looper until the condition holds; IO work runs on its own threads meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    repeat(1200) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(25) }
    throw AssertionError("timed out")
}

/** A plain background with a dark oval off centre: the car-like shape the stand-ins measure. */
fun carPhoto(app: Application, name: String, left: Float): Uri {
    val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply { drawColor(Color.rgb(225, 228, 232)); drawOval(left, 170f, left + 360f, 350f, Paint().apply { color = Color.rgb(150, 20, 30) }) }
    val file = File(app.cacheDir, "$name.jpg")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return Uri.fromFile(file)
}

