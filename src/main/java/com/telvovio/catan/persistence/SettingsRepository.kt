/*
 * Keeps the user's settings in a Preferences DataStore and reads them back as a stream of
 * AppSettings. Reads go through settingsFlow, which gives each missing key a default, except the
 * guest token and player ID, which stay null. Each writer runs one edit transaction, so all the
 * keys it sets are stored together before collectors see a new value.
 */
package com.telvovio.catan.persistence

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {

    /**
     * When no name is stored, this uses "Player", the same value updateProfileAndPreferences
     * stores for a blank name.
     */
    val settingsFlow: Flow<AppSettings> = context.dataStore.data.map { prefs ->
        AppSettings(
            displayName = prefs[Keys.DISPLAY_NAME] ?: "Player",
            serverUrl = prefs[Keys.SERVER_URL] ?: DEFAULT_SERVER_URL,
            soundEnabled = prefs[Keys.SOUND_ENABLED] ?: true,
            musicEnabled = prefs[Keys.MUSIC_ENABLED] ?: true,
            hapticsEnabled = prefs[Keys.HAPTICS_ENABLED] ?: true,
            fastBots = prefs[Keys.FAST_BOTS] ?: false,
            guestToken = prefs[Keys.GUEST_TOKEN],
            guestPlayerId = prefs[Keys.GUEST_PLAYER_ID],
            hasCompletedTutorial = prefs[Keys.HAS_COMPLETED_TUTORIAL] ?: false
        )
    }

    /**
     * Suspends until the store delivers its first value, then stops collecting and returns that
     * snapshot.
     */
    suspend fun current(): AppSettings = settingsFlow.first()

    suspend fun updateProfileAndPreferences(
        displayName: String,
        soundEnabled: Boolean,
        hapticsEnabled: Boolean,
        fastBots: Boolean,
        musicEnabled: Boolean? = null
    ) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DISPLAY_NAME] = displayName.trim().ifEmpty { "Player" }
            prefs[Keys.SOUND_ENABLED] = soundEnabled
            prefs[Keys.HAPTICS_ENABLED] = hapticsEnabled
            prefs[Keys.FAST_BOTS] = fastBots
            // A null musicEnabled leaves the stored flag unchanged, so calling with null after
            // setMusicEnabled(false) keeps false.
            musicEnabled?.let { prefs[Keys.MUSIC_ENABLED] = it }
        }
    }

    suspend fun setMusicEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.MUSIC_ENABLED] = enabled
        }
    }

    suspend fun saveGuestAuth(
        playerId: String,
        displayName: String,
        token: String
    ) {
        context.dataStore.edit { prefs ->
            prefs[Keys.GUEST_PLAYER_ID] = playerId
            // Unlike updateProfileAndPreferences, this stores the name exactly as given, with no
            // trimming and no "Player" fallback.
            prefs[Keys.DISPLAY_NAME] = displayName
            prefs[Keys.GUEST_TOKEN] = token
        }
    }

    suspend fun markTutorialCompleted() {
        context.dataStore.edit { prefs ->
            prefs[Keys.HAS_COMPLETED_TUTORIAL] = true
        }
    }

    companion object {
        const val DEFAULT_SERVER_URL = "http://203.0.113.10:8080"
    }

    /**
     * These strings are the stored key names, so renaming one leaves values saved under the old
     * name unread.
     */
    private object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val DISPLAY_NAME = stringPreferencesKey("display_name")
        val SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
        val MUSIC_ENABLED = booleanPreferencesKey("music_enabled")
        val HAPTICS_ENABLED = booleanPreferencesKey("haptics_enabled")
        val FAST_BOTS = booleanPreferencesKey("fast_bots")
        val GUEST_TOKEN = stringPreferencesKey("guest_token")
        val GUEST_PLAYER_ID = stringPreferencesKey("guest_player_id")
        val HAS_COMPLETED_TUTORIAL = booleanPreferencesKey("has_completed_tutorial")
    }
}
