/*
 * Exercises photo analysis under Robolectric against a stub vision server that accepts only KEY.
 * It covers findings and cutouts after an import, cutout retry, the mapping of service errors to
 * user messages, and the prompt shown when no key exists.
 */
package com.norvibex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.norvibex.app.model.Point
import com.norvibex.stubs.VisionServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalysisTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The stub starts with each test-class instance, and JUnit makes a new instance per test, so
     * each test gets its own server.
     */
    private val server = VisionServer(setOf(KEY)).start()

    /**
     * Points analysis requests at the stub through a system property before each test.
     */
    @Before fun pointAtServer() { hostStart(app); System.setProperty("norvibex.ai.url", server.url()) }
    @After fun stop() = server.stop()

    /**
     * Imports two generated car photos and waits until work has finished and photos exist; the
     * import itself starts analysis.
     */
    private fun importAndAnalyze(vm: AppViewModel) {
        vm.import(listOf(carPhoto(app, "a", 60f), carPhoto(app, "b", 220f)))
        waitUntil { !vm.busy.value && vm.project.value.photos.isNotEmpty() }
    }

    @Test fun analysisSetsFindingsAndCutouts() {
        val vm = AppViewModel(app)
        assertTrue(vm.savePersonalKey(KEY))
        importAndAnalyze(vm)
        val photos = vm.project.value.photos
        assertEquals(2, photos.size)
        // The oval sits left of centre in the first photo and right of it in the second.
        assertTrue(photos[0].focal.x < 0.5f && photos[1].focal.x > 0.5f)
        photos.forEach { assertNotEquals("DETAIL", it.category); assertTrue(it.description.isNotBlank()); assertNotNull(it.vehicleBounds) }
        assertTrue(photos.any { it.cutout != null && File(it.cutout!!).exists() })
    }

    @Test fun retryCutoutsMakesThemAgain() {
        val vm = AppViewModel(app)
        vm.savePersonalKey(KEY)
        importAndAnalyze(vm)
        // Strips every cutout in two updates, clearing the file and then the polygon, so
        // retryCutouts starts with none.
        vm.project.value.photos.forEach { vm.updatePhoto(it.copy(cutout = null, polygon = listOf(Point(0f, 0f)))) }
        vm.project.value.photos.forEach { vm.updatePhoto(it.copy(polygon = emptyList())) }
        assertTrue(vm.project.value.photos.none { it.hasCutout })
        vm.retryCutouts()
        waitUntil { !vm.busy.value }
        assertTrue(vm.project.value.photos.any { it.cutout != null })
    }

    @Test fun serviceErrorsBecomeMessages() {
        val vm = AppViewModel(app)
        // This key passes the format check, but the stub does not know it, so analysis is
        // rejected.
        vm.savePersonalKey("sk-unknown-key-000000000000")
        importAndAnalyze(vm)
        assertEquals(app.getString(R.string.personal_key_rejected), vm.message.value)
        vm.savePersonalKey(KEY)
        // Each 429 error code from the stub must map to its own message.
        for ((code, text) in listOf("insufficient_quota" to R.string.personal_ai_balance, "rate_limit_exceeded" to R.string.ai_rate_limit)) {
            server.failWith(429, code)
            vm.analyze()
            waitUntil { !vm.busy.value }
            assertEquals(app.getString(text), vm.message.value)
        }
    }

    @Test fun importWithoutKeyAsksForIt() {
        val vm = AppViewModel(app)
        // With no key saved, the import ends with the setup prompt instead of analysis.
        importAndAnalyze(vm)
        assertEquals(app.getString(R.string.personal_ai_setup), vm.message.value)
    }
}
