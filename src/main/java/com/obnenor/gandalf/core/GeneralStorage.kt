/*
 * Keeps the client's settings and counters in one SharedPreferences file with no in-memory copy,
 * so each property reads the preferences on every get and writes them on every set. Writes use
 * apply(), which updates the in-memory preferences at once and writes to disk later. Only
 * isGdprGranted also notifies a listener: its setter feeds gdprStatus. reset() clears just the
 * token and the two campaign sets in one edit.
 */
package com.obnenor.gandalf.core

import android.content.Context
import com.google.gson.Gson
import com.obnenor.gandalf.model.config.MediaSource
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.utils.ReactiveProperty

/**
 * The client's settings and counters, kept in SharedPreferences so that every instance, such as
 * LocaleChangeReceiver's own, reads and writes the same values.
 */
internal class GeneralStorage(context: Context) {
    /**
     * The file is chosen by PREFS_NAME alone, so whichever Context is passed, every instance opens
     * the same preferences.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The running app's version name; sessionsPerVersion counts per it.
     */
    val appVersion: String = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /**
     * Emits each value that isGdprGranted is set to.
     */
    val gdprStatus = ReactiveProperty<Boolean>()

    var isGdprGranted: Boolean
        get() = prefs.getBoolean(KEY_GDPR_GRANTED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_GDPR_GRANTED, value).apply()
            // Emitted after the write is queued, so a subscriber that reads isGdprGranted already
            // gets the new value.
            gdprStatus.setValue(value)
        }

    /**
     * Setting null passes null to putString, which removes the key, so the getter gives null
     * again.
     */
    var advertisingId: String?
        get() = prefs.getString(KEY_ADVERTISING_ID, null)
        set(value) = prefs.edit().putString(KEY_ADVERTISING_ID, value).apply()

    /**
     * Same null handling as advertisingId.
     */
    var adjustId: String?
        get() = prefs.getString(KEY_ADJUST_ID, null)
        set(value) = prefs.edit().putString(KEY_ADJUST_ID, value).apply()

    /**
     * Empty when no token is stored.
     */
    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_AUTH_TOKEN, value).apply()

    /**
     * After this, authToken reads as an empty string.
     */
    fun removeAuthToken() = prefs.edit().remove(KEY_AUTH_TOKEN).apply()

    var languageConfig: String
        get() = prefs.getString(KEY_LANGUAGE, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_LANGUAGE, value).apply()

    /**
     * Only the url is stored; an unset key gives LOCAL_STUB_SERVER, and since Environment is a
     * data class the rebuilt value equals the one that was set.
     */
    var environment: Environment
        get() = prefs.getString(KEY_ENVIRONMENT, null)?.let { Environment(it) } ?: Environment.LOCAL_STUB_SERVER
        set(value) = prefs.edit().putString(KEY_ENVIRONMENT, value.url).apply()

    /**
     * Stored as Gson JSON; an unset key gives a MediaSource whose three fields are all null.
     */
    var mediaSource: MediaSource
        get() = prefs.getString(KEY_MEDIA_SOURCE, null)?.let { Gson().fromJson(it, MediaSource::class.java) }
            ?: MediaSource(null, null, null)
        set(value) = prefs.edit().putString(KEY_MEDIA_SOURCE, Gson().toJson(value)).apply()

    var clientId: String
        get() = prefs.getString(KEY_CLIENT_ID, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_CLIENT_ID, value).apply()

    /**
     * Starts at 0 when unset.
     */
    var globalSessionCounter: Int
        get() = prefs.getInt(KEY_GLOBAL_SESSIONS, 0)
        set(value) = prefs.edit().putInt(KEY_GLOBAL_SESSIONS, value).apply()

    /**
     * Sessions of the running app version only.
     */
    var sessionsPerVersion: Int
        get() = prefs.getInt(KEY_VERSION_SESSIONS + appVersion, 0)
        set(value) = prefs.edit().putInt(KEY_VERSION_SESSIONS + appVersion, value).apply()

    /**
     * Seconds since the epoch of the first start; 0 until set.
     */
    var firstLaunchInSeconds: Long
        get() = prefs.getLong(KEY_FIRST_LAUNCH, 0)
        set(value) = prefs.edit().putLong(KEY_FIRST_LAUNCH, value).apply()

    /**
     * The set from getStringSet is the stored instance; callers should replace it through the
     * setter rather than change it in place.
     */
    var usedDefaultCampaignTypes: Set<String>
        get() = prefs.getStringSet(KEY_USED_DEFAULT_TYPES, null).orEmpty()
        set(value) = prefs.edit().putStringSet(KEY_USED_DEFAULT_TYPES, value).apply()

    var purchasedProducts: Set<String>
        get() = prefs.getStringSet(KEY_PURCHASED_PRODUCTS, null).orEmpty()
        set(value) = prefs.edit().putStringSet(KEY_PURCHASED_PRODUCTS, value).apply()

    /**
     * Drops what the client stored, except the client id and the settings the game made.
     */
    fun reset() {
        // Counters, first launch, ids, language, environment, media source and GDPR consent all
        // stay.
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_USED_DEFAULT_TYPES)
            .remove(KEY_PURCHASED_PRODUCTS)
            .apply()
    }

    /**
     * Renaming any key below loses the values already stored under the old name.
     */
    companion object {
        private const val PREFS_NAME = "gandalf_general_storage"
        private const val KEY_GDPR_GRANTED = "gdpr_granted"
        private const val KEY_ADVERTISING_ID = "advertising_id"
        private const val KEY_ADJUST_ID = "adjust_id"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_ENVIRONMENT = "environment"
        private const val KEY_MEDIA_SOURCE = "media_source"
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_GLOBAL_SESSIONS = "global_sessions"
        /**
         * Suffixed with appVersion: for version "1.2" the key is "sessions_of_version_1.2", so a
         * new version starts at 0 while older counts stay in the file.
         */
        private const val KEY_VERSION_SESSIONS = "sessions_of_version_"
        private const val KEY_FIRST_LAUNCH = "first_launch"
        private const val KEY_USED_DEFAULT_TYPES = "used_default_campaign_types"
        private const val KEY_PURCHASED_PRODUCTS = "purchased_products"
    }
}
