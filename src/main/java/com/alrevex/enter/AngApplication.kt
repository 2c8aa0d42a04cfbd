package com.alrevex.enter

import android.app.Application
import androidx.work.Configuration
import com.tencent.mmkv.MMKV

/**
 * The application: initialises MMKV and hands WorkManager its configuration on demand, since no
 * startup provider initialises it.
 */
class AngApplication : Application(), Configuration.Provider {

    companion object {
        lateinit var instance: AngApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
