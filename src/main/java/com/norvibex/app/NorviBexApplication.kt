/*
 * At application creation, and only after super.onCreate, installs analysis diagnostics, passing
 * the Application instance.
 */
package com.norvibex.app

import android.app.Application
import com.norvibex.app.data.AnalysisDiagnostics

class NorviBexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AnalysisDiagnostics.install(this)
    }
}
