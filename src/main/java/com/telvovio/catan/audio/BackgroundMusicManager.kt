/*
 * Plays one looping background track only while two flags both hold: music is enabled and the app
 * is in the foreground. Each public method updates its flag under the object's lock and then calls
 * syncPlayback, which lazily creates the player, starts it, or pauses it. release discards the
 * player, and a new one is created on the next sync that needs one. Media framework exceptions are
 * caught and swallowed, so a failure leaves the music silent instead of throwing.
 */
package com.telvovio.catan.audio

import android.content.Context
import android.media.MediaPlayer
import com.telvovio.catan.R

/** Loops [R.raw.bgm_island_theme] only while the app is in the foreground and user music is on. */
class BackgroundMusicManager(context: Context) {
    private val appContext = context.applicationContext
    private var mediaPlayer: MediaPlayer? = null
    private var enabled = false
    private var isForeground = false

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        syncPlayback()
    }

    @Synchronized
    fun onAppForeground() {
        isForeground = true
        syncPlayback()
    }

    @Synchronized
    fun onAppBackground() {
        isForeground = false
        syncPlayback()
    }

    @Synchronized
    fun release() {
        isForeground = false
        val player = mediaPlayer
        // The field is cleared before the old player is stopped, so the next syncPlayback goes
        // through ensurePlayer and builds a fresh player.
        mediaPlayer = null
        player?.let { mp ->
            runCatching { if (mp.isPlaying) mp.stop() }
            runCatching { mp.release() }
        }
    }

    private fun ensurePlayer(): MediaPlayer? {
        mediaPlayer?.let { return it }
        return runCatching {
            MediaPlayer.create(appContext, R.raw.bgm_island_theme)?.apply {
                isLooping = true
                setVolume(BGM_VOLUME, BGM_VOLUME)
                // On an error the player is released and forgotten only if it is still the current
                // one, so the next sync recreates it; returning true marks the error as handled.
                setOnErrorListener { mp, _, _ ->
                    runCatching { mp.release() }
                    if (mediaPlayer === mp) mediaPlayer = null
                    true
                }
            }
        }.getOrNull()?.also { mediaPlayer = it }
    }

    private fun syncPlayback() {
        if (enabled && isForeground) {
            val mp = ensurePlayer() ?: return
            runCatching {
                mp.setVolume(BGM_VOLUME, BGM_VOLUME)
                // Skipping start while already playing makes repeated enable or foreground calls
                // harmless.
                if (!mp.isPlaying) mp.start()
            }
        } else {
            // The player is paused rather than released, and no player is created when none exists
            // yet.
            mediaPlayer?.let { mp ->
                runCatching {
                    if (mp.isPlaying) mp.pause()
                }
            }
        }
    }

    private companion object {
        const val BGM_VOLUME = 0.38f
    }
}
