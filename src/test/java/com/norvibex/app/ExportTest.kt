/*
 * Checks the export queue under Robolectric. Starting an export saves the queue and starts
 * ExportService, and a run ends in errors without a device codec. Retry resets the saved entries,
 * and a new view model restores the saved queue. An unsupported frame rate starts nothing, and a
 * cancel intent stops a running queue.
 */
package com.norvibex.app

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.norvibex.app.export.ExportService
import com.norvibex.app.export.ExportState
import com.norvibex.app.export.QueueState
import com.norvibex.app.export.QueueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun exportQueueRunsRetriesAndRestores() {
        hostStart(app)
        val vm = AppViewModel(app)
        vm.setProject(vm.repository.demo("sample"))
        // Exporting two styles returns true and saves them to QueueStore in the given order.
        assertTrue(vm.export(listOf("02", "03")))
        assertEquals(listOf("02", "03"), QueueStore(app).read()!!.second.map { it.style })
        // The live state is active, with every entry waiting.
        QueueState.state.value.let { state -> assertTrue(state.active); assertTrue(state.entries.all { it.status == "Ожидает" }) }
        val started = shadowOf(app).nextStartedService
        assertEquals(ExportService::class.java.name, started.component!!.className)
        // The service runs as the system would start it; encoding needs the device's codec.
        Robolectric.buildService(ExportService::class.java, started).create().startCommand(0, 1)
        waitUntil { !QueueState.state.value.active }
        // With no codec, each entry ends as an error carrying the export_failed message.
        QueueState.state.value.entries.forEach { assertEquals("Ошибка", it.status); assertEquals(app.getString(R.string.export_failed), it.message) }
        vm.retry()
        // Retry puts every saved entry back to waiting with its message cleared.
        assertTrue(QueueStore(app).read()!!.second.all { it.status == "Ожидает" && it.message.isEmpty() })
        // After a restart the saved queue is shown again.
        QueueState.state.value = ExportState()
        AppViewModel(app)
        assertEquals(listOf("02", "03"), QueueState.state.value.entries.map { it.style })
    }

    @Test fun unsupportedFrameRateStartsNothing() {
        // Without an encoder the frame rate is unsupported, so export refuses before it touches
        // the service or the queue.
        hostStart(app, encoder = false)
        val vm = AppViewModel(app)
        vm.setProject(vm.repository.demo("sample"))
        assertFalse(vm.export(listOf("02")))
        assertEquals(app.getString(R.string.fps_unsupported), vm.message.value)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(QueueState.state.value.active)
    }

    @Test fun cancelStopsTheRunningQueue() {
        hostStart(app)
        val vm = AppViewModel(app)
        vm.setProject(vm.repository.demo("sample"))
        vm.export(listOf("02", "03", "04"))
        val service = Robolectric.buildService(ExportService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // A cancel action sent to the running service ends the queue with at least one entry
        // cancelled.
        service.withIntent(Intent(app, ExportService::class.java).setAction("cancel")).startCommand(0, 2)
        waitUntil { !QueueState.state.value.active }
        assertTrue(QueueState.state.value.entries.any { it.status == "Отменён" })
    }
}
