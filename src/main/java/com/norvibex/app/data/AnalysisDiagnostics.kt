/*
 * Tracks analysis progress in private SharedPreferences so that a crash or process kill during
 * analysis can be detected on the next launch and summarized in a text report. install must run
 * first because it sets the lateinit context. At startup it turns a leftover active flag into an
 * interrupted state and stores the exit reason and failure phase. The calls begin, stage and
 * finish mark the progress of a run. Uncaught exceptions are recorded through failure and then
 * passed to the previous handler.
 */
package com.norvibex.app.data

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build

object AnalysisDiagnostics {
    private lateinit var app: Context
    private var interrupted = false
    /**
     * The preferences are looked up again on each access, so using them before install throws
     * because app is not yet initialized.
     */
    private val prefs get() = app.getSharedPreferences("analysis-diagnostics", Context.MODE_PRIVATE)

    fun install(context: Context) {
        app = context.applicationContext
        // If active is still true, the previous process ended after begin but before finish.
        interrupted = prefs.getBoolean("active", false)
        if (interrupted)
            prefs.edit()
                .putString(
                    "exit_reason",
                    if (Build.VERSION.SDK_INT >= 30)
                        runCatching {
                            // On API 30 and above this asks for only the most recent exit record.
                            // An exception or an empty list leaves "unknown".
                            app.getSystemService(ActivityManager::class.java)
                                .getHistoricalProcessExitReasons(app.packageName, 0, 1)
                                .firstOrNull()?.reason
                        }.getOrNull()?.toString() ?: "unknown"
                    else "unknown"
                )
                .putString("failure_phase", prefs.getString("phase", "none"))
                .putBoolean("active", false)
                .apply()
        // The earlier handler is kept so the default crash behavior still runs after the failure
        // is recorded.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { failure(error) }
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Returns true at most once per launch, then clears the flag in memory only.
     */
    fun consumeInterrupted(): Boolean = interrupted.also { interrupted = false }
    fun hasProblem(): Boolean = prefs.contains("exception") || prefs.contains("exit_reason")
    fun begin() {
        // commit writes synchronously, so the active flag reaches disk before analysis starts. The
        // stage and finish calls use the asynchronous apply.
        prefs.edit().putBoolean("active", true).putString("phase", "analysis-start").commit()
    }
    fun stage(value: String) = prefs.edit().putString("phase", value).apply()
    fun finish() = prefs.edit().putBoolean("active", false).apply()

    fun failure(error: Throwable) {
        // Uses commit because the process may end right after the uncaught-exception handler
        // returns.
        prefs.edit()
            .putString("exception", error::class.java.simpleName)
            .putString("failure_phase", prefs.getString("phase", "none"))
            .putString("frames", error.stackTrace.take(16).joinToString("\n") { "${it.className}.${it.methodName}:${it.lineNumber}" })
            .commit()
    }

    fun report(): String = buildString {
        appendLine("Car Promo 0.4.0 · local diagnostics")
        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.SDK_INT}")
        appendLine("Heap max MB: ${Runtime.getRuntime().maxMemory() / 1024 / 1024}")
        appendLine("Stage: ${prefs.getString("phase", "none")}")
        appendLine("Last failure stage: ${prefs.getString("failure_phase", "none")}")
        appendLine("Previous exit reason: ${prefs.getString("exit_reason", "none")}")
        appendLine("Exception class: ${prefs.getString("exception", "none")}")
        appendLine(prefs.getString("frames", "").orEmpty())
    }
}
