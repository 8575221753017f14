/*
 * Cuts a vehicle out of a photo with on-device ML Kit subject segmentation and saves the matched
 * subject bitmap as a PNG. prepare checks that the segmentation module is present and installs it
 * if not. cutout decodes the photo, crops it to the vehicle bounds widened by 10%, runs
 * segmentation on the crop and hands the subjects to saveCutout, which picks the best-overlapping
 * subject, checks fit and mask coverage, and writes the file. release frees the masks, segmenter
 * and crop once the task completes, which may happen after cutout has returned.
 */
package com.norvibex.app.analysis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import com.norvibex.app.data.SafeImages
import com.norvibex.app.model.Photo
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.Subject
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class LocalCutouts(private val context: Context) {
    /**
     * Returns true once the module is usable and false on timeout or any other error. Cancellation
     * is rethrown so the calling coroutine still stops, and the probe client is closed in every
     * case.
     */
    suspend fun prepare(): Boolean = withContext(Dispatchers.IO) {
        val client = SubjectSegmentation.getClient(SubjectSegmenterOptions.Builder().build())
        try {
            val installClient = ModuleInstall.getClient(context)
            if (installClient.areModulesAvailable(client).await().areModulesAvailable()) {
                true
            } else {
                // Install the segmentation module and poll until it is available, giving up after 45 seconds.
                withTimeoutOrNull(45_000) {
                    val request = ModuleInstallRequest.newBuilder().addApi(client).build()
                    installClient.installModules(request).await()
                    // A finished install request does not guarantee availability yet, so
                    // availability is polled every 700 ms until the timeout.
                    while (!installClient.areModulesAvailable(client).await().areModulesAvailable()) {
                        delay(700)
                    }
                    true
                } ?: false
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        } finally {
            runCatching { client.close() }
        }
    }

    suspend fun cutout(projectId: String, photo: Photo): String? = withContext(Dispatchers.IO) {
        // Bounds are fractions of the image size; for example, left 0.25 on a 1000 px wide bitmap
        // gives x = 250.
        val rawBounds = photo.vehicleBounds ?: return@withContext null
        val sourceForCrop = SafeImages.decode(context, photo.source, 1_280)
        val vehicleRect = RectF(
            rawBounds.left * sourceForCrop.width,
            rawBounds.top * sourceForCrop.height,
            rawBounds.right * sourceForCrop.width,
            rawBounds.bottom * sourceForCrop.height,
        )
        val margin = 0.10f
        // Each side grows by 10% of the box size, so a 400 px wide box gains 40 px on both sides.
        val expanded = RectF(
            vehicleRect.left - vehicleRect.width() * margin,
            vehicleRect.top - vehicleRect.height() * margin,
            vehicleRect.right + vehicleRect.width() * margin,
            vehicleRect.bottom + vehicleRect.height() * margin,
        )
        // Floor and ceil keep the whole widened box inside the crop, which is then clamped to the
        // bitmap edges.
        val crop = Rect(
            floor(expanded.left).toInt().coerceAtLeast(0),
            floor(expanded.top).toInt().coerceAtLeast(0),
            ceil(expanded.right).toInt().coerceAtMost(sourceForCrop.width),
            ceil(expanded.bottom).toInt().coerceAtMost(sourceForCrop.height),
        )
        // Crops under 40×30 px are rejected, and the source is freed because nothing else will
        // release it.
        if (crop.width() < 40 || crop.height() < 30) {
            sourceForCrop.recycle()
            return@withContext null
        }
        val bitmap = try {
            Bitmap.createBitmap(sourceForCrop, crop.left, crop.top, crop.width(), crop.height())
        } catch (error: Throwable) {
            sourceForCrop.recycle()
            throw error
        }
        // createBitmap can return the source itself when the crop covers the whole image, so the
        // source is recycled only when it is a separate bitmap.
        if (sourceForCrop !== bitmap) sourceForCrop.recycle()
        // The unwidened vehicle box, moved into crop coordinates, is what subjects are matched
        // against.
        val expected = RectF(vehicleRect).apply { offset(-crop.left.toFloat(), -crop.top.toFloat()) }
        val options = SubjectSegmenterOptions.Builder()
            .enableMultipleSubjects(
                SubjectSegmenterOptions.SubjectResultOptions.Builder()
                    .enableSubjectBitmap()
                    .build(),
            )
            .build()
        // Each setup step frees whatever was already allocated before rethrowing.
        val segmenter = try {
            SubjectSegmentation.getClient(options)
        } catch (error: Throwable) {
            bitmap.recycle()
            throw error
        }
        val task = try {
            segmenter.process(InputImage.fromBitmap(bitmap, 0))
        } catch (error: Throwable) {
            runCatching { segmenter.close() }
            bitmap.recycle()
            throw error
        }
        try {
            saveCutout(task.await().subjects, expected, projectId, photo)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any non-cancellation failure, including a failed PNG write, yields null.
            null
        } finally {
            // Resources are freed only once the segmentation task has finished.
            if (task.isComplete) {
                release(task, bitmap, segmenter)
            } else {
                // If cancellation interrupted the await, the task may still be running, so cleanup
                // waits for it to finish.
                task.addOnCompleteListener { release(task, bitmap, segmenter) }
            }
        }
    }

    private fun overlapRatio(subject: Subject, expected: RectF): Float {
        val subjectRect = RectF(
            subject.startX.toFloat(),
            subject.startY.toFloat(),
            (subject.startX + subject.width).toFloat(),
            (subject.startY + subject.height).toFloat(),
        )
        val intersection = RectF(subjectRect).apply {
            if (!intersect(expected)) return 0f
        }
        val intersectionArea = intersection.width() * intersection.height()
        val expectedArea = expected.width() * expected.height()
        // Intersection over union: two 100×100 boxes overlapping in a 50×100 strip give 5000 /
        // (10000 + 10000 − 5000) ≈ 0.33.
        return intersectionArea / (subjectRect.width() * subjectRect.height() + expectedArea - intersectionArea)
    }

    private fun saveCutout(subjects: List<Subject>, expected: RectF, projectId: String, photo: Photo): String? {
        // An empty subject list gives null; otherwise the subject with the highest overlap ratio
        // is used.
        val subject = subjects.maxByOrNull { overlapRatio(it, expected) } ?: return null
        val subjectRect = RectF(
            subject.startX.toFloat(),
            subject.startY.toFloat(),
            (subject.startX + subject.width).toFloat(),
            (subject.startY + subject.height).toFloat(),
        )
        val intersection = RectF(subjectRect).apply {
            if (!intersect(expected)) return null
        }
        val intersectionArea = intersection.width() * intersection.height()
        // At least 80% of the subject must lie inside the expected box, and the overlap must cover
        // at least half of that box.
        if (intersectionArea / (subjectRect.width() * subjectRect.height()) < 0.80 ||
            intersectionArea / (expected.width() * expected.height()) < 0.50
        ) {
            return null
        }
        val mask = subject.bitmap ?: return null
        // Estimate mask coverage from every third pixel of every third row.
        val row = IntArray(mask.width)
        var active = 0
        var total = 0
        var y = 0
        while (y < mask.height) {
            mask.getPixels(row, 0, mask.width, 0, y, mask.width, 1)
            var x = 0
            while (x < row.size) {
                total += 1
                // Pixels with alpha above 180 count as part of the subject.
                if (Color.alpha(row[x]) > 180) active += 1
                x += 3
            }
            y += 3
        }
        val coverage = active.toFloat() / total
        // Masks that are almost empty or almost full, or smaller than 80×45 px, are rejected.
        if (coverage !in 0.20f..0.96f || mask.width < 80 || mask.height < 45) return null
        val directory = File(context.filesDir, "cutouts/$projectId").apply { mkdirs() }
        // A random UUID after the photo index keeps repeated cutouts of the same photo from
        // overwriting each other.
        val file = File(directory, "${photo.index}-${UUID.randomUUID()}.png")
        FileOutputStream(file).use { output ->
            check(mask.compress(Bitmap.CompressFormat.PNG, 100, output))
        }
        return file.absolutePath
    }

    private fun release(
        task: Task<SubjectSegmentationResult>,
        bitmap: Bitmap,
        segmenter: SubjectSegmenter,
    ) {
        if (task.isSuccessful) {
            runCatching {
                // Masks exist only on a successful result, and distinct stops a bitmap shared by
                // several subjects from being recycled twice.
                task.result.subjects.mapNotNull(Subject::getBitmap).distinct().forEach { mask ->
                    if (!mask.isRecycled) mask.recycle()
                }
            }
        }
        runCatching { segmenter.close() }
        // The crop is recycled last and skipped if it has already been recycled.
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}
