/*
 * Picks one GameAction per call by dispatching on the turn phase, and separately answers yes or no
 * to domestic trade offers and robber deals made by other players. Every decision reads the
 * passed-in GameState through LegalMoves queries and the standard board topology, and the class
 * keeps no state between calls, so the difficulty setting and the supplied Random are what vary
 * its behaviour. Two helpers carry most of the judgement: scoreVertex rates vertices for
 * settlements, cities and roads, while resourceNeedWeight rates resource types for discards,
 * trades, robber deals and card picks. Each random choice draws from the rng argument, so a seeded
 * Random repeats the same decisions for the same states.
 */
package com.telvovio.catan.ai

import com.telvovio.catan.engine.LegalMoves
import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.BotDifficulty
import com.telvovio.catan.model.BuildingType
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.DomesticTradeOffer
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.PlayerState
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.RobberDealOffer
import com.telvovio.catan.model.TradeOfferResponse
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.model.VertexId
import kotlin.random.Random

/**
 * Single configurable bot implementing [BotPolicy].
 *
 * Difficulty is a strategy parameter:
 *  - EASY: acts on rough heuristics, occasionally random. Won't evaluate trades carefully.
 *  - MEDIUM: balanced buy/build/trade heuristics, evaluates domestic trades by value.
 *  - HARD: full heuristic engine — picks the best vertex/edge by scoring, aims the robber
 *    at the leading player, evaluates trades strictly
 *    (rejecting any deal that helps a player closing on victory).
 */
class HeuristicBot(private val difficulty: BotDifficulty) : BotPolicy {

    /**
     * Every adjacency lookup in this class (vertex to hexes, hex to vertices, edge to vertices,
     * vertex to neighbours) goes through this layout with getValue, which throws if the state uses
     * an id this layout lacks.
     */
    private val topology = BoardTopology.STANDARD

    // region Action selection

    override fun chooseAction(state: GameState, playerId: String, rng: Random): GameAction =
        when (state.phase) {
            // Both setup rounds share one chooser; the second round scores differently only
            // because ownedResources then includes what the first settlement touches.
            TurnPhase.SETUP_ROUND_1_SETTLEMENT, TurnPhase.SETUP_ROUND_2_SETTLEMENT ->
                chooseInitialSettlement(state, playerId, rng)
            // The road is chosen to lead away from the settlement just placed; see
            // chooseInitialRoad.
            TurnPhase.SETUP_ROUND_1_ROAD, TurnPhase.SETUP_ROUND_2_ROAD ->
                chooseInitialRoad(state, playerId, rng)
            TurnPhase.PRE_ROLL -> choosePreRoll(state, playerId)
            // Only reached for a player who must discard; the discard size is derived from the
            // hand, not passed in.
            TurnPhase.ROBBER_DISCARD -> chooseDiscard(state, playerId, rng)
            TurnPhase.ROBBER_MOVE -> chooseRobberHex(state, playerId, rng)
            TurnPhase.ROBBER_STEAL -> chooseStealVictim(state, playerId, rng)
            // Free roads from the Road Building card reuse the normal road chooser with ignoreCost
            // set, so edges are offered even when the bot could not pay for them.
            TurnPhase.ROAD_BUILDING_PLACEMENT -> chooseBestRoad(state, playerId, rng, ignoreCost = true)
            TurnPhase.YEAR_OF_PLENTY_SELECT -> chooseYearOfPlenty(state, playerId)
            TurnPhase.MONOPOLY_SELECT -> chooseMonopolyResource(state, playerId)
            TurnPhase.MAIN_TURN -> chooseMainTurnAction(state, playerId, rng)
            // No choice exists once the game is over, but the when is an expression and must
            // return an action for every phase.
            TurnPhase.GAME_OVER -> GameAction.EndTurn
        }

    /**
     * Decides by comparing the summed need weights of the offered cards (gain) against the
     * requested cards (loss). Example: the bot holds 0 ORE and 2 WOOL with cities still available;
     * an offer of 1 ORE for 1 WOOL gives gain 1.35 and loss 1.0/1.5 ≈ 0.67, so MEDIUM accepts and
     * HARD accepts too, since 1.35 ≥ 0.67 × 1.15.
     */
    override fun shouldAcceptTrade(
        state: GameState,
        botId: String,
        offer: DomesticTradeOffer,
    ): Boolean {
        // An unknown bot id declines instead of throwing.
        val bot = state.playerById(botId) ?: return false
        // Bot can't pay if it can't fulfill the request — auto-decline.
        for ((res, amt) in offer.requesting) if (bot.resourceCount(res) < amt) return false

        // We approximate marginal value: surplus weight from resourceNeedWeight.
        var gainValue = 0.0
        // Weights are taken at the current holdings, so two cards of one type both count at the
        // same weight; there is no further drop within the offer itself.
        var lossValue = 0.0
        for ((res, amt) in offer.offering) {
            gainValue += amt * resourceNeedWeight(state, bot, res)
        }
        for ((res, amt) in offer.requesting) {
            lossValue += amt * resourceNeedWeight(state, bot, res)
        }

        // Only the sender's visible points are known here, so hidden victory cards do not raise
        // the sender's score.
        val senderVp = LegalMoves.visibleVp(state, offer.fromPlayerId)
        return when (difficulty) {
            // EASY ignores weights and compares raw card counts: 2 for 2 is accepted, 1 for 2 is
            // declined.
            BotDifficulty.EASY -> {
                // Chill — accept anything that's not obviously a worse trade.
                offer.offering.values.sum() >= offer.requesting.values.sum()
            }
            BotDifficulty.MEDIUM -> {
                // Accept only if gain meaningfully exceeds loss.
                val threshold = if (senderVp >= 8) 1.25 else 1.0001
                gainValue >= lossValue * threshold
            }
            BotDifficulty.HARD -> {
                // Refuse anything that helps the leader to victory.
                if (senderVp >= state.config.victoryPointsTarget - 1) return false
                // Otherwise score-wise: must clear a stricter bar.
                val threshold = if (senderVp >= 8) 1.35 else 1.15
                gainValue >= lossValue * threshold
            }
        }
    }

    /**
     * Accepts paying one card of the requested resource to keep the robber off a hex where the bot
     * produces. Threat is the hex's pip value times 1 per own settlement and 2 per own city; e.g.
     * if resourcePips gives 4 and the bot has one settlement and one city there, threat is 4 + 8 =
     * 12.
     */
    override fun shouldAcceptRobberDeal(
        state: GameState,
        botId: String,
        offer: RobberDealOffer,
    ): Boolean {
        val bot = state.playerById(botId) ?: return false
        val req = offer.requestedResource
        // The bot must hold at least one of the requested card to be able to pay.
        if (bot.resourceCount(req) < 1) return false
        val senderVp = LegalMoves.visibleVp(state, offer.fromPlayerId)
        // Never pays a sender who is one visible point short of the target.
        if (senderVp >= state.config.victoryPointsTarget - 1) return false

        // How much production of ours the robber would block on the threatened hex.
        val tilePips = LegalMoves.resourcePips(state.tiles[offer.threatenedHex]?.numberToken).toDouble()
        var hexThreat = 0.0
        // Only the bot's own buildings add threat; opponents' buildings on the same hex contribute
        // nothing.
        for (vertex in topology.hexToVertices.getValue(offer.threatenedHex)) {
            val building = state.buildings[vertex]
            hexThreat += if (building != null && building.ownerId == botId) {
                (if (building.type == BuildingType.CITY) 2.0 else 1.0) * tilePips
            } else {
                0.0
            }
        }
        // Nothing of ours is on the hex, so there is nothing to protect and no reason to pay.
        if (hexThreat <= 0.0) return false

        // Need weight of the card being paid is compared against the threat below; a card the bot
        // values highly makes MEDIUM and HARD decline.
        val reqNeed = resourceNeedWeight(state, bot, req)
        return when (difficulty) {
            // EASY pays when threat is at least 4 and it either holds two of the requested card or
            // three cards in total.
            BotDifficulty.EASY ->
                hexThreat >= 4.0 && (bot.resourceCount(req) >= 2 || bot.totalResources() >= 3)
            BotDifficulty.MEDIUM ->
                hexThreat >= 4.0 && (bot.resourceCount(req) >= 2 || reqNeed < 0.85 * hexThreat)
            BotDifficulty.HARD -> {
                // HARD adds stricter cutoffs: threat of at least 5, a sender below 8 visible
                // points, and a need weight under 72% of the threat.
                if (hexThreat < 5.0 || senderVp >= 8 || reqNeed >= 0.72 * hexThreat) return false
                // Refuse if paying the card would break a city or settlement we can afford right now.
                val canAffordCityBefore = LegalMoves.legalCityVertices(state, botId).isNotEmpty() &&
                    LegalMoves.canAfford(bot, LegalMoves.CITY_COST)
                val canAffordSettleBefore = LegalMoves.legalSettlementVertices(state, botId).isNotEmpty() &&
                    LegalMoves.canAfford(bot, LegalMoves.SETTLEMENT_COST)
                // Simulates paying the card by overwriting that resource's count with one less,
                // leaving the real player unchanged.
                val afterLoss = bot.copy(resources = bot.resources + (req to (bot.resourceCount(req) - 1)))
                val breaksCity = canAffordCityBefore && !LegalMoves.canAfford(afterLoss, LegalMoves.CITY_COST)
                val breaksSettle = canAffordSettleBefore &&
                    !LegalMoves.canAfford(afterLoss, LegalMoves.SETTLEMENT_COST)
                // Declines only when a build that was affordable and placeable before paying would
                // become unaffordable after paying.
                !breaksCity && !breaksSettle
            }
        }
    }

    // endregion

    // region Setup phase

    private fun chooseInitialSettlement(state: GameState, playerId: String, rng: Random): GameAction {
        // Expects at least one legal vertex; both random and first throw on an empty list.
        val candidates = LegalMoves.legalInitialSettlementVertices(state)
        // EASY places at random about 45% of the time and uses the scored pick otherwise.
        if (difficulty == BotDifficulty.EASY && rng.nextFloat() < 0.45f) {
            return GameAction.PlaceInitialSettlement(candidates.random(rng))
        }
        // Collects every resource produced by hexes touching the player's existing buildings; in
        // the first setup round this is empty, so every resource earns the novelty bonus in
        // scoreVertex.
        val ownedResources = state.buildings.filterValues { it.ownerId == playerId }.keys
            .flatMap { v ->
                topology.vertexToHexes.getValue(v).mapNotNull { hex ->
                    state.tiles[hex]?.terrain?.producedResource
                }
            }
            .toSet()
        // Ties keep the first highest-scoring vertex in candidate order, as maxByOrNull returns
        // the first maximum.
        val best = candidates.maxByOrNull { scoreVertex(state, it, ownedResources) } ?: candidates.first()
        return GameAction.PlaceInitialSettlement(best)
    }

    /**
     * Adds pips per touching hex, 1.2 for each resource not in ownedResources, 0.3 extra for ORE
     * or GRAIN, 1.4 per distinct resource, and 1.2 if a harbor touches the vertex. Example: a
     * 4-pip ORE hex not yet owned and a 3-pip WOOL hex already owned give 5.5 + 3 + 2.8 = 11.3, or
     * 12.5 on a harbor.
     */
    private fun scoreVertex(state: GameState, vertex: VertexId, ownedResources: Set<ResourceType>): Double {
        val hexes = topology.vertexToHexes.getValue(vertex)
        var pipScore = 0.0
        val resources = mutableSetOf<ResourceType>()
        for (h in hexes) {
            // Hexes with no tile in the state are skipped and add nothing.
            val tile = state.tiles[h] ?: continue
            pipScore += LegalMoves.resourcePips(tile.numberToken).toDouble()
            val res = tile.terrain.producedResource
            if (res != null) {
                resources.add(res)
                if (res !in ownedResources) pipScore += 1.2
                if (res == ResourceType.ORE || res == ResourceType.GRAIN) pipScore += 0.3
            }
        }
        // Diversity bonus — getting many resource types matters a lot.
        pipScore += resources.size * 1.4
        // Harbor bonus — a friendly bias toward harbor vertices.
        state.harbors.firstOrNull { it.vertices.first == vertex || it.vertices.second == vertex }
            ?.let { pipScore += 1.2 }
        // The harbor bonus is added at most once, even if more than one harbor lists this vertex.
        return pipScore
    }

    /**
     * Scores each legal edge by the best vertex reachable one step beyond its far end, ignoring
     * what the player already owns.
     */
    private fun chooseInitialRoad(state: GameState, playerId: String, rng: Random): GameAction {
        val candidates = LegalMoves.legalInitialRoadEdges(state)
        if (difficulty == BotDifficulty.EASY) {
            return GameAction.PlaceInitialRoad(candidates.random(rng))
        }
        // Heuristic: prefer edges leading toward the most-pip-rich connected vertex.
        val best = candidates.maxByOrNull { edge ->
            val (a, b) = topology.edgeToVertices.getValue(edge)
            // The endpoint that is not the settlement just placed is treated as the far end; if
            // the pending vertex matches neither endpoint, b is used as the far end.
            val pendingV = state.setupPendingSettlementVertex
            val endpointAtV: VertexId = if (pendingV == a) b else a
            // Only neighbours that still obey the distance rule count; an edge with none scores
            // 0.0.
            topology.vertexToAdjacentVertices.getValue(endpointAtV)
                .filter { LegalMoves.obeysDistanceRule(state, it) }
                .maxOfOrNull { scoreVertex(state, it, emptySet()) } ?: 0.0
        } ?: candidates.first()
        return GameAction.PlaceInitialRoad(best)
    }

    // endregion

    // region Pre-roll: consider playing a dev card

    private fun choosePreRoll(state: GameState, playerId: String): GameAction {
        // An unknown player simply rolls.
        val player = state.playerById(playerId) ?: return GameAction.RollDice
        // EASY never plays a card before rolling, and only one development card may be played per
        // turn.
        if (difficulty == BotDifficulty.EASY || player.playedDevCardThisTurn) {
            return GameAction.RollDice
        }
        // Defensive knight: one of my buildings is on the robber hex and the hex
        // matters (HARD, or a high pip value).
        if (player.devCards.contains(DevCardType.KNIGHT)) {
            val robberHex = state.tiles[state.robberHex]
            val pips = LegalMoves.resourcePips(robberHex?.numberToken)
            // True when any building of ours, settlement or city, sits on a corner of the robber's
            // current hex.
            val adjToRobber = topology.hexToVertices.getValue(state.robberHex).any { v ->
                state.buildings[v]?.ownerId == playerId
            }
            // HARD always clears the robber off its own buildings; MEDIUM does so only if the hex
            // is worth at least 4 pips.
            if (adjToRobber && (difficulty == BotDifficulty.HARD || pips >= 4)) {
                return GameAction.PlayKnight
            }
        }
        return GameAction.RollDice
    }

    // endregion

    // region Discard

    private fun chooseDiscard(state: GameState, playerId: String, rng: Random): GameAction {
        val player = state.playerById(playerId) ?: return GameAction.DiscardResources(emptyMap())
        // Integer division rounds down, so a 9-card hand discards 4.
        val discardCount = player.totalResources() / 2
        // Build a flat list of resources to drop. Drop the most surplus / least needed ones.
        val flatOwned = player.resources.flatMap { (res, n) -> List(n) { res } }
        val pickedList = if (difficulty == BotDifficulty.EASY) {
            flatOwned.shuffled(rng)
        } else {
            // Lowest need weight first, so the least needed cards are dropped; each copy of a type
            // gets the same weight and sortedBy is stable, so ties keep map order.
            flatOwned.sortedBy { resourceNeedWeight(state, player, it) }
        }
        val picked = pickedList.take(discardCount)
        val discard = picked.groupingBy { it }.eachCount()
        return GameAction.DiscardResources(discard)
    }

    // endregion

    // region Robber

    private fun chooseRobberHex(state: GameState, playerId: String, rng: Random): GameAction {
        // If a robber deal is already open, cancel it.
        val active = state.activeRobberDeal
        // When a deal is open this call only cancels it; the hex is chosen on a later call.
        if (active != null) return GameAction.CancelRobberDeal(active.id)

        val legal = LegalMoves.legalRobberHexes(state)
        if (difficulty == BotDifficulty.EASY) {
            // EASY avoids hexes with its own buildings, falling back to any legal hex when all of
            // them touch its own buildings.
            val nonSelf = legal.filter { h ->
                topology.hexToVertices.getValue(h).none { state.buildings[it]?.ownerId == playerId }
            }
            val pickPool = if (nonSelf.isEmpty()) legal.toList() else nonSelf
            return GameAction.MoveRobber(pickPool.random(rng))
        }
        // Highest visible points among opponents, 0 if there are none; ties mean several players
        // count as leaders.
        val leaderVp = state.players.filter { it.id != playerId }
            .maxOfOrNull { LegalMoves.visibleVp(state, it.id) } ?: 0

        // Score is (pips + 0.5) × damage − (pips + 1) × self penalty. Example: 4 pips with a
        // leader's city (2 × 1.5) and another opponent's settlement (1) gives 4.5 × 4 = 18; adding
        // one own settlement subtracts 5 × 10 = 50, so hexes touching our own buildings nearly
        // always lose.
        val bestHex = legal.maxByOrNull { h ->
            val pips = LegalMoves.resourcePips(state.tiles[h]?.numberToken).toDouble()
            var damageScore = 0.0
            var selfPenalty = 0.0
            for (v in topology.hexToVertices.getValue(h)) {
                val b = state.buildings[v] ?: continue
                val weight = if (b.type == BuildingType.CITY) 2.0 else 1.0
                if (b.ownerId == playerId) {
                    selfPenalty += 10.0 * weight
                    continue
                }
                val vp = LegalMoves.visibleVp(state, b.ownerId)
                val priority = if (vp == leaderVp) 1.5 else 1.0
                damageScore += weight * priority
            }
            // Opponent damage scaled by pips, minus a heavy penalty for blocking ourselves.
            (pips + 0.5) * damageScore - (pips + 1.0) * selfPenalty
        } ?: legal.first()

        // Maybe propose a deal instead of moving.
        val player = state.playerById(playerId)
        // EASY has already returned, so only MEDIUM and HARD reach the deal branch.
        if (player != null && state.config.robberDealsEnabled) {
            val pips = LegalMoves.resourcePips(state.tiles[bestHex]?.numberToken)
            // Deals are only offered for hexes worth at least 3 pips.
            if (pips >= 3) {
                val target = LegalMoves.eligibleRobberDealTargets(state, bestHex, playerId)
                    .filter { tid ->
                        val tp = state.playerById(tid) ?: return@filter false
                        // A target must hold at least two cards.
                        if (tp.totalResources() < 2) return@filter false
                        // HARD skips targets close to victory.
                        if (difficulty == BotDifficulty.HARD &&
                            LegalMoves.visibleVp(state, tid) >= state.config.victoryPointsTarget - 1
                        ) return@filter false
                        true
                    }
                    .maxByOrNull { tid ->
                        // Prefer the leader, then the richest hand.
                        (LegalMoves.visibleVp(state, tid) * 10) +
                            (state.playerById(tid)?.totalResources() ?: 0)
                    }
                if (target != null) {
                    // Request something we genuinely need: get closest to a build we can afford.
                    val wanted = pickMostNeededResource(state, player)
                    // HARD proposes 55% of the time and MEDIUM 65%; otherwise the robber is simply
                    // moved to the chosen hex.
                    val proposalProb = if (difficulty == BotDifficulty.HARD) 0.55f else 0.65f
                    if (rng.nextFloat() < proposalProb) {
                        return GameAction.ProposeRobberDeal(target, bestHex, wanted)
                    }
                }
            }
        }
        return GameAction.MoveRobber(bestHex)
    }

    /**
     * Returns the single missing card of the first build target, in buildTargetsForPlayer order,
     * that is exactly one card short; failing that, the resource with the highest need weight.
     */
    private fun pickMostNeededResource(state: GameState, player: PlayerState): ResourceType {
        val targets = buildTargetsForPlayer(state, player.id)
        for (cost in targets) {
            val deficit = cost.filter { (res, needed) -> player.resourceCount(res) < needed }
            // Example: a cost needing 2 of X and 1 of Y, with 2 X and 0 Y held, is one card short,
            // so Y is returned.
            if (deficit.entries.sumOf { (res, needed) -> needed - player.resourceCount(res) } == 1) {
                val (res, _) = deficit.entries.first()
                return res
            }
        }
        return ResourceType.entries.maxByOrNull { resourceNeedWeight(state, player, it) }
            ?: ResourceType.ORE
    }

    /**
     * Order matters: callers stop at the first target that is one card short, so a city outranks a
     * settlement, then a dev card, then a road.
     */
    private fun buildTargetsForPlayer(state: GameState, playerId: String): List<Map<ResourceType, Int>> {
        val targets = mutableListOf<Map<ResourceType, Int>>()
        if (LegalMoves.legalCityVertices(state, playerId).isNotEmpty()) {
            targets.add(LegalMoves.CITY_COST)
        }
        if (LegalMoves.legalSettlementVertices(state, playerId).isNotEmpty()) {
            targets.add(LegalMoves.SETTLEMENT_COST)
        }
        if (state.devCardDeck.isNotEmpty()) targets.add(LegalMoves.DEV_CARD_COST)
        // Passing true lets roads count as a target even when the bot cannot pay for one yet.
        if (LegalMoves.legalRoadEdges(state, playerId, true).isNotEmpty()) {
            targets.add(LegalMoves.ROAD_COST)
        }
        return targets
    }

    private fun chooseStealVictim(state: GameState, playerId: String, rng: Random): GameAction {
        // Expects at least one eligible victim; both random and first throw otherwise.
        val eligible = LegalMoves.eligibleRobberVictims(state, state.robberHex, playerId)
        if (difficulty == BotDifficulty.EASY) return GameAction.StealResource(eligible.random(rng))
        // Pick the leader, then the richest hand.
        val pick = eligible.maxByOrNull { victimId ->
            (LegalMoves.visibleVp(state, victimId) * 10) +
                (state.playerById(victimId)?.totalResources() ?: 0)
        } ?: eligible.first()
        return GameAction.StealResource(pick)
    }

    // endregion

    // region Special dev cards

    private fun chooseYearOfPlenty(state: GameState, playerId: String): GameAction {
        // Assumes the player exists; !! throws otherwise.
        val player = state.playerById(playerId)!!
        // Pick the two most-needed resources available in the bank.
        val available = ResourceType.entries.filter { (state.bankResources[it] ?: 0) > 0 }
        val ranked = available.sortedByDescending { resourceNeedWeight(state, player, it) }
        val r1 = ranked.first()
        // The second pick repeats the top resource when the bank has two or more of it, else takes
        // the next ranked type. Example: ORE ranked first with 1 in the bank yields ORE plus the
        // next ranked type; with 3 in the bank, ORE twice.
        val r2 = ranked.firstOrNull { it != r1 || (state.bankResources[it] ?: 0) >= 2 } ?: r1
        return GameAction.PickYearOfPlentyResources(r1, r2)
    }

    private fun chooseMonopolyResource(state: GameState, playerId: String): GameAction {
        val player = state.playerById(playerId)!!
        // Chooses by the bot's own need weights, not by how many cards opponents hold.
        val best = ResourceType.entries.maxByOrNull { resourceNeedWeight(state, player, it) }
            ?: ResourceType.ORE
        return GameAction.PickMonopolyResource(best)
    }

    // endregion

    // region Main turn

    private fun chooseMainTurnAction(state: GameState, playerId: String, rng: Random): GameAction {
        // An unknown player ends the turn.
        val player = state.playerById(playerId) ?: return GameAction.EndTurn

        // If there's an open offer I'm waiting on, wrap it up if anyone accepted, else cancel.
        val offer = state.activeTradeOffer
        // Our own open offer is settled before anything else: each call either finalizes it with
        // an accepter or cancels it.
        if (offer != null && offer.fromPlayerId == playerId) {
            val acceptingIds = offer.responses.filterValues { it == TradeOfferResponse.ACCEPTED }.keys
            if (acceptingIds.isEmpty()) return GameAction.CancelDomesticTrade(offer.id)
            // Best partner: the lowest-VP accepter, then the one holding the fewest cards.
            val partnerId = if (difficulty == BotDifficulty.EASY) {
                acceptingIds.first()
            } else {
                // Visible points dominate: 3 points and 9 cards (309) is preferred over 4 points
                // and 0 cards (400).
                acceptingIds.minByOrNull { acc ->
                    (LegalMoves.visibleVp(state, acc) * 100) +
                        (state.playerById(acc)?.totalResources() ?: 0)
                }!!
            }
            return GameAction.FinalizeDomesticTrade(offer.id, partnerId)
        }

        // Prioritize big-ticket buys.
        val legalCities = LegalMoves.legalCityVertices(state, playerId)
        // A city is tried before a settlement, so resources shared by both costs go to the city
        // first.
        if (legalCities.isNotEmpty() && LegalMoves.canAfford(player, LegalMoves.CITY_COST)) {
            // legalCities is non-empty here, so maxByOrNull returns a value.
            val pick = legalCities.maxByOrNull { scoreVertex(state, it, emptySet()) }!!
            return GameAction.UpgradeToCity(pick)
        }
        val legalSettle = LegalMoves.legalSettlementVertices(state, playerId)
        if (legalSettle.isNotEmpty() && LegalMoves.canAfford(player, LegalMoves.SETTLEMENT_COST)) {
            val pick = legalSettle.maxByOrNull { scoreVertex(state, it, emptySet()) }!!
            return GameAction.BuildSettlement(pick)
        }

        // Try a dev card if helpful.
        if (!player.playedDevCardThisTurn && difficulty != BotDifficulty.EASY) {
            // Road Building when we still have loose roads.
            if (player.devCards.contains(DevCardType.ROAD_BUILDING) && player.remainingRoads > 0 &&
                LegalMoves.legalRoadEdges(state, playerId, true).isNotEmpty()) {
                return GameAction.PlayRoadBuilding
            }
            // Year of Plenty to cover the most-needed shortage.
            if (player.devCards.contains(DevCardType.YEAR_OF_PLENTY) &&
                state.bankResources.values.sum() >= 2) {
                return GameAction.PlayYearOfPlenty
            }
            // Monopoly when any opponent holds 3+ resources in total.
            if (player.devCards.contains(DevCardType.MONOPOLY)) {
                // Played when any opponent holds three or more cards, whichever types they are.
                val anyOpponentRich = state.players.any { it.id != playerId && it.totalResources() >= 3 }
                if (anyOpponentRich) return GameAction.PlayMonopoly
            }
        }

        // Buy a dev card if no other major need and we can.
        if (state.devCardDeck.isNotEmpty() &&
            LegalMoves.canAfford(player, LegalMoves.DEV_CARD_COST) &&
            (difficulty == BotDifficulty.HARD || rng.nextFloat() < 0.7f)) {
            return GameAction.BuyDevCard
        }

        // Build a road if there's a spot and we can afford it.
        val legalRoads = LegalMoves.legalRoadEdges(state, playerId)
        if (legalRoads.isNotEmpty() && LegalMoves.canAfford(player, LegalMoves.ROAD_COST)) {
            // Cap road building unless we have nothing else to do.
            val haveSomethingElse = legalSettle.isNotEmpty() && player.remainingRoads < 10
            // Even then it is skipped just under 6 visible points and on a coin flip, so roads are
            // still built about half the time.
            val shouldNotBuildRoadYet = haveSomethingElse &&
                LegalMoves.visibleVp(state, playerId) < 6 &&
                rng.nextFloat() >= 0.5f
            if (!shouldNotBuildRoadYet) {
                return chooseBestRoad(state, playerId, rng, ignoreCost = false)
            }
        }

        // Harbor trade at up to 2:1 when it completes a build.
        findSmartMaritimeTrade(state, player, maxRate = 2)?.let { return it }

        // Domestic trade — only if no trade has been proposed yet this turn.
        if (state.tradeProposalsThisTurn == 0) {
            findCalculatedDomesticTrade(state, player, rng)?.let { return it }
        }

        // Maritime trade at up to 4:1 as a last resort to drain excess.
        findSmartMaritimeTrade(state, player, maxRate = 4)?.let { return it }

        // Reached when no step above returned an action.
        return GameAction.EndTurn
    }

    private fun chooseBestRoad(
        state: GameState, playerId: String, rng: Random, ignoreCost: Boolean
    ): GameAction {
        // Expects at least one legal edge; random and first throw otherwise.
        val candidates = LegalMoves.legalRoadEdges(state, playerId, ignoreCost)
        if (difficulty == BotDifficulty.EASY) return GameAction.BuildRoad(candidates.random(rng))
        // An edge is worth its better endpoint, counting only endpoints where a settlement could
        // still go.
        val best = candidates.maxByOrNull { edge ->
            val (a, b) = topology.edgeToVertices.getValue(edge)
            val sA = if (LegalMoves.obeysDistanceRule(state, a)) scoreVertex(state, a, emptySet()) else 0.0
            val sB = if (LegalMoves.obeysDistanceRule(state, b)) scoreVertex(state, b, emptySet()) else 0.0
            maxOf(sA, sB)
        } ?: candidates.first()
        return GameAction.BuildRoad(best)
    }

    // endregion

    // region Trading helpers

    private fun findCalculatedDomesticTrade(state: GameState, player: PlayerState, rng: Random): GameAction.ProposeDomesticTrade? {
        // Assumes 15 roads per player to count roads already placed.
        val maxRoads = 15
        val roadsPlacedCount = maxRoads - player.remainingRoads
        // Example: 11 roads remaining means 4 placed, which meets the threshold of 3.
        val hasLongestRoadPotential = roadsPlacedCount >= 3

        val legalRoads = LegalMoves.legalRoadEdges(state, player.id, true)
        val legalSettlements = LegalMoves.legalSettlementVertices(state, player.id)

        // Pairs each reachable build cost with the victory points it adds: 1 for city or
        // settlement, 0 for dev card or road.
        val targetData = mutableListOf<Pair<Map<ResourceType, Int>, Int>>()
        if (LegalMoves.legalCityVertices(state, player.id).isNotEmpty()) {
            targetData.add(LegalMoves.CITY_COST to 1)
        }
        if (legalSettlements.isNotEmpty()) {
            targetData.add(LegalMoves.SETTLEMENT_COST to 1)
        }
        if (state.devCardDeck.isNotEmpty()) {
            targetData.add(LegalMoves.DEV_CARD_COST to 0)
        }

        // Roads count only when there is no settlement spot or Longest Road is in reach.
        if (legalRoads.isNotEmpty() && (legalSettlements.isEmpty() || hasLongestRoadPotential)) {
            targetData.add(LegalMoves.ROAD_COST to 0)
        }

        val myCurrentVp = LegalMoves.visibleVp(state, player.id)
        val targetVictoryVp = state.config.victoryPointsTarget

        for ((cost, potentialVpGain) in targetData) {
            val deficit = cost.filter { (res, needed) -> player.resourceCount(res) < needed }
            val totalMissing = deficit.entries.sumOf { (res, needed) -> needed - player.resourceCount(res) }

            // Only targets missing exactly one card are traded for; larger gaps are skipped.
            if (totalMissing != 1) continue

            val (neededResource, _) = deficit.entries.first()

            val holders = state.players
                .filter { it.id != player.id && it.resourceCount(neededResource) >= 1 }
            // Example: at 9 points with a target of 10, a settlement or city here wins the game.
            val completesMyWin = (myCurrentVp + potentialVpGain) >= targetVictoryVp
            val targetPartners = when (difficulty) {
                BotDifficulty.HARD -> {
                    // Skip players about to win unless this trade wins the game for us.
                    if (completesMyWin) {
                        holders
                    } else {
                        // HARD leaves out holders one point or less from victory unless this trade
                        // wins for us.
                        holders.filter { LegalMoves.visibleVp(state, it.id) < targetVictoryVp - 1 }
                    }
                }
                BotDifficulty.MEDIUM -> {
                    // Prefer non-leaders; fall back to anyone only if this trade wins the game.
                    holders.filter { LegalMoves.visibleVp(state, it.id) < targetVictoryVp - 1 }
                        .ifEmpty { if (completesMyWin) holders else emptyList() }
                }
                BotDifficulty.EASY -> holders
            }

            if (targetPartners.isNotEmpty()) {
                // Each other type with at least one card beyond this cost becomes an option scored
                // 0.35 if some partner lacks it, minus our own need weight. Example: 3 WOOL spare,
                // weight 1.0/1.75 ≈ 0.57, with a partner lacking wool, scores about −0.22.
                val surplusOptions = ResourceType.entries.mapNotNull { res ->
                    if (res == neededResource) return@mapNotNull null
                    val surplus = player.resourceCount(res) - (cost[res] ?: 0)
                    if (surplus < 1) return@mapNotNull null
                    val bestMaritimeRate = LegalMoves.bestMaritimeRate(state, player.id, res)
                    val selfNeedWeight = resourceNeedWeight(state, player, res)
                    val partnerInterestScore = if (targetPartners.any { it.resourceCount(res) == 0 }) 0.35 else 0.0
                    val score = partnerInterestScore - selfNeedWeight
                    SurplusOption(res, surplus, bestMaritimeRate, selfNeedWeight, score)
                }.sortedByDescending { it.score }

                // With no spare card this target is dropped and the next one is tried.
                val bestSurplus = surplusOptions.firstOrNull() ?: continue

                val neededWeight = resourceNeedWeight(state, player, neededResource)
                // Compares cost maps by value, so the sweetener applies only to city and
                // settlement costs.
                val isAlmostBuild = (cost == LegalMoves.CITY_COST || cost == LegalMoves.SETTLEMENT_COST)

                var giveBundle = mapOf(bestSurplus.res to 1)
                val sweetenerThreshold = 1.45

                // EASY never sweetens; MEDIUM sweetens only with more than 7 cards; HARD also
                // sweetens when the missing card weighs over 1.45 times our best spare.
                val shouldAddSweetener = difficulty != BotDifficulty.EASY && isAlmostBuild && (
                    player.totalResources() > 7 ||
                        (difficulty == BotDifficulty.HARD && neededWeight > bestSurplus.selfNeedWeight * sweetenerThreshold)
                )

                if (shouldAddSweetener) {
                    val secondSurplus = surplusOptions.getOrNull(1)
                    // Adds a second spare type when the hand is large or the needed card outweighs
                    // both spares together.
                    if (secondSurplus != null &&
                        (player.totalResources() > 7 || neededWeight > (bestSurplus.selfNeedWeight + secondSurplus.selfNeedWeight))
                    ) {
                        giveBundle = mapOf(bestSurplus.res to 1, secondSurplus.res to 1)
                    } else if (bestSurplus.surplus >= 2 && bestSurplus.bestMaritimeRate > 2) {
                        val canAffordTwoForOne = player.totalResources() > 7 || neededWeight > (bestSurplus.selfNeedWeight * 2.0)
                        if (canAffordTwoForOne) {
                            giveBundle = mapOf(bestSurplus.res to 2)
                        }
                    }
                }

                // The chance of proposing at all: EASY 45%, MEDIUM 85%, HARD always.
                val aggressionThreshold = when (difficulty) {
                    BotDifficulty.EASY -> 0.45f
                    BotDifficulty.MEDIUM -> 0.85f
                    BotDifficulty.HARD -> 1.0f
                }
                // A failed roll returns null at once instead of trying later targets.
                if (aggressionThreshold < 1.0f && rng.nextFloat() >= aggressionThreshold) {
                    return null
                }

                return GameAction.ProposeDomesticTrade(
                    giveBundle,
                    mapOf(neededResource to 1),
                )
            }
        }
        return null
    }

    /**
     * First looks for a trade that finishes a build missing one card; then, only on the 4:1 pass
     * with more than 7 cards, trades away the most-held type for the most needed one.
     */
    private fun findSmartMaritimeTrade(state: GameState, player: PlayerState, maxRate: Int = 4): GameAction.MaritimeTrade? {
        val targets = buildTargetsForPlayer(state, player.id)
        for (cost in targets) {
            val deficit = cost.filter { (res, amt) -> player.resourceCount(res) < amt }
            if (deficit.entries.sumOf { (res, amt) -> amt - player.resourceCount(res) } == 1) {
                val needed = deficit.keys.first()
                if ((state.bankResources[needed] ?: 0) > 0) {
                    // The first type in enum order whose spare count beyond this cost covers its
                    // rate is given. Example: needing 1 BRICK while holding 5 ORE that the cost
                    // does not use, at rate 4, gives 4 ORE.
                    val toGive = ResourceType.entries.firstOrNull { res ->
                        if (res == needed) return@firstOrNull false
                        val rate = LegalMoves.bestMaritimeRate(state, player.id, res)
                        if (rate > maxRate) return@firstOrNull false
                        player.resourceCount(res) - (cost[res] ?: 0) >= rate
                    }
                    if (toGive != null) {
                        val rate = LegalMoves.bestMaritimeRate(state, player.id, toGive)
                        return GameAction.MaritimeTrade(toGive, rate, needed)
                    }
                }
            }
        }
        // The surplus dump needs the 4:1 pass and a hand of more than 7 cards.
        if (maxRate < 4 || player.totalResources() <= 7) return null
        // Types are tried from most held to least, taking the first whose count covers its rate.
        val surplusResource = ResourceType.entries.sortedByDescending { player.resourceCount(it) }.firstOrNull { res ->
            val rate = LegalMoves.bestMaritimeRate(state, player.id, res)
            if (rate > maxRate) return@firstOrNull false
            player.resourceCount(res) >= rate
        } ?: return null
        // Asks for the most needed type the bank still holds, never the type being given.
        val want = ResourceType.entries.filter { it != surplusResource && (state.bankResources[it] ?: 0) > 0 }
            .maxByOrNull { resourceNeedWeight(state, player, it) } ?: return null
        val rate = LegalMoves.bestMaritimeRate(state, player.id, surplusResource)
        return GameAction.MaritimeTrade(surplusResource, rate, want)
    }

    /**
     * Base weight divided by 1 + 0.25 per card held. Example: GRAIN with cities left and 2 held
     * gives 1.35 / 1.5 = 0.9. LUMBER and BRICK weigh 1.25 when no settlement spot is legal and
     * 1.15 otherwise.
     */
    private fun resourceNeedWeight(state: GameState, player: PlayerState, res: ResourceType): Double {
        val held = player.resourceCount(res).toDouble()
        val base = when (res) {
            ResourceType.LUMBER, ResourceType.BRICK -> {
                if (LegalMoves.legalSettlementVertices(state, player.id).isEmpty()) 1.25 else 1.15
            }
            ResourceType.WOOL -> 1.0
            ResourceType.GRAIN, ResourceType.ORE -> {
                if (player.remainingCities > 0) 1.35 else 1.0
            }
        }
        // Diminishing marginal value for each card already held.
        return base / (1.0 + 0.25 * held)
    }

    // endregion

    private data class SurplusOption(
        val res: ResourceType,
        val surplus: Int,
        val bestMaritimeRate: Int,
        val selfNeedWeight: Double,
        val score: Double,
    )
}
