package com.dalrivo.shuiyue

import android.app.Application
import com.dalrivo.shuiyue.data.GeoLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The application: holds the one [AppContainer] of the process. */
class DalrivoApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Reads the location off the main thread and reports it; a failure is dropped. */
    fun reportLocationAsync() {
        scope.launch {
            runCatching {
                val (lat, lng) = GeoLocation.fresh(this@DalrivoApp) ?: return@launch
                container.social.reportLocation(lat, lng)
            }
        }
    }
}
