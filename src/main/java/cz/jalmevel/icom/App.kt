/*
 * Keeps the running Application in a static field so appContext works anywhere once onCreate has
 * run.
 */
package cz.jalmevel.icom

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
    }
}

val appContext: Context get() = App.instance.applicationContext
