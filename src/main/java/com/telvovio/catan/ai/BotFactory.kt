package com.telvovio.catan.ai

import com.telvovio.catan.model.BotDifficulty

object BotFactory {
    /**
     * Each call returns a new HeuristicBot built with the given difficulty.
     */
    fun forDifficulty(difficulty: BotDifficulty): BotPolicy {
        // Every difficulty level is served by HeuristicBot
        return HeuristicBot(difficulty)
    }
}
