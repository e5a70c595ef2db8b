/*
 * The app's Application. It hands WorkManager its configuration, so WorkManager starts on demand at
 * its first WorkManager.getInstance(context) instead of through androidx.startup.
 */
package dev.melvenor.forgeheat

import android.app.Application
import androidx.work.Configuration

class ForgeHeatApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
