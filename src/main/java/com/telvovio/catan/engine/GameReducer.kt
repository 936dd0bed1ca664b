/*
 * Applies one player action to an immutable GameState and returns either a Success with the next
 * state and its events, or an Invalid carrying an ErrorCode. reduce refuses every action once the
 * game is over. It routes discards, trade replies and robber-deal replies before the turn check,
 * and passes every other action to the handler for its kind. Each handler checks phase and
 * preconditions first. It then rebuilds the player list and bank maps through adjust and
 * adjustResource and raises version by exactly one. Building, dev-card and end-turn handlers then
 * run the longest-road and victory checks, which may switch the phase to GAME_OVER.
 */
package com.telvovio.catan.engine

import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.Building
import com.telvovio.catan.model.BuildingType
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.DomesticTradeOffer
import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.PlayerState
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.RobberDealOffer
import com.telvovio.catan.model.TradeOfferResponse
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.model.VertexId
import kotlin.random.Random

/**
 * Stateless rule engine: every method is a pure function of its arguments, so the caller owns the
 * returned state and must feed it back into the next reduce call. Dice and steals draw only from
 * the Random passed in, so a seeded generator replays the same game.
 */
object GameReducer {
    /**
     * Shared board geometry, used for vertex, edge and hex membership checks and for the
     * hex↔vertex adjacency lookups in production and robber handling.
     */
    private val topology = BoardTopology.STANDARD

    /**
     * Entry point for every action. actorPlayerId is the player sending the action, which is not
     * necessarily the active player. rng defaults to the global generator, but tests can pass a
     * seeded one to fix the dice and steal results.
     */
    fun reduce(
        state: GameState,
        actorPlayerId: String,
        action: GameAction,
        rng: Random = Random.Default
    ): ReduceResult {
        // Once a winner is set, nothing further is accepted, including discards and trade or deal
        // replies, so GAME_OVER is terminal.
        if (state.phase == TurnPhase.GAME_OVER) {
            return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        }

        // These three actions are sent by players who may not hold the turn: any player owing a
        // discard, any player answering a domestic offer, and the target of a robber deal. They
        // must be routed before the turn check below, or those players would always get
        // NOT_YOUR_TURN.
        if (action is GameAction.DiscardResources) return handleDiscard(state, actorPlayerId, action.resources)
        if (action is GameAction.RespondToTrade) return handleRespondToTrade(state, actorPlayerId, action)
        if (action is GameAction.RespondToRobberDeal) return handleRespondToRobberDeal(state, actorPlayerId, action)

        // Every remaining action belongs to the active player only, so handlers below can rely on
        // playerId equal to state.activePlayer.id.
        if (state.activePlayer.id != actorPlayerId) {
            return ReduceResult.Invalid(ErrorCode.NOT_YOUR_TURN)
        }

        return reduceActivePlayerAction(state, actorPlayerId, action, rng)
    }

    /**
     * Dispatches on the action kind. Because the when is an expression with no else branch, it
     * must name every GameAction kind. The three trailing error branches exist only to satisfy
     * that and are unreachable because reduce returns for those kinds first.
     */
    private fun reduceActivePlayerAction(
        state: GameState,
        playerId: String,
        action: GameAction,
        rng: Random
    ): ReduceResult = when (action) {
        is GameAction.PlaceInitialSettlement -> handlePlaceInitialSettlement(state, playerId, action.vertex)
        is GameAction.PlaceInitialRoad -> handlePlaceInitialRoad(state, playerId, action.edge)
        GameAction.RollDice -> handleRollDice(state, playerId, rng)
        is GameAction.MoveRobber -> handleMoveRobber(state, playerId, action.hex)
        is GameAction.ProposeRobberDeal -> handleProposeRobberDeal(state, playerId, action)
        is GameAction.CancelRobberDeal -> handleCancelRobberDeal(state, playerId, action.offerId)
        is GameAction.StealResource -> handleStealResource(state, playerId, action.victimPlayerId, rng)
        is GameAction.BuildRoad -> handleBuildRoad(state, playerId, action.edge)
        is GameAction.BuildSettlement -> handleBuildSettlement(state, playerId, action.vertex)
        is GameAction.UpgradeToCity -> handleUpgradeToCity(state, playerId, action.vertex)
        GameAction.BuyDevCard -> handleBuyDevCard(state, playerId)
        GameAction.PlayKnight -> handlePlayKnight(state, playerId)
        GameAction.PlayRoadBuilding -> handlePlayRoadBuilding(state, playerId)
        GameAction.PlayYearOfPlenty -> handlePlayYearOfPlenty(state, playerId)
        is GameAction.PickYearOfPlentyResources ->
            handlePickYearOfPlenty(state, playerId, action.first, action.second)
        GameAction.PlayMonopoly -> handlePlayMonopoly(state, playerId)
        is GameAction.PickMonopolyResource -> handlePickMonopoly(state, playerId, action.resource)
        is GameAction.MaritimeTrade -> handleMaritimeTrade(state, playerId, action)
        is GameAction.ProposeDomesticTrade -> handleProposeDomesticTrade(state, playerId, action)
        is GameAction.FinalizeDomesticTrade -> handleFinalizeDomesticTrade(state, playerId, action)
        is GameAction.CancelDomesticTrade -> handleCancelDomesticTrade(state, playerId, action.offerId)
        GameAction.EndTurn -> handleEndTurn(state, playerId)
        is GameAction.DiscardResources -> error("Handled earlier")
        is GameAction.RespondToTrade -> error("Handled earlier")
        is GameAction.RespondToRobberDeal -> error("Handled earlier")
    }

    // ---------- Initial placement ----------

    private fun handlePlaceInitialSettlement(
        state: GameState, playerId: String, vertex: VertexId
    ): ReduceResult {
        // Only the two setup settlement phases accept this action, and they alternate strictly
        // with the setup road phases.
        if (state.phase != TurnPhase.SETUP_ROUND_1_SETTLEMENT
            && state.phase != TurnPhase.SETUP_ROUND_2_SETTLEMENT) {
            return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        }
        // The vertex must exist on the standard board. Unlike handleBuildSettlement, no road
        // connection is required here, only the distance rule.
        if (vertex !in topology.vertices) return ReduceResult.Invalid(ErrorCode.INVALID_VERTEX)
        if (!LegalMoves.obeysDistanceRule(state, vertex)) {
            return ReduceResult.Invalid(ErrorCode.DISTANCE_RULE_VIOLATION)
        }

        // Events start with the settlement itself. A ResourcesProduced event is appended only in
        // round 2 and only if something was actually paid.
        val events = mutableListOf<GameEvent>(GameEvent.SettlementBuilt(playerId, vertex, isSetup = true))
        var bank = state.bankResources
        // Each setup settlement consumes one piece from the player's supply, in both rounds.
        val updatedPlayers = state.players.map { p ->
            if (p.id == playerId) p.copy(remainingSettlements = p.remainingSettlements - 1) else p
        }.toMutableList()

        // Round 2 settlement: player gets resources from adjacent non-desert hexes
        if (state.phase == TurnPhase.SETUP_ROUND_2_SETTLEMENT) {
            // Counts what the player receives per resource. A vertex touching two hexes of the
            // same terrain yields 2 of that resource, one per hex.
            val gained = mutableMapOf<ResourceType, Int>()
            // The player is pulled out and updated in a local so that several resource adds chain
            // on one copy before being written back at index playerIdx.
            val playerIdx = updatedPlayers.indexOfFirst { it.id == playerId }
            var player = updatedPlayers[playerIdx]
            // Walks every hex touching the vertex. A terrain with no producedResource, such as the
            // desert, is skipped by the continue.
            for (hex in topology.vertexToHexes.getValue(vertex)) {
                val res = state.tiles.getValue(hex).terrain.producedResource ?: continue
                // Each hex pays one card only if the bank still holds that resource, so a depleted
                // bank silently skips that hex rather than failing the placement.
                if ((bank[res] ?: 0) > 0) {
                    bank = adjust(bank, res, -1)
                    player = adjustResource(player, res, 1)
                    gained[res] = (gained[res] ?: 0) + 1
                }
            }
            updatedPlayers[playerIdx] = player
            if (gained.isNotEmpty()) {
                events += GameEvent.ResourcesProduced(mapOf(playerId to gained))
            }
        }

        // Each setup settlement is followed by the road of the same round
        val nextPhase = if (state.phase == TurnPhase.SETUP_ROUND_1_SETTLEMENT)
            // Each round's settlement phase always hands over to the road phase of the same round,
            // for the same active player.
            TurnPhase.SETUP_ROUND_1_ROAD else TurnPhase.SETUP_ROUND_2_ROAD

        // setupPendingSettlementVertex is set here and cleared again once the matching setup road is placed.
        val nextState = state.copy(
            buildings = state.buildings + (vertex to Building(playerId, BuildingType.SETTLEMENT)),
            players = updatedPlayers,
            bankResources = bank,
            phase = nextPhase,
            setupPendingSettlementVertex = vertex,
            version = state.version + 1
        )
        return ReduceResult.Success(nextState, events)
    }

    /**
     * Places the free road that must follow each setup settlement. Completing it advances the
     * serpentine seating order and eventually starts normal play.
     */
    private fun handlePlaceInitialRoad(
        state: GameState, playerId: String, edge: EdgeId
    ): ReduceResult {
        if (state.phase != TurnPhase.SETUP_ROUND_1_ROAD
            && state.phase != TurnPhase.SETUP_ROUND_2_ROAD) {
            return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        }
        // The edge must exist on the board and be one of the edges LegalMoves offers for the
        // pending setup settlement, otherwise NOT_CONNECTED_TO_ROAD.
        if (edge !in topology.edges) return ReduceResult.Invalid(ErrorCode.INVALID_EDGE)
        if (edge !in LegalMoves.legalInitialRoadEdges(state)) {
            return ReduceResult.Invalid(ErrorCode.NOT_CONNECTED_TO_ROAD)
        }

        val updatedPlayers = state.players.map { p ->
            if (p.id == playerId) p.copy(remainingRoads = p.remainingRoads - 1) else p
        }

        // Worked example with 4 players: round 1 goes through indexes 0,1,2,3. After index 3's
        // road, index 3 stays active for round 2, which then runs 3,2,1,0. After index 0's second
        // road the phase becomes PRE_ROLL with index 0 active.
        val playerCount = state.players.size
        val (nextPlayerIdx, nextPhase) = when (state.phase) {
            TurnPhase.SETUP_ROUND_1_ROAD -> {
                // Any player but the last hands the first-round settlement to the next seat.
                if (state.activePlayerIndex < playerCount - 1) {
                    (state.activePlayerIndex + 1) to TurnPhase.SETUP_ROUND_1_SETTLEMENT
                } else {
                    // Serpentine pivot: last player gets second settlement first
                    (playerCount - 1) to TurnPhase.SETUP_ROUND_2_SETTLEMENT
                }
            }
            TurnPhase.SETUP_ROUND_2_ROAD -> {
                // In round 2 the order runs backward until index 0 finishes.
                if (state.activePlayerIndex > 0) {
                    (state.activePlayerIndex - 1) to TurnPhase.SETUP_ROUND_2_SETTLEMENT
                } else {
                    // First player's second road is done: game begins at PRE_ROLL
                    0 to TurnPhase.PRE_ROLL
                }
            }
            else -> error("Unreachable")
        }

        // Clearing setupPendingSettlementVertex here pairs with setting it in
        // handlePlaceInitialSettlement. The road is recorded against the player in the roads map.
        val nextState = state.copy(
            roads = state.roads + (edge to playerId),
            players = updatedPlayers,
            phase = nextPhase,
            activePlayerIndex = nextPlayerIdx,
            setupPendingSettlementVertex = null,
            version = state.version + 1
        )
        // Setup roads are reported with the free flag set, which is the same positional argument
        // handleBuildRoad fills with isFree.
        return ReduceResult.Success(nextState, listOf(GameEvent.RoadBuilt(playerId, edge, true)))
    }

    // ---------- Dice & robber ----------

    private fun handleRollDice(state: GameState, playerId: String, rng: Random): ReduceResult {
        // Rolling is allowed only once per turn, from PRE_ROLL. Every outcome leaves that phase.
        if (state.phase != TurnPhase.PRE_ROLL) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)

        // nextInt's upper bound is exclusive, so each die is 1..6 and the sum ranges 2..12.
        val die1 = rng.nextInt(1, 7)
        val die2 = rng.nextInt(1, 7)
        val sum = die1 + die2
        val events = mutableListOf<GameEvent>(GameEvent.DiceRolled(playerId, die1, die2))

        // A seven produces nothing and starts the robber sequence instead.
        if (sum == 7) {
            // Players holding more than seven cards owe a discard. For example, 8 cards owe 4 and
            // 9 owe 4, since handleDiscard halves with integer division.
            val mustDiscard = state.players.filter { it.totalResources() > 7 }.map { it.id }.toSet()
            // If nobody owes a discard, the robber move comes next directly.
            val nextPhase = if (mustDiscard.isNotEmpty()) TurnPhase.ROBBER_DISCARD else TurnPhase.ROBBER_MOVE
            // robberReturnPhase MAIN_TURN makes the robber sequence end in the main phase. All
            // robber-deal bookkeeping is reset so this robber round starts with no shields and no
            // targets asked.
            return ReduceResult.Success(
                state.copy(
                    phase = nextPhase,
                    lastDiceRoll = die1 to die2,
                    pendingDiscardPlayerIds = mustDiscard,
                    robberReturnPhase = TurnPhase.MAIN_TURN,
                    activeRobberDeal = null,
                    robberShieldedPlayerIds = emptySet(),
                    robberDealOfferedTargetIds = emptySet(),
                    version = state.version + 1
                ),
                events
            )
        }

        // Compute all demand first, then adjudicate bank shortages
        val demandByPlayer = mutableMapOf<String, MutableMap<ResourceType, Int>>()
        // Demand is totalled per resource across all players before anything is paid, so the
        // shortage rule below can compare the whole demand to the bank.
        val totalDemandByResource = mutableMapOf<ResourceType, Int>()
        for (tile in state.tiles.values) {
            // A tile produces only when its token matches the roll, the robber is not on it, and
            // its terrain yields a resource.
            if (tile.numberToken != sum) continue
            if (tile.coord == state.robberHex) continue
            val res = tile.terrain.producedResource ?: continue
            for (vertex in topology.hexToVertices.getValue(tile.coord)) {
                val building = state.buildings[vertex] ?: continue
                // A city collects two cards from each producing hex, a settlement one.
                val amount = if (building.type == BuildingType.CITY) 2 else 1
                val pMap = demandByPlayer.getOrPut(building.ownerId) { mutableMapOf() }
                pMap[res] = (pMap[res] ?: 0) + amount
                totalDemandByResource[res] = (totalDemandByResource[res] ?: 0) + amount
            }
        }

        var bank = state.bankResources
        val grantedResources = mutableSetOf<ResourceType>()

        // Shortage rule per resource: if the bank covers total demand, everyone is paid in full.
        // If not, a sole claimant still gets whatever the bank holds. With two or more claimants
        // nobody gets that resource and BankShortage is emitted. Example: bank has 3 ore. One
        // player wanting 4 gets 3, but two players wanting 2 each get none.
        for (res in ResourceType.entries) {
            val totalDemand = totalDemandByResource[res] ?: 0
            if (totalDemand == 0) continue

            val available = bank[res] ?: 0
            if (available >= totalDemand) {
                grantedResources += res
            } else {
                // Counts players with positive demand for this resource. That count decides
                // between paying the sole claimant and refusing everyone.
                val demandingPlayers = demandByPlayer.values.count { (it[res] ?: 0) > 0 }
                // available > 0 keeps a sole claimant from being "granted" a resource the bank has
                // none of. Without it, no event would be raised for an empty bank.
                if (demandingPlayers == 1 && available > 0) {
                    grantedResources += res
                } else {
                    events += GameEvent.BankShortage(res)
                }
            }
        }

        // Records what each player actually received, which can be less than demand in the
        // sole-claimant case, so the event matches the real transfer.
        val actualPayouts = mutableMapOf<String, Map<ResourceType, Int>>()
        val updatedPlayers = mutableListOf<PlayerState>()
        for (player in state.players) {
            val rawDemand = demandByPlayer[player.id] ?: emptyMap()
            var nextPlayer = player
            val playerPayout = mutableMapOf<ResourceType, Int>()
            for ((res, amt) in rawDemand) {
                if (res in grantedResources) {
                    // Reads the running bank rather than the original. minOf only clips in the
                    // sole-claimant case, because fully covered resources never run short
                    // mid-loop.
                    val available = bank[res] ?: 0
                    val give = minOf(amt, available)
                    if (give > 0) {
                        bank = adjust(bank, res, -give)
                        nextPlayer = adjustResource(nextPlayer, res, give)
                        playerPayout[res] = give
                    }
                }
            }
            if (playerPayout.isNotEmpty()) {
                actualPayouts[player.id] = playerPayout
            }
            // Every player is added, paid or not, so updatedPlayers keeps the same order and
            // indexes as state.players.
            updatedPlayers.add(nextPlayer)
        }

        if (actualPayouts.isNotEmpty()) {
            events += GameEvent.ResourcesProduced(actualPayouts)
        }

        // Any non-seven roll goes straight to MAIN_TURN. lastDiceRoll keeps both dice for display.
        return ReduceResult.Success(
            state.copy(
                players = updatedPlayers,
                bankResources = bank,
                phase = TurnPhase.MAIN_TURN,
                lastDiceRoll = die1 to die2,
                version = state.version + 1
            ),
            events
        )
    }

    /**
     * Reached for any player, active or not, while ROBBER_DISCARD lasts. Each pending player
     * discards exactly once, in any order.
     */
    private fun handleDiscard(
        state: GameState, actorPlayerId: String, resourcesToDiscard: Map<ResourceType, Int>
    ): ReduceResult {
        if (state.phase != TurnPhase.ROBBER_DISCARD) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        // A player not in the pending set, including one who already discarded, is refused.
        if (actorPlayerId !in state.pendingDiscardPlayerIds) return ReduceResult.Invalid(ErrorCode.NOT_YOUR_TURN)

        val player = state.playerById(actorPlayerId) ?: return ReduceResult.Invalid(ErrorCode.UNAUTHORIZED)
        // Half of the player's current hand, rounded down. For example, 11 cards require 5.
        val required = player.totalResources() / 2
        // Negative entries are refused before the sum check. Otherwise a map such as +5 brick, −1
        // ore would sum to 4 and pass.
        if (resourcesToDiscard.values.any { it < 0 }) {
            return ReduceResult.Invalid(ErrorCode.MUST_DISCARD_EXACT_RESOURCES)
        }
        if (resourcesToDiscard.values.sum() != required) {
            return ReduceResult.Invalid(ErrorCode.INVALID_DISCARD_COUNT)
        }
        // Each listed amount must be held. Entries of zero pass trivially and are skipped below.
        for ((res, amt) in resourcesToDiscard) {
            if (player.resourceCount(res) < amt) return ReduceResult.Invalid(ErrorCode.MUST_DISCARD_EXACT_RESOURCES)
        }

        var bank = state.bankResources
        // Discarded cards go back to the bank, one resource at a time, and only for the acting
        // player.
        val updatedPlayers = state.players.map { p ->
            var next = p
            if (p.id == actorPlayerId) {
                for ((res, amt) in resourcesToDiscard) {
                    if (amt > 0) {
                        next = adjustResource(next, res, -amt)
                        bank = adjust(bank, res, amt)
                    }
                }
            }
            next
        }

        // The robber move starts only after the last pending player has discarded.
        val remainingPending = state.pendingDiscardPlayerIds - actorPlayerId
        val nextPhase = if (remainingPending.isEmpty()) TurnPhase.ROBBER_MOVE else TurnPhase.ROBBER_DISCARD

        // The event reports the required count, which equals the sum discarded since the sum check
        // enforced it.
        return ReduceResult.Success(
            state.copy(
                players = updatedPlayers,
                bankResources = bank,
                phase = nextPhase,
                pendingDiscardPlayerIds = remainingPending,
                activeRobberDeal = null,
                robberShieldedPlayerIds = emptySet(),
                robberDealOfferedTargetIds = emptySet(),
                version = state.version + 1
            ),
            listOf(GameEvent.PlayerDiscarded(actorPlayerId, required))
        )
    }

    /**
     * Moves the robber, then either asks for a victim choice or returns to the phase that started
     * the robber sequence.
     */
    private fun handleMoveRobber(state: GameState, playerId: String, hex: HexCoord): ReduceResult {
        if (state.phase != TurnPhase.ROBBER_MOVE) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        // While a robber deal awaits the target's answer, the robber cannot be moved, so the deal
        // must be answered or cancelled first.
        if (state.activeRobberDeal != null) {
            return ReduceResult.Invalid(ErrorCode.ROBBER_DEAL_ALREADY_ACTIVE)
        }
        // The robber must land on a land hex and must actually move.
        if (hex !in topology.landHexSet || hex == state.robberHex) {
            return ReduceResult.Invalid(ErrorCode.INVALID_HEX)
        }
        // When LegalMoves refuses the hex, the error names the cause. If any other player with a
        // building there is shielded by an accepted deal, the error is ROBBER_DEAL_SHIELDED.
        // Otherwise it is FRIENDLY_ROBBER_BLOCKED.
        if (hex !in LegalMoves.legalRobberHexes(state)) {
            val owners = topology.hexToVertices.getValue(hex).mapNotNull { state.buildings[it]?.ownerId }
            val touchesShielded = owners.any { it != playerId && it in state.robberShieldedPlayerIds }
            return ReduceResult.Invalid(
                if (touchesShielded) ErrorCode.ROBBER_DEAL_SHIELDED else ErrorCode.FRIENDLY_ROBBER_BLOCKED
            )
        }

        // Victims are computed against a state with the robber already on the new hex, since
        // eligibility depends on robberHex.
        val tempState = state.copy(robberHex = hex)
        val victims = LegalMoves.eligibleRobberVictims(tempState, hex, playerId)
        // With no victim to steal from, the robber sequence ends here and play resumes in
        // robberReturnPhase: MAIN_TURN after a seven, or the phase a knight was played in.
        val nextPhase = if (victims.isNotEmpty()) TurnPhase.ROBBER_STEAL else state.robberReturnPhase

        // Placing the robber ends the deal window, so shields and the asked-target set are cleared
        // for the next robber round.
        return ReduceResult.Success(
            tempState.copy(
                phase = nextPhase,
                activeRobberDeal = null,
                robberShieldedPlayerIds = emptySet(),
                robberDealOfferedTargetIds = emptySet(),
                version = state.version + 1
            ),
            listOf(GameEvent.RobberMoved(playerId, hex))
        )
    }

    /**
     * During ROBBER_MOVE the active player may ask one target for a single card of
     * requestedResource, naming the hex they threaten. Only one deal can be open at a time.
     */
    private fun handleProposeRobberDeal(
        state: GameState,
        playerId: String,
        action: GameAction.ProposeRobberDeal
    ): ReduceResult {
        // Deals exist only when the game config enables them. This check runs before the phase
        // check, so a disabled config always reports ROBBER_DEAL_DISABLED.
        if (!state.config.robberDealsEnabled) {
            return ReduceResult.Invalid(ErrorCode.ROBBER_DEAL_DISABLED)
        }
        if (state.phase != TurnPhase.ROBBER_MOVE) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        if (state.activeRobberDeal != null) {
            return ReduceResult.Invalid(ErrorCode.ROBBER_DEAL_ALREADY_ACTIVE)
        }
        if (action.targetPlayerId == playerId) {
            return ReduceResult.Invalid(ErrorCode.CANNOT_TRADE_WITH_SELF)
        }
        // A target who already paid this robber round is shielded and cannot be asked again.
        if (action.targetPlayerId in state.robberShieldedPlayerIds) {
            return ReduceResult.Invalid(ErrorCode.ROBBER_DEAL_SHIELDED)
        }
        // Each target can be asked at most once per robber round, whether they accepted or
        // declined. The set is cleared when the robber moves, a knight is played, or a seven or
        // discard occurs.
        if (action.targetPlayerId in state.robberDealOfferedTargetIds) {
            return ReduceResult.Invalid(ErrorCode.ROBBER_DEAL_TARGET_ALREADY_ASKED)
        }
        // The threatened hex must be one the robber could legally move to, and the target must be
        // someone LegalMoves considers a deal target for that hex.
        if (action.threatenedHex !in LegalMoves.legalRobberHexes(state)) {
            return ReduceResult.Invalid(ErrorCode.INVALID_HEX)
        }
        if (action.targetPlayerId !in LegalMoves.eligibleRobberDealTargets(state, action.threatenedHex, playerId)) {
            return ReduceResult.Invalid(ErrorCode.INVALID_STEAL_TARGET)
        }

        // The id is taken from the version the returned state will carry. For example, from
        // version 41 the id is "rdeal_42". Since every success raises version, ids differ between
        // proposals.
        val offer = RobberDealOffer(
            id = "rdeal_${state.version + 1}",
            fromPlayerId = playerId,
            targetPlayerId = action.targetPlayerId,
            threatenedHex = action.threatenedHex,
            requestedResource = action.requestedResource
        )

        // The phase stays ROBBER_MOVE. Recording the target here, before any answer, is what
        // blocks asking them twice.
        return ReduceResult.Success(
            state.copy(
                activeRobberDeal = offer,
                robberDealOfferedTargetIds = state.robberDealOfferedTargetIds + action.targetPlayerId,
                version = state.version + 1
            ),
            listOf(
                GameEvent.RobberDealProposed(
                    playerId,
                    action.targetPlayerId,
                    action.threatenedHex,
                    action.requestedResource
                )
            )
        )
    }

    /**
     * Answered by the deal's target, who is not the active player. reduce routes it here before
     * its turn check.
     */
    private fun handleRespondToRobberDeal(
        state: GameState,
        actorPlayerId: String,
        action: GameAction.RespondToRobberDeal
    ): ReduceResult {
        if (state.phase != TurnPhase.ROBBER_MOVE) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        val offer = state.activeRobberDeal ?: return ReduceResult.Invalid(ErrorCode.ROBBER_DEAL_NOT_FOUND)
        if (offer.id != action.offerId) return ReduceResult.Invalid(ErrorCode.ROBBER_DEAL_NOT_FOUND)
        // Only the named target can answer. Anyone else gets NOT_YOUR_TURN.
        if (actorPlayerId != offer.targetPlayerId) return ReduceResult.Invalid(ErrorCode.NOT_YOUR_TURN)

        if (action.accept) {
            // Accepting requires holding at least one of the requested resource at answer time,
            // not at proposal time.
            val target = state.playerById(actorPlayerId) ?: return ReduceResult.Invalid(ErrorCode.SEAT_NOT_FOUND)
            if (target.resourceCount(offer.requestedResource) < 1) {
                return ReduceResult.Invalid(ErrorCode.NOT_ENOUGH_RESOURCES)
            }

            // Exactly one card moves from target to proposer. The bank is not involved.
            val updatedPlayers = state.players.map { p ->
                when (p.id) {
                    offer.targetPlayerId -> adjustResource(p, offer.requestedResource, -1)
                    offer.fromPlayerId -> adjustResource(p, offer.requestedResource, 1)
                    else -> p
                }
            }

            // Acceptance shields the target for the rest of this robber round. handleMoveRobber
            // and handleProposeRobberDeal consult that set. The phase stays ROBBER_MOVE, so the
            // robber must still be moved.
            return ReduceResult.Success(
                state.copy(
                    players = updatedPlayers,
                    activeRobberDeal = null,
                    robberShieldedPlayerIds = state.robberShieldedPlayerIds + offer.targetPlayerId,
                    version = state.version + 1
                ),
                listOf(
                    GameEvent.RobberDealAccepted(
                        offer.fromPlayerId,
                        offer.targetPlayerId,
                        offer.requestedResource
                    )
                )
            )
        }

        // A decline only closes the offer. The target stays in robberDealOfferedTargetIds, so the
        // proposer may ask a different player but not this one.
        return ReduceResult.Success(
            state.copy(
                activeRobberDeal = null,
                version = state.version + 1
            ),
            listOf(GameEvent.RobberDealDeclined(offer.fromPlayerId, offer.targetPlayerId))
        )
    }

    /**
     * Lets the proposer withdraw an open deal. Any mismatch of id or proposer reports
     * ROBBER_DEAL_NOT_FOUND.
     */
    private fun handleCancelRobberDeal(
        state: GameState,
        playerId: String,
        offerId: String
    ): ReduceResult {
        if (state.phase != TurnPhase.ROBBER_MOVE) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        val offer = state.activeRobberDeal ?: return ReduceResult.Invalid(ErrorCode.ROBBER_DEAL_NOT_FOUND)
        if (offer.id != offerId || offer.fromPlayerId != playerId) {
            return ReduceResult.Invalid(ErrorCode.ROBBER_DEAL_NOT_FOUND)
        }

        // Cancelling emits the same RobberDealDeclined event as a refusal and, like a refusal,
        // leaves the target marked as asked.
        return ReduceResult.Success(
            state.copy(
                activeRobberDeal = null,
                version = state.version + 1
            ),
            listOf(GameEvent.RobberDealDeclined(offer.fromPlayerId, offer.targetPlayerId))
        )
    }

    /**
     * Takes one random card from a chosen eligible victim after the robber has moved, then ends
     * the robber sequence.
     */
    private fun handleStealResource(
        state: GameState, playerId: String, victimId: String, rng: Random
    ): ReduceResult {
        if (state.phase != TurnPhase.ROBBER_STEAL) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        // Eligibility is recomputed from the current robber hex, so only players LegalMoves lists
        // for that hex can be chosen.
        val eligible = LegalMoves.eligibleRobberVictims(state, state.robberHex, playerId)
        if (victimId !in eligible) return ReduceResult.Invalid(ErrorCode.INVALID_STEAL_TARGET)

        val victim = state.playerById(victimId)!!
        // Expands the hand into one list entry per card, so each card has equal chance. For
        // example, {BRICK: 2, ORE: 1} becomes [BRICK, BRICK, ORE], and brick is drawn with
        // probability 2/3.
        val pool = victim.resources.flatMap { (res, count) -> List(count) { res } }
        val stolen = pool[rng.nextInt(pool.size)]

        // The stolen card moves from victim to active player. The bank is not involved.
        val updatedPlayers = state.players.map { p ->
            when (p.id) {
                victimId -> adjustResource(p, stolen, -1)
                playerId -> adjustResource(p, stolen, 1)
                else -> p
            }
        }

        // Play resumes in robberReturnPhase, the same phase handleMoveRobber uses when there is no
        // victim.
        return ReduceResult.Success(
            state.copy(
                players = updatedPlayers,
                phase = state.robberReturnPhase,
                version = state.version + 1
            ),
            listOf(GameEvent.ResourceStolen(playerId, victimId, hadCard = true))
        )
    }

    // ---------- Building ----------

    private fun handleBuildRoad(state: GameState, playerId: String, edge: EdgeId): ReduceResult {
        // The same handler serves paid roads in MAIN_TURN and free roads from the Road Building
        // card in ROAD_BUILDING_PLACEMENT.
        val isFree = state.phase == TurnPhase.ROAD_BUILDING_PLACEMENT
        if (state.phase != TurnPhase.MAIN_TURN && !isFree) {
            return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        }
        if (edge !in topology.edges) return ReduceResult.Invalid(ErrorCode.INVALID_EDGE)

        // activePlayer is the actor here, since reduce already rejected anyone else.
        val player = state.activePlayer
        // Running out of road pieces blocks both paid and free roads.
        if (player.remainingRoads <= 0) return ReduceResult.Invalid(ErrorCode.NO_PIECES_REMAINING)
        if (!isFree && !LegalMoves.canAfford(player, LegalMoves.ROAD_COST)) {
            return ReduceResult.Invalid(ErrorCode.NOT_ENOUGH_RESOURCES)
        }

        // Legality is always queried with ignoreResources = true. Affordability for paid roads is checked
        // separately above.
        val legalEdges = LegalMoves.legalRoadEdges(state, playerId, ignoreResources = true)
        // An already occupied edge reports INVALID_EDGE. Any other illegal edge is reported as
        // unconnected.
        if (edge !in legalEdges) {
            return ReduceResult.Invalid(
                if (edge in state.roads) ErrorCode.INVALID_EDGE else ErrorCode.NOT_CONNECTED_TO_ROAD
            )
        }

        // Paid roads return ROAD_COST to the bank. Free roads only consume a piece.
        var bank = state.bankResources
        val updatedPlayers = state.players.map { p ->
            var next = p
            if (p.id == playerId) {
                next = p.copy(remainingRoads = p.remainingRoads - 1)
                if (!isFree) {
                    for ((res, amt) in LegalMoves.ROAD_COST) {
                        next = adjustResource(next, res, -amt)
                        bank = adjust(bank, res, amt)
                    }
                }
            }
            next
        }

        // version is not raised here. It is set once on the final copy below, so the whole action
        // counts as one step.
        val placedState = state.copy(
            roads = state.roads + (edge to playerId),
            players = updatedPlayers,
            bankResources = bank
        )

        val events = mutableListOf<GameEvent>(GameEvent.RoadBuilt(playerId, edge, isFree))
        // Recomputes the longest-road holder with the new road and checks for victory. That may
        // set GAME_OVER and append events.
        val afterRoad = applyLongestRoadAndVictoryCheck(placedState, events)

        // Counts down free roads. For example, roadBuildingRemaining 2 becomes 1 after the first
        // free road. Paid roads leave nothing pending.
        val remainingFree = if (isFree) state.roadBuildingRemaining - 1 else 0
        // The card's placement phase continues only while free roads remain and a legal edge still
        // exists. Otherwise play returns to MAIN_TURN and the counter is zeroed, so a blocked
        // second road is forfeited. A win overrides both.
        val nextPhase = when {
            afterRoad.phase == TurnPhase.GAME_OVER -> TurnPhase.GAME_OVER
            isFree && remainingFree > 0 &&
                LegalMoves.legalRoadEdges(afterRoad, playerId, ignoreResources = true).isNotEmpty() ->
                TurnPhase.ROAD_BUILDING_PLACEMENT
            else -> TurnPhase.MAIN_TURN
        }

        return ReduceResult.Success(
            afterRoad.copy(
                phase = nextPhase,
                roadBuildingRemaining = if (nextPhase == TurnPhase.ROAD_BUILDING_PLACEMENT) remainingFree else 0,
                version = state.version + 1
            ),
            events
        )
    }

    /**
     * Builds a paid settlement during the main phase. It must obey the distance rule and appear in
     * LegalMoves' settlement vertices.
     */
    private fun handleBuildSettlement(state: GameState, playerId: String, vertex: VertexId): ReduceResult {
        if (state.phase != TurnPhase.MAIN_TURN) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        if (vertex !in topology.vertices) return ReduceResult.Invalid(ErrorCode.INVALID_VERTEX)

        val player = state.activePlayer
        // Pieces and cost are checked before placement rules, so a player with nothing left or too
        // few cards sees that error first.
        if (player.remainingSettlements <= 0) return ReduceResult.Invalid(ErrorCode.NO_PIECES_REMAINING)
        if (!LegalMoves.canAfford(player, LegalMoves.SETTLEMENT_COST)) {
            return ReduceResult.Invalid(ErrorCode.NOT_ENOUGH_RESOURCES)
        }
        // The distance rule is checked separately before the full legality list, so a too-close
        // vertex reports DISTANCE_RULE_VIOLATION rather than the generic unconnected error.
        if (!LegalMoves.obeysDistanceRule(state, vertex)) {
            return ReduceResult.Invalid(ErrorCode.DISTANCE_RULE_VIOLATION)
        }
        if (vertex !in LegalMoves.legalSettlementVertices(state, playerId)) {
            return ReduceResult.Invalid(ErrorCode.NOT_CONNECTED_TO_ROAD)
        }

        var bank = state.bankResources
        // Consumes one settlement piece and moves SETTLEMENT_COST from the player to the bank.
        val updatedPlayers = state.players.map { p ->
            var next = p
            if (p.id == playerId) {
                next = p.copy(remainingSettlements = p.remainingSettlements - 1)
                for ((res, amt) in LegalMoves.SETTLEMENT_COST) {
                    next = adjustResource(next, res, -amt)
                    bank = adjust(bank, res, amt)
                }
            }
            next
        }

        val events = mutableListOf<GameEvent>(GameEvent.SettlementBuilt(playerId, vertex, isSetup = false))
        val builtState = state.copy(
            buildings = state.buildings + (vertex to Building(playerId, BuildingType.SETTLEMENT)),
            players = updatedPlayers,
            bankResources = bank,
            version = state.version + 1
        )
        // A new settlement may change the longest road result, so the same recomputation and
        // victory check as road building runs here.
        val finalState = applyLongestRoadAndVictoryCheck(builtState, events)
        return ReduceResult.Success(finalState, events)
    }

    /**
     * Replaces one of the player's own settlements with a city during the main phase.
     */
    private fun handleUpgradeToCity(state: GameState, playerId: String, vertex: VertexId): ReduceResult {
        if (state.phase != TurnPhase.MAIN_TURN) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        val existing = state.buildings[vertex]
        // The vertex must hold a settlement owned by the actor. A city, an empty vertex or another
        // player's building reports INVALID_VERTEX.
        if (existing == null || existing.ownerId != playerId || existing.type != BuildingType.SETTLEMENT) {
            return ReduceResult.Invalid(ErrorCode.INVALID_VERTEX)
        }

        val player = state.activePlayer
        if (player.remainingCities <= 0) return ReduceResult.Invalid(ErrorCode.NO_PIECES_REMAINING)
        if (!LegalMoves.canAfford(player, LegalMoves.CITY_COST)) {
            return ReduceResult.Invalid(ErrorCode.NOT_ENOUGH_RESOURCES)
        }

        var bank = state.bankResources
        val updatedPlayers = state.players.map { p ->
            var next = p
            if (p.id == playerId) {
                // The replaced settlement piece goes back to the player's supply while a city
                // piece is used.
                next = p.copy(
                    remainingSettlements = p.remainingSettlements + 1,
                    remainingCities = p.remainingCities - 1
                )
                for ((res, amt) in LegalMoves.CITY_COST) {
                    next = adjustResource(next, res, -amt)
                    bank = adjust(bank, res, amt)
                }
            }
            next
        }

        val events = mutableListOf<GameEvent>(GameEvent.CityBuilt(playerId, vertex))
        val builtState = state.copy(
            buildings = state.buildings + (vertex to Building(playerId, BuildingType.CITY)),
            players = updatedPlayers,
            bankResources = bank,
            version = state.version + 1
        )
        // Only the victory check runs here. Unlike settlement and road building, longest road is
        // not recomputed.
        return ReduceResult.Success(checkActivePlayerVictory(builtState, events), events)
    }

    // ---------- Development cards ----------

    private fun handleBuyDevCard(state: GameState, playerId: String): ReduceResult {
        // Cards can be bought only in the main phase, from a non-empty deck, with DEV_CARD_COST in
        // hand.
        if (state.phase != TurnPhase.MAIN_TURN) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        if (state.devCardDeck.isEmpty()) return ReduceResult.Invalid(ErrorCode.DEV_DECK_EMPTY)
        val player = state.activePlayer
        if (!LegalMoves.canAfford(player, LegalMoves.DEV_CARD_COST)) {
            return ReduceResult.Invalid(ErrorCode.NOT_ENOUGH_RESOURCES)
        }

        // The top card is taken with no randomness. Any shuffle must already be reflected in
        // devCardDeck's order.
        val drawn = state.devCardDeck.first()
        var bank = state.bankResources
        val updatedPlayers = state.players.map { p ->
            var next = p
            if (p.id == playerId) {
                // The card lands in newlyBoughtDevCards. validatePlayableNonVpDevCard will not
                // play it until handleEndTurn moves it to devCards.
                next = p.copy(newlyBoughtDevCards = p.newlyBoughtDevCards + drawn)
                for ((res, amt) in LegalMoves.DEV_CARD_COST) {
                    next = adjustResource(next, res, -amt)
                    bank = adjust(bank, res, amt)
                }
            }
            next
        }

        val events = mutableListOf<GameEvent>(GameEvent.DevCardBought(playerId))
        val nextState = state.copy(
            players = updatedPlayers,
            bankResources = bank,
            devCardDeck = state.devCardDeck.drop(1),
            version = state.version + 1
        )
        // Victory is rechecked after every purchase, using whatever LegalMoves.totalVp counts for
        // the active player.
        return ReduceResult.Success(checkActivePlayerVictory(nextState, events), events)
    }

    /**
     * Returns null when the active player may play cardType now, else the first failing reason.
     * Checks run in order: phase, one card per turn, owned playable copy, copy bought this turn,
     * no copy.
     */
    private fun validatePlayableNonVpDevCard(
        state: GameState, cardType: DevCardType, allowedPhases: Set<TurnPhase>
    ): ErrorCode? {
        if (state.phase !in allowedPhases) return ErrorCode.WRONG_PHASE
        val player = state.activePlayer
        if (player.playedDevCardThisTurn) return ErrorCode.DEV_CARD_LIMIT_REACHED
        // A playable copy in devCards wins even if another copy of the same type was bought this
        // turn. DEV_CARD_BOUGHT_THIS_TURN appears only when the new copy is the only one.
        if (cardType in player.devCards) return null
        if (cardType in player.newlyBoughtDevCards) return ErrorCode.DEV_CARD_BOUGHT_THIS_TURN
        return ErrorCode.NO_DEV_CARD_AVAILABLE
    }

    /**
     * Removes exactly one copy of cardType from the player's playable cards and marks the turn's
     * card as used. Knights also raise playedKnights. The require fails if no copy exists, so
     * callers validate first.
     */
    private fun consumeDevCard(state: GameState, playerId: String, cardType: DevCardType): List<PlayerState> {
        return state.players.map { p ->
            if (p.id == playerId) {
                val mutable = p.devCards.toMutableList()
                val idx = mutable.indexOf(cardType)
                require(idx >= 0)
                mutable.removeAt(idx)
                val wasKnight = cardType == DevCardType.KNIGHT
                p.copy(
                    devCards = mutable,
                    playedKnights = if (wasKnight) p.playedKnights + 1 else p.playedKnights,
                    playedDevCardThisTurn = true
                )
            } else {
                p
            }
        }
    }

    /**
     * A knight may be played before or after rolling and always starts a robber move.
     */
    private fun handlePlayKnight(state: GameState, playerId: String): ReduceResult {
        val error = validatePlayableNonVpDevCard(state, DevCardType.KNIGHT, setOf(TurnPhase.PRE_ROLL, TurnPhase.MAIN_TURN))
        if (error != null) return ReduceResult.Invalid(error)

        val updatedPlayers = consumeDevCard(state, playerId, DevCardType.KNIGHT)
        val events = mutableListOf<GameEvent>(GameEvent.DevCardPlayed(playerId, DevCardType.KNIGHT))

        val player = updatedPlayers.first { it.id == playerId }
        val knightCount = player.playedKnights
        var newArmyOwner = state.largestArmyOwnerId
        var newArmySize = state.largestArmySize
        // Largest army needs at least 3 knights and strictly more than the current record, so a
        // tie leaves the holder in place. For example, the holder at 3 keeps it when another
        // player reaches 3 and loses it when they reach 4.
        if (knightCount >= 3 && knightCount > state.largestArmySize) {
            newArmyOwner = playerId
            newArmySize = knightCount
            // The event fires only on an owner change. A holder extending their own army updates
            // largestArmySize silently.
            if (state.largestArmyOwnerId != newArmyOwner) {
                events += GameEvent.LargestArmyUpdated(newArmyOwner, newArmySize)
            }
        }

        // robberReturnPhase keeps the phase the knight was played in. A knight played before
        // rolling therefore returns to PRE_ROLL after the robber, and the player still has to
        // roll.
        val updatedState = state.copy(
            players = updatedPlayers,
            phase = TurnPhase.ROBBER_MOVE,
            robberReturnPhase = state.phase,
            activeRobberDeal = null,
            robberShieldedPlayerIds = emptySet(),
            robberDealOfferedTargetIds = emptySet(),
            largestArmyOwnerId = newArmyOwner,
            largestArmySize = newArmySize,
            version = state.version + 1
        )

        // The army change can complete a win, so victory is checked before returning.
        val checked = checkActivePlayerVictory(updatedState, events)
        return ReduceResult.Success(checked, events)
    }

    /**
     * Road Building grants up to two free roads placed through handleBuildRoad in
     * ROAD_BUILDING_PLACEMENT.
     */
    private fun handlePlayRoadBuilding(state: GameState, playerId: String): ReduceResult {
        val error = validatePlayableNonVpDevCard(state, DevCardType.ROAD_BUILDING, setOf(TurnPhase.MAIN_TURN))
        if (error != null) return ReduceResult.Invalid(error)

        val player = state.activePlayer
        val legalCount = LegalMoves.legalRoadEdges(state, playerId, ignoreResources = true).size
        // The card is refused and kept if the player has no road pieces or no legal edge. Both
        // cases report NO_PIECES_REMAINING.
        if (player.remainingRoads <= 0 || legalCount == 0) {
            return ReduceResult.Invalid(ErrorCode.NO_PIECES_REMAINING)
        }

        val updatedPlayers = consumeDevCard(state, playerId, DevCardType.ROAD_BUILDING)
        // The grant is capped by pieces left. For example, a player with one road piece gets one
        // free road.
        val freeRoads = minOf(2, player.remainingRoads)

        return ReduceResult.Success(
            state.copy(
                players = updatedPlayers,
                phase = TurnPhase.ROAD_BUILDING_PLACEMENT,
                roadBuildingRemaining = freeRoads,
                version = state.version + 1
            ),
            listOf(GameEvent.DevCardPlayed(playerId, DevCardType.ROAD_BUILDING))
        )
    }

    /**
     * Year of Plenty is a two-step action: this consumes the card and enters
     * YEAR_OF_PLENTY_SELECT, and handlePickYearOfPlenty then names the two resources.
     */
    private fun handlePlayYearOfPlenty(state: GameState, playerId: String): ReduceResult {
        val error = validatePlayableNonVpDevCard(state, DevCardType.YEAR_OF_PLENTY, setOf(TurnPhase.MAIN_TURN))
        if (error != null) return ReduceResult.Invalid(error)
        // A bank with fewer than two cards in all is refused here, since every pick takes two.
        // Each individual pick is checked in handlePickYearOfPlenty.
        if (state.bankResources.values.sum() < 2) {
            return ReduceResult.Invalid(ErrorCode.BANK_EMPTY)
        }

        val updatedPlayers = consumeDevCard(state, playerId, DevCardType.YEAR_OF_PLENTY)
        return ReduceResult.Success(
            state.copy(
                players = updatedPlayers,
                phase = TurnPhase.YEAR_OF_PLENTY_SELECT,
                version = state.version + 1
            ),
            listOf(GameEvent.DevCardPlayed(playerId, DevCardType.YEAR_OF_PLENTY))
        )
    }

    /**
     * The phase check implies the card was just played by the active player. A failed pick returns
     * Invalid and leaves the phase unchanged, so the player can pick again.
     */
    private fun handlePickYearOfPlenty(
        state: GameState, playerId: String, first: ResourceType, second: ResourceType
    ): ReduceResult {
        if (state.phase != TurnPhase.YEAR_OF_PLENTY_SELECT) {
            return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        }
        var bank = state.bankResources
        // The first card is removed from the local bank before checking the second, so picking the
        // same resource twice needs two of it. For example, a bank with one wool refuses
        // wool+wool.
        if ((bank[first] ?: 0) <= 0) return ReduceResult.Invalid(ErrorCode.BANK_EMPTY)
        bank = adjust(bank, first, -1)
        if ((bank[second] ?: 0) <= 0) return ReduceResult.Invalid(ErrorCode.BANK_EMPTY)
        bank = adjust(bank, second, -1)

        // Both chosen cards go to the active player in one step, and the phase returns to
        // MAIN_TURN.
        val updatedPlayers = state.players.map { p ->
            if (p.id == playerId) adjustResource(adjustResource(p, first, 1), second, 1) else p
        }

        return ReduceResult.Success(
            state.copy(
                players = updatedPlayers,
                bankResources = bank,
                phase = TurnPhase.MAIN_TURN,
                version = state.version + 1
            ),
            listOf(GameEvent.YearOfPlentyClaimed(playerId, first, second))
        )
    }

    /**
     * Monopoly is also two-step: this consumes the card, and handlePickMonopoly names the
     * resource.
     */
    private fun handlePlayMonopoly(state: GameState, playerId: String): ReduceResult {
        val error = validatePlayableNonVpDevCard(state, DevCardType.MONOPOLY, setOf(TurnPhase.MAIN_TURN))
        if (error != null) return ReduceResult.Invalid(error)

        val updatedPlayers = consumeDevCard(state, playerId, DevCardType.MONOPOLY)
        return ReduceResult.Success(
            state.copy(
                players = updatedPlayers,
                phase = TurnPhase.MONOPOLY_SELECT,
                version = state.version + 1
            ),
            listOf(GameEvent.DevCardPlayed(playerId, DevCardType.MONOPOLY))
        )
    }

    /**
     * Takes every card of the named resource from all other players and gives the total to the
     * active player.
     */
    private fun handlePickMonopoly(
        state: GameState, playerId: String, resource: ResourceType
    ): ReduceResult {
        if (state.phase != TurnPhase.MONOPOLY_SELECT) {
            return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        }

        var totalStolen = 0
        // The first pass strips each other player's cards and sums them into totalStolen. List.map
        // runs eagerly, so the total is complete before the second pass credits the active player.
        val updatedPlayers = state.players.map { p ->
            if (p.id == playerId) p else {
                val count = p.resourceCount(resource)
                totalStolen += count
                if (count > 0) adjustResource(p, resource, -count) else p
            }
        }.map { p ->
            if (p.id == playerId && totalStolen > 0) adjustResource(p, resource, totalStolen) else p
        }

        // The event is emitted even when nothing was taken, reporting a total of 0.
        return ReduceResult.Success(
            state.copy(
                players = updatedPlayers,
                phase = TurnPhase.MAIN_TURN,
                version = state.version + 1
            ),
            listOf(GameEvent.MonopolyClaimed(playerId, resource, totalStolen))
        )
    }

    // ---------- Trading ----------

    private fun handleMaritimeTrade(
        state: GameState, playerId: String, action: GameAction.MaritimeTrade
    ): ReduceResult {
        // Bank or port trades happen only in the main phase, and the same resource cannot be given
        // and received.
        if (state.phase != TurnPhase.MAIN_TURN) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        if (action.give == action.receive) return ReduceResult.Invalid(ErrorCode.INVALID_TRADE_RATE)

        // giveAmount must equal the player's best rate for that resource exactly. For example,
        // with a 3:1 rate an offer of 4 is refused as INVALID_TRADE_RATE rather than accepted.
        val requiredRate = LegalMoves.bestMaritimeRate(state, playerId, action.give)
        if (action.giveAmount != requiredRate) return ReduceResult.Invalid(ErrorCode.INVALID_TRADE_RATE)

        val player = state.activePlayer
        if (player.resourceCount(action.give) < requiredRate) {
            return ReduceResult.Invalid(ErrorCode.NOT_ENOUGH_RESOURCES)
        }
        // The bank must hold at least one of the requested resource.
        if ((state.bankResources[action.receive] ?: 0) <= 0) {
            return ReduceResult.Invalid(ErrorCode.BANK_EMPTY)
        }

        val updatedPlayers = state.players.map { p ->
            if (p.id == playerId) {
                adjustResource(adjustResource(p, action.give, -requiredRate), action.receive, 1)
            } else p
        }
        // The given cards go to the bank and one received card comes out of it, mirroring the
        // player's change.
        val nextBank = adjust(adjust(state.bankResources, action.give, requiredRate), action.receive, -1)

        return ReduceResult.Success(
            state.copy(
                players = updatedPlayers,
                bankResources = nextBank,
                version = state.version + 1
            ),
            listOf(GameEvent.MaritimeTradeExecuted(playerId, action.give, requiredRate, action.receive))
        )
    }

    /**
     * Opens a single domestic offer from the active player to every other player. Replies come
     * through handleRespondToTrade and the proposer completes it with handleFinalizeDomesticTrade.
     */
    private fun handleProposeDomesticTrade(
        state: GameState, playerId: String, action: GameAction.ProposeDomesticTrade
    ): ReduceResult {
        if (state.phase != TurnPhase.MAIN_TURN) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        // Only one offer can be open. It must be finalized or cancelled before another is made,
        // and handleEndTurn clears it.
        if (state.activeTradeOffer != null) return ReduceResult.Invalid(ErrorCode.TRADE_ALREADY_ACTIVE)
        // Both sides must ask for something. The sum check alone would pass a map like {brick 3,
        // ore −1}, so negatives are refused separately below.
        if (action.offering.values.sum() <= 0 || action.requesting.values.sum() <= 0) {
            return ReduceResult.Invalid(ErrorCode.INVALID_TRADE_RATE)
        }
        if (action.offering.values.any { it < 0 } || action.requesting.values.any { it < 0 }) {
            return ReduceResult.Invalid(ErrorCode.INVALID_TRADE_RATE)
        }

        val player = state.activePlayer
        // The proposer must hold the offered cards now. They are checked again at finalize since
        // the hand can change meanwhile.
        for ((res, amt) in action.offering) {
            if (player.resourceCount(res) < amt) return ReduceResult.Invalid(ErrorCode.NOT_ENOUGH_RESOURCES)
        }

        // Zero entries are dropped from both sides, and every other player starts as PENDING. The
        // "trade_" id is derived from the next version, like the robber-deal id.
        val offer = DomesticTradeOffer(
            id = "trade_${state.version + 1}",
            fromPlayerId = playerId,
            offering = action.offering.filter { it.value > 0 },
            requesting = action.requesting.filter { it.value > 0 },
            responses = state.players.filter { it.id != playerId }
                .associate { it.id to TradeOfferResponse.PENDING }
        )
        // tradeProposalsThisTurn only counts here. handleEndTurn resets it to 0.
        return ReduceResult.Success(
            state.copy(
                activeTradeOffer = offer,
                tradeProposalsThisTurn = state.tradeProposalsThisTurn + 1,
                version = state.version + 1
            ),
            listOf(GameEvent.DomesticTradeProposed(playerId))
        )
    }

    /**
     * Any listed non-proposer may answer, whether or not they hold the turn. reduce routes it here
     * before its turn check.
     */
    private fun handleRespondToTrade(
        state: GameState, actorPlayerId: String, action: GameAction.RespondToTrade
    ): ReduceResult {
        if (state.phase != TurnPhase.MAIN_TURN) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        val offer = state.activeTradeOffer ?: return ReduceResult.Invalid(ErrorCode.TRADE_NOT_FOUND)
        if (offer.id != action.offerId) return ReduceResult.Invalid(ErrorCode.TRADE_NOT_FOUND)
        if (actorPlayerId == offer.fromPlayerId) return ReduceResult.Invalid(ErrorCode.CANNOT_TRADE_WITH_SELF)
        if (actorPlayerId !in offer.responses) return ReduceResult.Invalid(ErrorCode.UNAUTHORIZED)

        // Accepting requires holding the requested cards now. Declining is always allowed.
        if (action.accept) {
            val responder = state.playerById(actorPlayerId) ?: return ReduceResult.Invalid(ErrorCode.UNAUTHORIZED)
            for ((res, amt) in offer.requesting) {
                if (responder.resourceCount(res) < amt) {
                    return ReduceResult.Invalid(ErrorCode.PARTNER_CANNOT_AFFORD)
                }
            }
        }

        val nextResponse = if (action.accept) TradeOfferResponse.ACCEPTED else TradeOfferResponse.DECLINED
        // A later answer overwrites an earlier one, so a player can switch between accepting and
        // declining while the offer is open.
        val updatedOffer = offer.copy(responses = offer.responses + (actorPlayerId to nextResponse))
        // Replies change only the offer and produce no event.
        return ReduceResult.Success(
            state.copy(activeTradeOffer = updatedOffer, version = state.version + 1),
            emptyList()
        )
    }

    /**
     * The proposer picks one partner among those who accepted and swaps the cards.
     */
    private fun handleFinalizeDomesticTrade(
        state: GameState, playerId: String, action: GameAction.FinalizeDomesticTrade
    ): ReduceResult {
        if (state.phase != TurnPhase.MAIN_TURN) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        val offer = state.activeTradeOffer ?: return ReduceResult.Invalid(ErrorCode.TRADE_NOT_FOUND)
        if (offer.id != action.offerId) return ReduceResult.Invalid(ErrorCode.TRADE_NOT_FOUND)
        if (offer.fromPlayerId != playerId) return ReduceResult.Invalid(ErrorCode.NOT_YOUR_TURN)
        if (action.partnerPlayerId == playerId) return ReduceResult.Invalid(ErrorCode.CANNOT_TRADE_WITH_SELF)
        // A PENDING or DECLINED partner, or one not listed at all, is refused.
        if (offer.responses[action.partnerPlayerId] != TradeOfferResponse.ACCEPTED) {
            return ReduceResult.Invalid(ErrorCode.PARTNER_DID_NOT_ACCEPT)
        }

        val initiator = state.activePlayer
        val partner = state.playerById(action.partnerPlayerId) ?: return ReduceResult.Invalid(ErrorCode.UNAUTHORIZED)

        // Both hands are checked again because cards may have changed since proposing or
        // accepting, for example through building or a maritime trade.
        for ((res, amt) in offer.offering) {
            if (initiator.resourceCount(res) < amt) return ReduceResult.Invalid(ErrorCode.NOT_ENOUGH_RESOURCES)
        }
        for ((res, amt) in offer.requesting) {
            if (partner.resourceCount(res) < amt) return ReduceResult.Invalid(ErrorCode.PARTNER_CANNOT_AFFORD)
        }

        // The proposer gives offering and receives requesting. The partner does the reverse. The
        // bank is untouched.
        val updatedPlayers = state.players.map { p ->
            var next = p
            if (p.id == playerId) {
                for ((res, amt) in offer.offering) next = adjustResource(next, res, -amt)
                for ((res, amt) in offer.requesting) next = adjustResource(next, res, amt)
            } else if (p.id == action.partnerPlayerId) {
                for ((res, amt) in offer.offering) next = adjustResource(next, res, amt)
                for ((res, amt) in offer.requesting) next = adjustResource(next, res, -amt)
            }
            next
        }

        // Completing the trade closes the offer, so the other acceptances are discarded.
        return ReduceResult.Success(
            state.copy(players = updatedPlayers, activeTradeOffer = null, version = state.version + 1),
            listOf(
                GameEvent.DomesticTradeCompleted(
                    playerId,
                    action.partnerPlayerId,
                    offer.offering,
                    offer.requesting
                )
            )
        )
    }

    /**
     * Closes the open offer during the main phase when the given id matches.
     */
    private fun handleCancelDomesticTrade(state: GameState, playerId: String, offerId: String): ReduceResult {
        if (state.phase != TurnPhase.MAIN_TURN) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)
        val offer = state.activeTradeOffer ?: return ReduceResult.Invalid(ErrorCode.TRADE_NOT_FOUND)
        if (offer.id != offerId) return ReduceResult.Invalid(ErrorCode.TRADE_NOT_FOUND)
        return ReduceResult.Success(
            state.copy(activeTradeOffer = null, version = state.version + 1),
            listOf(GameEvent.DomesticTradeCancelled(playerId))
        )
    }

    // ---------- End turn ----------

    private fun handleEndTurn(state: GameState, playerId: String): ReduceResult {
        // A turn can end only from MAIN_TURN, so the dice must have been rolled and any robber,
        // card or placement phase finished.
        if (state.phase != TurnPhase.MAIN_TURN) return ReduceResult.Invalid(ErrorCode.WRONG_PHASE)

        // Cards bought this turn become playable from the player's next turn, and the
        // one-card-per-turn flag is reset for them.
        val promotedPlayers = state.players.map { p ->
            if (p.id != playerId) p else {
                p.copy(
                    devCards = p.devCards + p.newlyBoughtDevCards,
                    newlyBoughtDevCards = emptyList(),
                    playedDevCardThisTurn = false
                )
            }
        }

        // Seats advance cyclically. Wrapping to index 0 starts a new round number. For example,
        // with 4 players, index 3 → 0 raises turnNumber by one.
        val nextIdx = (state.activePlayerIndex + 1) % state.players.size
        val nextTurnNumber = if (nextIdx == 0) state.turnNumber + 1 else state.turnNumber
        val nextPlayer = promotedPlayers[nextIdx]

        // All offers, deals, shields and the proposal counter are cleared so nothing carries into
        // the next player's turn.
        val rotatedState = state.copy(
            players = promotedPlayers,
            phase = TurnPhase.PRE_ROLL,
            activePlayerIndex = nextIdx,
            turnNumber = nextTurnNumber,
            activeRobberDeal = null,
            robberShieldedPlayerIds = emptySet(),
            robberDealOfferedTargetIds = emptySet(),
            activeTradeOffer = null,
            tradeProposalsThisTurn = 0,
            version = state.version + 1
        )

        val events = mutableListOf<GameEvent>(GameEvent.TurnEnded(playerId, nextPlayer.id, nextTurnNumber))
        // checkActivePlayerVictory looks at the new active player, so a player already at the
        // target is declared winner as their turn begins.
        val checked = checkActivePlayerVictory(rotatedState, events)
        return ReduceResult.Success(checked, events)
    }

    // ---------- Shared helpers ----------

    private fun applyLongestRoadAndVictoryCheck(
        state: GameState, events: MutableList<GameEvent>
    ): GameState {
        // Asks LongestRoadCalculator for the current holder and length. The state copy only
        // happens when either changed.
        val (newOwner, newLength) = LongestRoadCalculator.evaluateLongestRoadHolder(state)
        var updated = state
        if (newOwner != state.longestRoadOwnerId || newLength != state.longestRoadLength) {
            // Only an owner change emits an event. A holder who lengthens their road updates
            // longestRoadLength without one.
            if (newOwner != state.longestRoadOwnerId) {
                events += GameEvent.LongestRoadUpdated(newOwner, newLength)
            }
            updated = state.copy(
                longestRoadOwnerId = newOwner,
                longestRoadLength = newLength
            )
        }
        // Victory is always checked afterwards, so callers get one combined road-and-win update.
        return checkActivePlayerVictory(updated, events)
    }

    /**
     * Only the active player is evaluated. Reaching victoryPointsTarget or more ends the game and
     * records winnerId. It also clears open offers and deal state, and reduce then refuses every
     * further action.
     */
    private fun checkActivePlayerVictory(state: GameState, events: MutableList<GameEvent>): GameState {
        val activeId = state.activePlayer.id
        val vp = LegalMoves.totalVp(state, activeId)
        return if (vp >= state.config.victoryPointsTarget) {
            events += GameEvent.GameWon(activeId, vp)
            state.copy(
                phase = TurnPhase.GAME_OVER,
                activeRobberDeal = null,
                robberShieldedPlayerIds = emptySet(),
                robberDealOfferedTargetIds = emptySet(),
                activeTradeOffer = null,
                winnerId = activeId
            )
        } else state
    }

    /**
     * Returns a new map with delta added to res. A missing entry counts as 0. No lower bound is
     * applied, so callers check counts before passing a negative delta.
     */
    private fun adjust(bank: Map<ResourceType, Int>, res: ResourceType, delta: Int): Map<ResourceType, Int> =
        bank + (res to ((bank[res] ?: 0) + delta))

    /**
     * Same as adjust but applied to a player's resource map, returning a copied PlayerState.
     */
    private fun adjustResource(p: PlayerState, res: ResourceType, delta: Int): PlayerState =
        p.copy(resources = adjust(p.resources, res, delta))
}
