/*
 * Stores the chosen language code in shared preferences and builds a Context whose configuration
 * uses that language. wrap reads the saved code on every call, so a save only takes effect for
 * contexts wrapped afterwards.
 */
package com.brivetor.encoderapp

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    private const val PREFS_LANG = "lang_prefs"
    private const val KEY_LANG   = "selected_lang"

    // code → flag emoji
    val SUPPORTED = linkedMapOf(
        "th" to "🇹🇭",
        "en" to "🇬🇧",
        "zh" to "🇨🇳",
        "my" to "🇲🇲",
        "ms" to "🇲🇾",
        "lo" to "🇱🇦",
        "km" to "🇰🇭"
    )

    /**
     * Falls back to "th" when nothing is saved. The elvis operator also covers a null returned by
     * the platform call.
     */
    fun getSaved(context: Context): String =
        context.getSharedPreferences(PREFS_LANG, Context.MODE_PRIVATE)
            .getString(KEY_LANG, "th") ?: "th"

    fun save(context: Context, lang: String) {
        // apply() writes to disk asynchronously, but getSaved sees the new value immediately from
        // the in-memory preferences.
        context.getSharedPreferences(PREFS_LANG, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, lang).apply()
    }

    fun wrap(context: Context): Context {
        val lang = getSaved(context)
        val locale = Locale(lang)
        // This changes the JVM-wide default locale, which affects formatting everywhere, not only
        // the returned context.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
