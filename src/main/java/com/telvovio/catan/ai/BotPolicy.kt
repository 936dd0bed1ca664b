package com.telvovio.catan.ai

import com.telvovio.catan.model.DomesticTradeOffer
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.RobberDealOffer
import kotlin.random.Random

interface BotPolicy {
    /**
     * The default Random.Default varies between runs; callers that need repeatable draws should
     * pass a seeded Random.
     */
    fun chooseAction(
        state: GameState,
        playerId: String,
        rng: Random = Random.Default,
    ): GameAction

    /** Whether [botId] accepts the robber deal [offer]. */
    fun shouldAcceptRobberDeal(
        state: GameState,
        botId: String,
        offer: RobberDealOffer,
    ): Boolean

    /** When another player proposes a domestic trade to [botId]. */
    fun shouldAcceptTrade(
        state: GameState,
        botId: String,
        offer: DomesticTradeOffer,
    ): Boolean
}
