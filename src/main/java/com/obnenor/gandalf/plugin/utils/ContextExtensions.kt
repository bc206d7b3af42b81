/*
 * Sets both the process default locale and this context's resource configuration to the locale
 * parsed from a language tag, so later lookups use it.
 */
package com.obnenor.gandalf.plugin.utils

import android.content.Context
import android.os.Build

import java.util.Locale

internal fun Context.updateCurrentLocale(languageTag: String) {
    val locale = Locale.forLanguageTag(languageTag)
    Locale.setDefault(locale)

    val configuration = resources.configuration
    configuration.setLocale(locale)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        createConfigurationContext(configuration)
    }

    // Writing the changed configuration back into resources is the step that makes this context's
    // resource lookups follow the new locale.
    @Suppress("DEPRECATION") resources.updateConfiguration(
        configuration, resources.displayMetrics
    )
}
