/*
 * Starts the application and installs a single TransitionHelper as DEFAULT before any activity
 * runs.
 */
package pl.obratia.authnkey

import android.app.Application
import androidx.transition.TransitionHelper

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // The key connectors, shared by every screen.
        TransitionHelper.DEFAULT = TransitionHelper(0)
    }
}
