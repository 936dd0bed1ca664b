/*
 * Runs a guided single-player tutorial game against two easy bots, with every rule applied through
 * GameReducer. A human action enters through submit. It is reduced under a state mutex, and bots
 * answer any pending trade or robber deal. The guide step may then move on, and the remaining
 * setup turns or the bot turns are played out before the call returns. Bot loops take the lock
 * once per move and release it while they wait between moves. Saving starts only after
 * continueFreePlay and happens after each submit finishes. Observers read sanitized views, events,
 * errors and emoji through flows.
 */
package com.telvovio.catan.tutorial

import com.telvovio.catan.ai.BotFactory
import com.telvovio.catan.engine.BoardGenerator
import com.telvovio.catan.engine.GameReducer
import com.telvovio.catan.engine.LegalMoves
import com.telvovio.catan.engine.ReduceResult
import com.telvovio.catan.engine.StateSanitizer
import com.telvovio.catan.game.ConnectionStatus
import com.telvovio.catan.game.GameSession
import com.telvovio.catan.game.LocalGameSession
import com.telvovio.catan.model.BoardMode
import com.telvovio.catan.model.BoardTopology
import com.telvovio.catan.model.BotDifficulty
import com.telvovio.catan.model.EmojiReaction
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameConfig
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.PlayerSetupSpec
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.TradeOfferResponse
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.persistence.GameSaveRepository

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.random.Random

/**
 * Guided tutorial [GameSession].
 *
 * Wraps the pure reducer with bots and a step-by-step guide state. Once the player
 * opts into free play via [continueFreePlay], snapshots are persisted through
 * [saveRepository].
 *
 * Guide hooks: [advanceStep], [skipTutorial], [continueFreePlay].
 */
class TutorialGameSession(
    playerName: String,
    private val saveRepository: GameSaveRepository,
    private val botDelayMs: Long = 800L,
    private val rng: Random = Random(101),
) : GameSession {

    /**
     * SupervisorJob keeps one failing launch from cancelling the others. close cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards state and the matching _playerView update. Every read or write of state outside
     * construction goes through it.
     */
    private val mutex = Mutex()
    /**
     * Serializes whole submit calls, including the bot or setup turns they trigger, so a second
     * human action waits until the bots are done. Bot loops release mutex during their delays, so
     * snapshot reads such as continueFreePlay are not blocked.
     */
    private val submitMutex = Mutex()

    /**
     * Read by persistIfFreePlay from different coroutines. Once set it is never cleared.
     */
    @Volatile private var freePlayPersistence: Boolean = false
    @Volatile private var isClosed: Boolean = false

    /**
     * Must be declared before _playerView, which reads it during initialization. The constructor's
     * rng is already assigned here, so board generation draws from the same generator the game
     * later uses.
     */
    private var state: GameState = createInitialTutorialState(playerName, rng)

    private val _playerView = MutableStateFlow(StateSanitizer.forPlayer(state, HUMAN_ID))
    override val playerView: StateFlow<PlayerGameView> = _playerView.asStateFlow()

    /**
     * With the default overflow policy, tryEmit fails and drops the value once 64 items are
     * buffered for a slow collector.
     */
    private val _events = MutableSharedFlow<GameEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<GameEvent> = _events.asSharedFlow()

    private val _errors = MutableSharedFlow<ErrorCode>(extraBufferCapacity = 16)
    override val errors: SharedFlow<ErrorCode> = _errors.asSharedFlow()

    private val _emojiReactions = MutableSharedFlow<PlayerEmojiReaction>(extraBufferCapacity = 32)
    override val emojiReactions: SharedFlow<PlayerEmojiReaction> = _emojiReactions.asSharedFlow()

    override val connectionStatus: StateFlow<ConnectionStatus> =
        MutableStateFlow(ConnectionStatus.OFFLINE_LOCAL).asStateFlow()

    override val turnSecondsRemaining: StateFlow<Int?> = MutableStateFlow<Int?>(null).asStateFlow()

    override val pendingPassAndPlayPlayerId: StateFlow<String?> =
        MutableStateFlow<String?>(null).asStateFlow()

    /**
     * The guide starts active on WELCOME with manual advance allowed.
     */
    private val _tutorialState = MutableStateFlow(
        TutorialGuideState(TutorialStep.WELCOME, TutorialStep.entries.size, true, true),
    )
    val tutorialState: StateFlow<TutorialGuideState> = _tutorialState.asStateFlow()

    // No-op for tutorial sessions — there is no pass-and-play in tutorial.
    override fun acknowledgePassAndPlayCurtain() = Unit

    /**
     * tryEmit never suspends. A reaction is dropped when the 32-slot buffer of a subscriber is
     * full, and with no subscribers it is simply discarded.
     */
    override suspend fun sendEmoji(emoji: EmojiReaction) {
        _emojiReactions.tryEmit(
            PlayerEmojiReaction(
                id = UUID.randomUUID().toString(),
                playerId = HUMAN_ID,
                emoji = emoji,
                timestampMs = System.currentTimeMillis(),
            ),
        )
    }

    /** Advances the guide when [TutorialGuideState.canAdvanceManually] is true. */
    fun advanceStep() {
        // Only WELCOME, TRADE and BUILD can be advanced by hand. The placement and roll steps move
        // on only when submit sees the matching action. WELCOME turns manual advance off, so the
        // player must place a settlement to go on.
        _tutorialState.update { cur ->
            if (!cur.isActive || !cur.canAdvanceManually) return@update cur
            when (cur.currentStep) {
                TutorialStep.WELCOME -> cur.copy(
                    currentStep = TutorialStep.PLACE_SETTLEMENT,
                    canAdvanceManually = false,
                )
                TutorialStep.TRADE -> cur.copy(
                    currentStep = TutorialStep.BUILD,
                    canAdvanceManually = true,
                )
                TutorialStep.BUILD -> cur.copy(
                    currentStep = TutorialStep.COMPLETE,
                    canAdvanceManually = true,
                )
                TutorialStep.PLACE_SETTLEMENT,
                TutorialStep.PLACE_ROAD,
                TutorialStep.ROLL_DICE,
                TutorialStep.COMPLETE,
                -> cur
            }
        }
    }

    /** Deactivates the guide; the game itself carries on. */
    fun skipTutorial() {
        // Later guide checks in submit, runRemainingSetup and the bot loop all key off isActive.
        // Skipping therefore also stops automated human setup placements and automatic trade
        // declines.
        _tutorialState.update { cur ->
            cur.copy(isActive = false)
        }
    }

    /**
     * Explicitly enables free play: deactivates the guide, persists the current
     * snapshot and enables autosave for subsequent turns.
     */
    fun continueFreePlay() {
        // The flag is set before the snapshot is taken, so persistIfFreePlay does not return
        // early.
        freePlayPersistence = true
        _tutorialState.update { cur ->
            cur.copy(isActive = false)
        }
        // The state is read under the lock but saved outside it, so a slow repository never blocks
        // the game.
        scope.launch { persistIfFreePlay(mutex.withLock { state }) }
    }

    override suspend fun submit(action: GameAction) {
        submitMutex.withLock {
            // Checked after waiting for submitMutex, so a submit that was queued behind a close
            // does nothing.
            if (isClosed) return
            var finishSetup = false
            var wakeBots = false
            mutex.withLock {
                // The human is always the actor, whatever player is active. GameReducer decides
                // whether the action is legal for them.
                val actorId = resolveHumanActorId(state)
                // The guide state is read once, before reduction. Transitions below compare
                // against this snapshot even though the guide flow may be changed concurrently.
                val step = _tutorialState.value
                // On the guided roll step, use a roll that produces for the human.
                val actionRng = if (step.isActive &&
                    step.currentStep == TutorialStep.ROLL_DICE &&
                    action is GameAction.RollDice
                ) {
                    pickDeterministicProducingRollRng(state)
                } else {
                    rng
                }
                // actionRng only affects this single reduction. Bot answers and later turns keep
                // using rng.
                when (val result = GameReducer.reduce(state, actorId, action, actionRng)) {
                    is ReduceResult.Invalid -> {
                        _errors.tryEmit(result.error)
                        // Returning here skips bot turns and persistence, and the guide stays on
                        // its current step.
                        return
                    }
                    is ReduceResult.Success -> {
                        val events = result.events.toMutableList()
                        // Bot answers to a freshly proposed domestic trade are applied first, then
                        // LocalGameSession handles any robber deal answer. Events from these
                        // follow-up steps are appended to the same list when that helper adds
                        // them.
                        val next = LocalGameSession.applyBotRobberDealResponse(applyBotTradeResponses(result.newState), events, rng)
                        applyNewStateLocked(next, events)
                        if (step.isActive) {
                            when (step.currentStep) {
                                TutorialStep.WELCOME, TutorialStep.PLACE_SETTLEMENT -> {
                                    // WELCOME is included so that placing a settlement before
                                    // pressing advance still skips ahead to PLACE_ROAD.
                                    if (action is GameAction.PlaceInitialSettlement) {
                                        _tutorialState.value = TutorialGuideState(
                                            currentStep = TutorialStep.PLACE_ROAD,
                                            canAdvanceManually = false,
                                        )
                                    }
                                }
                                TutorialStep.PLACE_ROAD -> {
                                    if (action is GameAction.PlaceInitialRoad) {
                                        // The step does not change here. runRemainingSetup moves
                                        // it to ROLL_DICE once setup ends and the human is about
                                        // to roll.
                                        finishSetup = true
                                    }
                                }
                                TutorialStep.ROLL_DICE -> {
                                    if (action is GameAction.RollDice) {
                                        _tutorialState.value = TutorialGuideState(
                                            currentStep = TutorialStep.TRADE,
                                            canAdvanceManually = true,
                                        )
                                    }
                                }
                                TutorialStep.TRADE -> {
                                    // Only proposing or completing a trade advances the guide. The
                                    // player can also advance by hand, since TRADE allows it.
                                    if (action is GameAction.MaritimeTrade || action is GameAction.ProposeDomesticTrade) {
                                        _tutorialState.value = TutorialGuideState(
                                            currentStep = TutorialStep.BUILD,
                                            canAdvanceManually = true,
                                        )
                                    }
                                }
                                TutorialStep.BUILD -> {
                                    // Any one of these four purchases counts as building for the
                                    // guide.
                                    val builtSomething = action is GameAction.BuildRoad ||
                                        action is GameAction.BuildSettlement ||
                                        action is GameAction.UpgradeToCity ||
                                        action is GameAction.BuyDevCard
                                    if (builtSomething) {
                                        _tutorialState.value = TutorialGuideState(
                                            currentStep = TutorialStep.COMPLETE,
                                            canAdvanceManually = true,
                                        )
                                    }
                                }
                                TutorialStep.COMPLETE -> Unit
                            }
                        }
                        // Read after applyNewStateLocked, so it reflects the new state. When setup
                        // is being finished, the bot loop is not started separately.
                        wakeBots = !finishSetup && isBotTurn(state)
                    }
                }
            }
            when {
                // Both run after mutex is released but still inside submitMutex, so submit
                // suspends until every automated turn ends.
                finishSetup -> runRemainingSetup()
                wakeBots -> runBotsUntilHumanTurn()
            }
            if (freePlayPersistence) {
                // The saved snapshot is the state after all bot turns, not the state right after
                // the human's action.
                persistIfFreePlay(mutex.withLock { state })
            }
        }
    }

    /**
     * Returns a [Random] whose first roll hits the best-producing number on a hex the
     * human has built on, or 6 when there is none.
     */
    private fun pickDeterministicProducingRollRng(cur: GameState): Random {
        // Hexes come from the standard topology. A building vertex missing from vertexToHexes
        // makes getValue throw.
        val topo = BoardTopology.STANDARD
        val myVertices = cur.buildings
            .filterValues { it.ownerId == HUMAN_ID }
            .keys
        val myHexes = myVertices
            .flatMap { topo.vertexToHexes.getValue(it) }
            .distinct()
        // A token counts only if the hex is not blocked by the robber, has a number and a produced
        // resource, is not 7, and the bank still holds that resource. For example, with a
        // settlement touching an 8 hex and a 4 hex, the token whose LegalMoves.resourcePips value
        // is higher wins. With no qualifying hex, the target is 6.
        val highOnHex = myHexes.mapNotNull { coord ->
            if (coord == cur.robberHex) return@mapNotNull null
            val tile = cur.tiles[coord] ?: return@mapNotNull null
            val token = tile.numberToken ?: return@mapNotNull null
            val resource = tile.terrain.producedResource ?: return@mapNotNull null
            if (token != 7 && (cur.bankResources[resource] ?: 0) > 0) token else null
        }.distinct().maxByOrNull { LegalMoves.resourcePips(it) } ?: 6
        // Tries seeds 0 through 10,000 until the first two nextInt(1, 7) draws sum to the target.
        // A fresh Random with that seed is returned, so it replays those draws from the start and
        // not from after them.
        for (seed in 0..10_000) {
            val r = Random(seed)
            val a = r.nextInt(1, 7)
            val b = r.nextInt(1, 7)
            if (a + b == highOnHex) {
                return Random(seed)
            }
        }
        // Reached only if no seed in the range produces the target.
        return Random(101)
    }

    /**
     * Plays out the remaining setup turns, then moves the guide to the roll step
     * once the human is in pre-roll.
     */
    private suspend fun runRemainingSetup() {
        while (!isClosed) {
            // Picks who should act next under the lock. A null result ends the loop: setup is
            // over, or the human must place for themselves because the guide was turned off.
            val nextActor = mutex.withLock {
                if (!isSetupPhase(state.phase)) null
                else {
                    val active = state.activePlayer
                    // While the guide is active, the human's remaining setup placements are automated too.
                    if (active.id == HUMAN_ID && !_tutorialState.value.isActive) {
                        null
                    } else {
                        active.id
                    }
                }
            } ?: break
            if (botDelayMs > 0) delay(botDelayMs)
            // close may have happened during the delay.
            if (isClosed) break
            mutex.withLock {
                // Repeats the checks after the delay, since the guide could have been skipped
                // meanwhile. If anything changed, this pass does nothing and the loop decides
                // again.
                if (!isSetupPhase(state.phase)) return@withLock
                val active = state.activePlayer
                if (active.id != nextActor) return@withLock
                if (active.id == HUMAN_ID && !_tutorialState.value.isActive) return@withLock
                val action = BotFactory.forDifficulty(
                    active.botDifficulty ?: BotDifficulty.HARD,
                ).chooseAction(state, active.id, rng)
                // A rejected choice changes nothing, and the next iteration asks the same player
                // again.
                when (val result = GameReducer.reduce(state, active.id, action, rng)) {
                    is ReduceResult.Success -> applyNewStateLocked(result.newState, result.events)
                    is ReduceResult.Invalid -> Unit
                }
            }
        }
        if (isClosed) return
        mutex.withLock {
            // The top-up and the switch to ROLL_DICE happen only if the guide is still active and
            // the human is the one about to roll. Otherwise the guide keeps its step.
            if (_tutorialState.value.isActive && state.phase == TurnPhase.PRE_ROLL && state.activePlayer.id == HUMAN_ID) {
                // Top up the human's hand from the bank to the tutorial minimums.
                val topped = topUpHumanResourcesFromBank(state, TUTORIAL_RESOURCE_MINIMUMS)
                // A new view is published only when some resource was actually granted.
                if (topped != state) {
                    applyNewStateLocked(topped, emptyList())
                }
                _tutorialState.value = TutorialGuideState(
                    currentStep = TutorialStep.ROLL_DICE,
                    canAdvanceManually = false,
                )
            }
        }
    }

    /**
     * Plays one bot action per iteration, pausing botDelayMs before each, until nextBotActorId
     * returns null. That happens on the human's turn, at game over, or while a bot trade offer
     * awaits the human's answer.
     */
    private suspend fun runBotsUntilHumanTurn() {
        while (!isClosed) {
            val botId = mutex.withLock {
                if (state.phase == TurnPhase.GAME_OVER) return@withLock null
                nextBotActorId(state)
            } ?: return

            if (botDelayMs > 0) delay(botDelayMs)
            if (isClosed) return

            mutex.withLock {
                if (state.phase == TurnPhase.GAME_OVER) return@withLock
                // Only acts if the same bot is still due after the pause. Otherwise the loop
                // re-evaluates.
                if (nextBotActorId(state) != botId) return@withLock
                val bot = state.playerById(botId) ?: return@withLock
                // In this loop, bots with no botDifficulty fall back to EASY, unlike the HARD
                // fallback used in setup.
                val action = BotFactory.forDifficulty(bot.botDifficulty ?: BotDifficulty.EASY)
                    .chooseAction(state, botId, rng)
                when (val result = GameReducer.reduce(state, botId, action, rng)) {
                    is ReduceResult.Success -> {
                        val events = result.events.toMutableList()
                        var next = LocalGameSession.applyBotRobberDealResponse(applyBotTradeResponses(result.newState), events, rng)
                        val offer = next.activeTradeOffer
                        // While the guide is active, bot offers to the human are declined
                        // automatically; otherwise only offers the human cannot afford are.
                        if (offer != null && offer.fromPlayerId != HUMAN_ID &&
                            offer.responses[HUMAN_ID] == TradeOfferResponse.PENDING
                        ) {
                            val human = next.playerById(HUMAN_ID)
                            // The human can afford the offer only if they hold at least the
                            // requested count of every requested resource.
                            val canAfford = human != null && offer.requesting.all { (r, n) ->
                                human.resourceCount(r) >= n
                            }
                            val shouldDecline = _tutorialState.value.isActive || !canAfford
                            if (shouldDecline) {
                                val declined = GameReducer.reduce(
                                    next,
                                    HUMAN_ID,
                                    GameAction.RespondToTrade(offer.id, accept = false),
                                    rng,
                                )
                                // A rejected decline leaves the offer pending. nextBotActorId then
                                // returns null and the loop stops, leaving the choice to the
                                // human.
                                if (declined is ReduceResult.Success) {
                                    next = declined.newState
                                }
                            }
                        }
                        // Only the bot action's and a robber-deal answer's events are emitted. Bot
                        // trade responses and the automatic decline change state without events.
                        applyNewStateLocked(next, events)
                    }
                    // A rejected bot action ends this loop, as in the solo session.
                    is ReduceResult.Invalid -> return
                }
            }
        }
    }

    /** Bots respond to a pending domestic offer that is still waiting on them. */
    private fun applyBotTradeResponses(cur: GameState): GameState {
        // With no active offer, the state is returned unchanged. Each bot still marked PENDING,
        // other than the proposer, answers once.
        val offer = cur.activeTradeOffer ?: return cur
        var updated = cur
        for (player in cur.players) {
            // Skips human players and the proposer. Only bots whose answer is still PENDING are
            // asked.
            if (!player.isBot || player.id == offer.fromPlayerId) continue
            if (offer.responses[player.id] != TradeOfferResponse.PENDING) continue
            val accept = BotFactory.forDifficulty(player.botDifficulty ?: BotDifficulty.EASY)
                .shouldAcceptTrade(updated, player.id, offer)
            val response = GameReducer.reduce(
                updated,
                player.id,
                GameAction.RespondToTrade(offer.id, accept),
                rng,
            )
            // A rejected answer is ignored, and that bot's response stays as it was.
            if (response is ReduceResult.Success) {
                updated = response.newState
            }
        }
        return updated
    }

    /**
     * Callers must hold mutex. The view is rebuilt from the full state so hidden information stays
     * sanitized for HUMAN_ID.
     */
    private fun applyNewStateLocked(next: GameState, newEvents: List<GameEvent>) {
        state = next
        _playerView.value = StateSanitizer.forPlayer(next, HUMAN_ID)
        newEvents.forEach { _events.tryEmit(it) }
    }

    private suspend fun persistIfFreePlay(snapshot: GameState) {
        // Checked again here because the flag is read outside any lock.
        if (!freePlayPersistence) return
        // A finished game clears the saved slot instead of saving a final snapshot.
        if (snapshot.phase == TurnPhase.GAME_OVER) {
            saveRepository.clearSavedGame()
        } else {
            saveRepository.saveGame(snapshot)
        }
    }

    private fun resolveHumanActorId(cur: GameState): String {
        if (cur.phase == TurnPhase.ROBBER_DISCARD && HUMAN_ID in cur.pendingDiscardPlayerIds) {
            return HUMAN_ID
        }
        return HUMAN_ID
    }

    /**
     * True whenever the automated loop has a bot that should act now.
     */
    private fun isBotTurn(cur: GameState): Boolean = nextBotActorId(cur) != null

    private fun nextBotActorId(cur: GameState): String? {
        if (cur.phase == TurnPhase.GAME_OVER) return null
        val offer = cur.activeTradeOffer
        // A bot's offer still waiting on the human halts bot play, so the human can answer it.
        if (offer != null && offer.fromPlayerId != HUMAN_ID &&
            offer.responses[HUMAN_ID] == TradeOfferResponse.PENDING
        ) {
            return null
        }
        return if (cur.phase == TurnPhase.ROBBER_DISCARD) {
            // During robber discards, the first pending discarder that is a bot acts, in list
            // order. Once only humans are left pending, this returns null.
            cur.pendingDiscardPlayerIds.firstNotNullOfOrNull { id ->
                val p = cur.playerById(id) ?: return@firstNotNullOfOrNull null
                if (p.isBot) id else null
            }
        } else {
            val active = cur.activePlayer
            if (active.isBot) active.id else null
        }
    }

    /**
     * Only the four initial placement phases count as setup.
     */
    private fun isSetupPhase(phase: TurnPhase): Boolean = when (phase) {
        TurnPhase.SETUP_ROUND_1_SETTLEMENT,
        TurnPhase.SETUP_ROUND_1_ROAD,
        TurnPhase.SETUP_ROUND_2_SETTLEMENT,
        TurnPhase.SETUP_ROUND_2_ROAD,
        -> true
        else -> false
    }

    /**
     * Raises the human's count of each listed resource toward its minimum, limited by what the
     * bank holds. Example: minimum 4 lumber, human has 1, bank has 2. The deficit is 3, the grant
     * is 2, the human ends with 3 and the bank with 0.
     */
    private fun topUpHumanResourcesFromBank(
        cur: GameState,
        minimums: Map<ResourceType, Int>,
    ): GameState {
        var bank = cur.bankResources
        var human = cur.playerById(HUMAN_ID) ?: return cur
        var changed = false
        for ((resource, minimum) in minimums) {
            val have = human.resourceCount(resource)
            val deficit = (minimum - have).coerceAtLeast(0)
            val available = bank[resource] ?: 0
            val grant = deficit.coerceAtMost(available)
            // A resource already at or above its minimum, or one the bank has none of, is left
            // untouched.
            if (grant <= 0) continue
            bank = bank + (resource to (available - grant))
            human = human.copy(resources = human.resources + (resource to have + grant))
            changed = true
        }
        // The original state is returned when nothing changed, so the caller's inequality check
        // can skip publishing. Otherwise version is bumped by one.
        return if (!changed) cur else cur.copy(
            players = cur.players.map { p -> if (p.id == HUMAN_ID) human else p },
            bankResources = bank,
            version = cur.version + 1L,
        )
    }

    /**
     * Setting isClosed first makes the loops and any queued submit stop at their next check.
     */
    override fun close() {
        isClosed = true
        scope.cancel()
    }

    companion object {
        const val HUMAN_ID: String = "p_human"
        const val BOT_1_ID: String = "p_bot_1"
        const val BOT_2_ID: String = "p_bot_2"

        /**
         * Minimums the human's hand is topped up to from the bank when the guide
         * reaches the roll step.
         */
        private val TUTORIAL_RESOURCE_MINIMUMS: Map<ResourceType, Int> = mapOf(
            ResourceType.LUMBER to 4,
            ResourceType.BRICK to 2,
            ResourceType.WOOL to 1,
            ResourceType.GRAIN to 1,
        )

        private fun createInitialTutorialState(playerName: String, rng: Random): GameState {
            // A blank or whitespace-only name becomes "Player".
            val safeName = playerName.trim().ifEmpty { "Player" }
            val config = GameConfig(
                players = listOf(
                    PlayerSetupSpec(HUMAN_ID, safeName, PlayerColor.RED, false, null, true),
                    PlayerSetupSpec(BOT_1_ID, "Bot 1", PlayerColor.BLUE, true, BotDifficulty.EASY, false),
                    PlayerSetupSpec(BOT_2_ID, "Bot 2", PlayerColor.ORANGE, true, BotDifficulty.EASY, false),
                ),
                boardMode = BoardMode.BEGINNER,
                friendlyRobber = false,
                victoryPointsTarget = 10,
            )
            // Board generation draws from rng, so it shifts every later draw the session makes.
            return BoardGenerator.createNewGame("tutorial_game", config, rng)
        }
    }
}
