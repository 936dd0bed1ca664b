/*
 * Pushes the stored music setting to the background music player on first composition and again
 * each time the value changes.
 */
package com.telvovio.catan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.telvovio.catan.persistence.AppSettings

@Composable
internal fun MusicSettingEffect(activity: MainActivity, settings: State<AppSettings>) {
    LaunchedEffect(settings.value.musicEnabled) {
        activity.container.backgroundMusic.setEnabled(settings.value.musicEnabled)
    }
}
