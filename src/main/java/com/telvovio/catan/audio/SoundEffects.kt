/*
 * Loads ten effect clips into one SoundPool and plays them on request, each with a caller-supplied
 * enabled flag and a fixed volume. Loading is asynchronous: the load-complete listener records
 * each successfully loaded sample id, and play drops any id not yet recorded, so early calls are
 * silently ignored. initPool runs at construction and does nothing while a pool exists. release
 * frees the pool and zeroes every id, after which play returns early until initPool runs again.
 * Haptic taps are handled here too and do not depend on the pool.
 */
package com.telvovio.catan.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.view.HapticFeedbackConstants
import android.view.View
import com.telvovio.catan.R
import java.util.concurrent.ConcurrentHashMap

/** Short gameplay one-shots via [SoundPool]; each respects its enabled flag. */
class SoundEffects(context: Context) {
    private val appContext = context.applicationContext
    private var soundPool: SoundPool? = null
    /**
     * Written by the load-complete listener and read by play, which is not synchronized, so a
     * concurrent set lets both use it without the object's lock.
     */
    private val loadedIds = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Each id stays 0 until initPool loads its clip and returns to 0 on release; play treats 0 as
     * nothing to play.
     */
    private var diceRollId = 0
    private var buildRoadId = 0
    private var buildSettlementId = 0
    private var buildCityId = 0
    private var tradeId = 0
    private var cardId = 0
    private var robberId = 0
    private var resourceGainId = 0
    private var uiClickId = 0
    private var victoryId = 0

    init {
        // After release every play call returns early until initPool runs again (MainActivity.onCreate).
        initPool()
    }

    @Synchronized
    fun initPool() {
        if (soundPool != null) return
        // If building the pool or loading a clip throws, soundPool stays null and every play call
        // returns early.
        runCatching {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val pool = SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(attrs)
                .build()
            pool.setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0 && sampleId != 0) loadedIds.add(sampleId)
            }
            diceRollId = pool.load(appContext, R.raw.sfx_dice_roll, 1)
            buildRoadId = pool.load(appContext, R.raw.sfx_build_road, 1)
            buildSettlementId = pool.load(appContext, R.raw.sfx_build_settlement, 1)
            buildCityId = pool.load(appContext, R.raw.sfx_build_city, 1)
            tradeId = pool.load(appContext, R.raw.sfx_trade, 1)
            cardId = pool.load(appContext, R.raw.sfx_card, 1)
            robberId = pool.load(appContext, R.raw.sfx_robber, 1)
            resourceGainId = pool.load(appContext, R.raw.sfx_resource_gain, 1)
            uiClickId = pool.load(appContext, R.raw.sfx_ui_click, 1)
            victoryId = pool.load(appContext, R.raw.sfx_victory, 1)
            // The pool is published only after all ten loads have been queued.
            soundPool = pool
        }
    }

    /**
     * Each wrapper passes a fixed volume, from 0.55 for UI clicks to 0.95 for victory, used for
     * both the left and right channels.
     */
    fun playDice(enabled: Boolean) = play(diceRollId, enabled, 0.85f)

    fun playBuildRoad(enabled: Boolean) = play(buildRoadId, enabled, 0.85f)

    fun playBuildSettlement(enabled: Boolean) = play(buildSettlementId, enabled, 0.9f)

    fun playBuildCity(enabled: Boolean) = play(buildCityId, enabled, 0.9f)

    fun playTrade(enabled: Boolean) = play(tradeId, enabled, 0.85f)

    fun playCard(enabled: Boolean) = play(cardId, enabled, 0.8f)

    fun playRobber(enabled: Boolean) = play(robberId, enabled, 0.9f)

    fun playResourceGain(enabled: Boolean) = play(resourceGainId, enabled, 0.75f)

    fun playUiClick(enabled: Boolean) = play(uiClickId, enabled, 0.55f)

    fun playVictory(enabled: Boolean) = play(victoryId, enabled, 0.95f)

    fun vibrateTap(view: View?, enabled: Boolean) {
        if (!enabled || view == null) return
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    }

    @Synchronized
    fun release() {
        // Clearing the set stops ids from the released pool from counting as loaded for a later
        // pool.
        loadedIds.clear()
        soundPool?.let { pool ->
            soundPool = null
            runCatching { pool.release() }
        }
        diceRollId = 0
        buildRoadId = 0
        buildSettlementId = 0
        buildCityId = 0
        tradeId = 0
        cardId = 0
        robberId = 0
        resourceGainId = 0
        uiClickId = 0
        victoryId = 0
    }

    private fun play(soundId: Int, enabled: Boolean, volume: Float) {
        // Any failed check drops the sound silently: the flag is off, the clip was never loaded,
        // there is no pool, or loading is not finished.
        if (!enabled || soundId == 0) return
        val pool = soundPool ?: return
        if (!loadedIds.contains(soundId)) return
        runCatching {
            // Equal left and right volume, priority 1, loop count 0 (play once), and playback rate
            // 1f (normal speed).
            pool.play(soundId, volume, volume, 1, 0, 1f)
        }
    }
}
