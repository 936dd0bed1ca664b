/*
 * Builds each app service once from the same Context and keeps that one instance for as long as
 * the container lives.
 */
package com.telvovio.catan

import android.content.Context
import com.telvovio.catan.audio.BackgroundMusicManager
import com.telvovio.catan.audio.SoundEffects
import com.telvovio.catan.network.CatanApiClient
import com.telvovio.catan.persistence.GameSaveRepository
import com.telvovio.catan.persistence.SettingsRepository

/** The app's services, built once per process from the application context. */
class AppContainer(context: Context) {
    val settingsRepository = SettingsRepository(context)
    val gameSaveRepository = GameSaveRepository(context)
    val soundEffects = SoundEffects(context)
    val backgroundMusic = BackgroundMusicManager(context)
    /**
     * Takes the settingsRepository instance above, which must already be initialized, so this
     * property has to stay below it.
     */
    val apiClient = CatanApiClient(settingsRepository)
}
