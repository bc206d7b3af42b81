package com.obnenor.gandalf.core

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * What the token and context requests say about the user, the application and the device.
 */
class GandalfConfig internal constructor(
    application: Application,
    appName: String,
    clientId: String,
    private val storage: GeneralStorage
) {
    class User(val id: String, val isNewUser: Boolean)

    class ApplicationInfo(
        val name: String,
        val version: String,
        val firstLaunchDate: String,
        val firstLaunchInSeconds: Long,
        val supportedOrientation: Orientation
    )

    class Device(val name: String, val version: String)

    enum class Orientation(val value: String) { PORTRAIT("portrait"), LANDSCAPE("landscape"), ALL("all") }

    /**
     * A user is new until the first launch is known; from then on the stored date is sent.
     */
    val user = User(clientId, storage.firstLaunchInSeconds == 0L)

    val application: ApplicationInfo

    val device = Device(Build.MODEL.orEmpty(), Build.VERSION.RELEASE.orEmpty())

    /**
     * Read at each use, so a locale change is seen.
     */
    val language: String get() = Locale.getDefault().language

    val country: String get() = Locale.getDefault().country

    val turnOffGeoIP: Boolean? = null

    /**
     * Campaign types served from the default config; the context request leaves them out.
     */
    var usedDefaultCampaignTypes: Set<String>
        get() = storage.usedDefaultCampaignTypes
        set(value) {
            storage.usedDefaultCampaignTypes = value
        }

    init {
        if (storage.firstLaunchInSeconds == 0L) {
            storage.firstLaunchInSeconds = System.currentTimeMillis() / 1000
        }
        val firstLaunch = storage.firstLaunchInSeconds
        val orientation = when (application.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.ALL
        }
        this.application = ApplicationInfo(
            name = appName,
            version = storage.appVersion,
            firstLaunchDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(firstLaunch * 1000)),
            firstLaunchInSeconds = firstLaunch,
            supportedOrientation = orientation
        )
    }

    fun resetUsedDefaultCampaignTypes() {
        usedDefaultCampaignTypes = emptySet()
    }
}
