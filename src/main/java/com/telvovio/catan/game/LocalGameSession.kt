/*
 * Runs a game entirely on this device: human actions and bot turns both go through GameReducer
 * under one Mutex, and each accepted state is published as a view sanitized for the current
 * viewer, its events broadcast, and the state saved (or the save cleared at game over). After a
 * human submit, bot answers to an open trade offer or robber deal are applied in the same locked
 * step, and then a background loop plays bot turns with pauses until a human must act. The viewer
 * is recomputed after every change; with two or more local humans, a viewer change sets a curtain
 * flow that the UI clears through acknowledgePassAndPlayCurtain. Emoji reactions are
 * fire-and-forget, and bots sometimes answer them or react to game events.
 */
package com.telvovio.catan.game

import com.telvovio.catan.ai.BotFactory
import com.telvovio.catan.engine.GameReducer
import com.telvovio.catan.engine.ReduceResult
import com.telvovio.catan.engine.StateSanitizer
import com.telvovio.catan.model.BotDifficulty
import com.telvovio.catan.model.EmojiReaction
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.TradeOfferResponse
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.persistence.GameSaveRepository
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * After construction, every read or write of state, currentViewerId and lastBotReplyAtMs, and
 * every draw from rng, happens while mutex is held; emitEventBotReactions draws from rng too, but
 * it is only reached from applyNewStateLocked, which runs under the lock.
 */
class LocalGameSession(
    initialState: GameState,
    private val saveRepository: GameSaveRepository,
    private val botDelayMs: Long = 1_200L,
    private val rng: Random = Random.Default,
) : GameSession {

    /**
     * SupervisorJob keeps one failed child, such as a delayed emoji emit, from cancelling the bot
     * loop or its siblings; close cancels everything launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()

    private var state: GameState = initialState

    /**
     * Computed once from the config; a player flagged both bot and local human is excluded. Config
     * order decides which human wins when determineViewer and resolveHumanActorId pick the first
     * match.
     */
    private val localHumanIds: List<String> = initialState.config.players
        .filter { !it.isBot && it.isLocalHuman }
        .map { it.id }

    /**
     * With a single local human the viewer change never raises the curtain.
     */
    private val isPassAndPlay: Boolean = localHumanIds.size > 1

    /**
     * Initializer order matters: determineViewer reads localHumanIds, and _playerView below reads
     * this value, so moving either declaration above its inputs would read an uninitialized field.
     */
    private var currentViewerId: String = determineViewer(state)

    private val _playerView = MutableStateFlow(StateSanitizer.forPlayer(state, currentViewerId))
    override val playerView: StateFlow<PlayerGameView> = _playerView.asStateFlow()

    /**
     * All emits use tryEmit and never suspend; with no subscriber a value is simply dropped, and
     * once a slow subscriber fills the extra buffer, tryEmit returns false and the value is lost.
     */
    private val _events = MutableSharedFlow<GameEvent>(extraBufferCapacity = 32)
    override val events: SharedFlow<GameEvent> = _events.asSharedFlow()

    private val _errors = MutableSharedFlow<ErrorCode>(extraBufferCapacity = 16)
    override val errors: SharedFlow<ErrorCode> = _errors.asSharedFlow()

    private val _emojiReactions = MutableSharedFlow<PlayerEmojiReaction>(extraBufferCapacity = 32)
    override val emojiReactions: SharedFlow<PlayerEmojiReaction> = _emojiReactions.asSharedFlow()

    /**
     * Fixed for a local game and never updated.
     */
    override val connectionStatus: StateFlow<ConnectionStatus> =
        MutableStateFlow(ConnectionStatus.OFFLINE_LOCAL).asStateFlow()

    /**
     * No turn timer here, so this stays null.
     */
    override val turnSecondsRemaining: StateFlow<Int?> =
        MutableStateFlow<Int?>(null).asStateFlow()

    /**
     * Id of the player the device should be handed to; set by applyNewStateLocked and cleared only
     * by acknowledgePassAndPlayCurtain.
     */
    private val _pendingPassAndPlayPlayerId = MutableStateFlow<String?>(null)
    override val pendingPassAndPlayPlayerId: StateFlow<String?> =
        _pendingPassAndPlayPlayerId.asStateFlow()

    /**
     * Saves the starting state and starts the bot loop, so a game whose first actor is a bot
     * begins without any human input.
     */
    init {
        scope.launch {
            saveRepository.saveGame(state)
            runBotsIfNeeded()
        }
    }

    override fun acknowledgePassAndPlayCurtain() {
        _pendingPassAndPlayPlayerId.value = null
    }

    /**
     * Time of the last bot emoji reply; with the 2 500 ms check in sendEmoji it throttles bot
     * replies.
     */
    private var lastBotReplyAtMs: Long = 0L

    /**
     * The acting player comes from the state, not from the caller, so one device can answer for
     * whichever local human is due; rejected actions go only to the errors flow.
     */
    override suspend fun submit(action: GameAction) {
        mutex.withLock {
            val actorId = resolveHumanActorId(state)
            when (val result = GameReducer.reduce(state, actorId, action, rng)) {
                is ReduceResult.Success -> {
                    val allEvents = result.events.toMutableList()
                    var next = result.newState
                    // Bots answer a trade the human just proposed before anything is published, so
                    // the saved and shown state already holds their answers.
                    next = applyBotTradeResponses(next, rng)
                    // Events from the robber-deal reply are appended after the reducer's own
                    // events, keeping their emit order.
                    next = applyBotRobberDealResponse(next, allEvents, rng)
                    applyNewStateLocked(next, allEvents)
                }
                is ReduceResult.Invalid -> _errors.tryEmit(result.error)
            }
        }
        // Runs even after an Invalid result. Each call launches a new loop coroutine; every loop
        // re-checks the state under the lock before a bot acts.
        runBotsIfNeeded()
    }

    override suspend fun sendEmoji(emoji: EmojiReaction) {
        val senderId: String
        val botIds: List<String>
        val now: Long
        // Only the snapshot is taken under this lock; the emits happen after it is released.
        mutex.withLock {
            senderId = currentViewerId
            now = System.currentTimeMillis()
            botIds = state.players.filter { it.isBot }.map { it.id }
        }
        _emojiReactions.tryEmit(
            PlayerEmojiReaction(
                id = UUID.randomUUID().toString(),
                playerId = senderId,
                emoji = emoji,
                timestampMs = now,
            ),
        )

        // With no bots, only the sender's own reaction is emitted.
        if (botIds.isEmpty()) return
        val botId: String
        val reply: EmojiReaction
        val replyDelayMs: Long
        // The bot loop draws from rng under the lock too, so the reply is chosen under it.
        mutex.withLock {
            // Returning inside withLock leaves sendEmoji entirely, and the lock is still released.
            // Example: now 10 000 and last reply 8 000 give 2 000 < 2 500, so no reply.
            if (now - lastBotReplyAtMs < 2_500L) return
            // About a 60% chance of a reply once the throttle passes.
            if (rng.nextFloat() >= 0.60f) return

            lastBotReplyAtMs = now
            botId = botIds[rng.nextInt(botIds.size)]
            val candidates = contextualBotReplies(emoji)
            reply = candidates[rng.nextInt(candidates.size)]
            // The upper bound is exclusive, so the reply waits 650 to 1 249 ms.
            replyDelayMs = rng.nextLong(650L, 1_250L)
        }
        scope.launch {
            delay(replyDelayMs)
            _emojiReactions.tryEmit(
                PlayerEmojiReaction(
                    id = UUID.randomUUID().toString(),
                    playerId = botId,
                    emoji = reply,
                    timestampMs = System.currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * The when is an expression over the enum with no else, so a new EmojiReaction constant fails
     * to compile until it gets a branch; every list must stay non-empty because sendEmoji picks
     * from it with nextInt(size).
     */
    private fun contextualBotReplies(incoming: EmojiReaction): List<EmojiReaction> = when (incoming) {
        EmojiReaction.CELEBRATE -> listOf(EmojiReaction.CELEBRATE, EmojiReaction.THUMBS_UP, EmojiReaction.CROWN)
        EmojiReaction.THUMBS_UP -> listOf(EmojiReaction.THUMBS_UP, EmojiReaction.CELEBRATE, EmojiReaction.LAUGH)
        EmojiReaction.LAUGH -> listOf(EmojiReaction.LAUGH, EmojiReaction.SWEAT, EmojiReaction.THUMBS_UP)
        EmojiReaction.THINKING -> listOf(EmojiReaction.THINKING, EmojiReaction.SWEAT)
        EmojiReaction.SWEAT -> listOf(EmojiReaction.SWEAT, EmojiReaction.LAUGH, EmojiReaction.THUMBS_UP)
        EmojiReaction.ANGRY -> listOf(EmojiReaction.SWEAT, EmojiReaction.LAUGH, EmojiReaction.ANGRY)
        EmojiReaction.CRY -> listOf(EmojiReaction.CRY, EmojiReaction.SWEAT, EmojiReaction.LAUGH)
        EmojiReaction.CROWN -> listOf(EmojiReaction.CROWN, EmojiReaction.THUMBS_UP, EmojiReaction.ANGRY)
    }

    /**
     * Priority: a local human who still owes a discard, then a local human targeted by a robber
     * deal, then the first local human with a pending answer to someone else's trade, else the
     * viewer. Example: local human A proposes and local human B is PENDING, so B acts.
     */
    private fun resolveHumanActorId(cur: GameState): String {
        if (cur.phase == TurnPhase.ROBBER_DISCARD) {
            cur.pendingDiscardPlayerIds.firstOrNull { it in localHumanIds }?.let { return it }
        }
        val deal = cur.activeRobberDeal
        if (deal != null && deal.targetPlayerId in localHumanIds) {
            return deal.targetPlayerId
        }
        val offer = cur.activeTradeOffer
        if (offer != null) {
            localHumanIds.firstOrNull { id ->
                id != offer.fromPlayerId && offer.responses[id] == TradeOfferResponse.PENDING
            }?.let { return it }
        }
        return currentViewerId
    }

    /**
     * Bot answers to trade offers and robber deals; the stand-in server in stubs/ uses them too.
     */
    companion object {
        /**
         * Used by the bot loop in place of applyBotTradeResponses alone: after bots answer, if the
         * offer came from a bot, each pending human who lacks any requested resource is declined
         * automatically, so the loop is not held up waiting for them.
         */
        internal fun autoResolveBotAndUnaffordableTradeResponses(cur: GameState, rng: Random): GameState {
            var updated = applyBotTradeResponses(cur, rng)
            val offer = updated.activeTradeOffer ?: return updated
            val initiator = updated.playerById(offer.fromPlayerId) ?: return updated
            if (!initiator.isBot) return updated

            for (player in updated.players) {
                if (player.isBot || player.id == offer.fromPlayerId) continue
                if (offer.responses[player.id] != TradeOfferResponse.PENDING) continue
                // Example: the offer requests 2 ore and the human holds 1, so canAfford is false
                // and a decline is submitted.
                val canAfford = offer.requesting.all { (res, amt) -> player.resourceCount(res) >= amt }
                if (!canAfford) {
                    val auto = GameReducer.reduce(
                        updated,
                        player.id,
                        GameAction.RespondToTrade(offer.id, false),
                        rng,
                    )
                    // A rejected auto-decline leaves the state as it was and that player stays
                    // pending.
                    if (auto is ReduceResult.Success) updated = auto.newState
                }
            }
            return updated
        }

        /**
         * Checks every non-bot player, local or not; while any non-initiator human is PENDING the
         * bot loop stops.
         */
        internal fun isWaitingForHumanTradeResponse(cur: GameState): Boolean {
            val offer = cur.activeTradeOffer ?: return false
            return cur.players.any { player ->
                !player.isBot &&
                    player.id != offer.fromPlayerId &&
                    offer.responses[player.id] == TradeOfferResponse.PENDING
            }
        }

        /**
         * A deal whose target id matches no player counts as not waiting.
         */
        internal fun isWaitingForHumanRobberDealResponse(cur: GameState): Boolean {
            val deal = cur.activeRobberDeal ?: return false
            val target = cur.playerById(deal.targetPlayerId) ?: return false
            return !target.isBot
        }

        /**
         * Unlike applyBotTradeResponses, this appends the reducer's events to extraEvents so
         * callers publish them.
         */
        internal fun applyBotRobberDealResponse(
            cur: GameState,
            extraEvents: MutableList<GameEvent>,
            rng: Random,
        ): GameState {
            val deal = cur.activeRobberDeal ?: return cur
            val target = cur.playerById(deal.targetPlayerId) ?: return cur
            if (!target.isBot) return cur

            // A bot without a difficulty plays as MEDIUM.
            val bot = BotFactory.forDifficulty(target.botDifficulty ?: BotDifficulty.MEDIUM)
            val accept = bot.shouldAcceptRobberDeal(cur, target.id, deal)
            val response = GameReducer.reduce(
                cur,
                target.id,
                GameAction.RespondToRobberDeal(deal.id, accept),
                rng,
            )
            if (response is ReduceResult.Success) {
                extraEvents.addAll(response.events)
                return response.newState
            }
            return cur
        }

        /**
         * Pending status and the offer id come from the offer read at entry, but each bot sees and
         * reduces the updated state, so later bots decide with earlier answers applied; the
         * reducer events of these answers are discarded.
         */
        internal fun applyBotTradeResponses(cur: GameState, rng: Random): GameState {
            val offer = cur.activeTradeOffer ?: return cur
            var updated = cur
            for (player in cur.players) {
                if (!player.isBot || player.id == offer.fromPlayerId) continue
                if (offer.responses[player.id] != TradeOfferResponse.PENDING) continue
                val bot = BotFactory.forDifficulty(player.botDifficulty ?: BotDifficulty.MEDIUM)
                val accept = bot.shouldAcceptTrade(updated, player.id, offer)
                val response = GameReducer.reduce(
                    updated,
                    player.id,
                    GameAction.RespondToTrade(offer.id, accept),
                    rng,
                )
                if (response is ReduceResult.Success) {
                    updated = response.newState
                }
            }
            return updated
        }
    }

    /**
     * Must run with mutex held. Steps go in order: store state, pick the viewer, publish the view
     * built for that viewer, emit events and bot reactions, maybe raise the curtain, then save;
     * the save is awaited inside the lock, so saves land in the order states were applied.
     */
    private suspend fun applyNewStateLocked(next: GameState, newEvents: List<GameEvent>) {
        val previousViewer = currentViewerId
        state = next
        currentViewerId = determineViewer(state)
        _playerView.value = StateSanitizer.forPlayer(state, currentViewerId)
        newEvents.forEach { _events.tryEmit(it) }
        emitEventBotReactions(state, newEvents)

        // The curtain is raised only when the viewer really changed and the game is still going.
        if (isPassAndPlay && currentViewerId != previousViewer && state.phase != TurnPhase.GAME_OVER) {
            _pendingPassAndPlayPlayerId.value = currentViewerId
        }

        if (state.phase == TurnPhase.GAME_OVER) {
            saveRepository.clearSavedGame()
        } else {
            saveRepository.saveGame(state)
        }
    }

    /**
     * Two phases per turn: pick the bot under the lock, wait outside it so humans can still submit
     * or send emoji, then recheck and act under the lock.
     */
    private fun runBotsIfNeeded() {
        scope.launch {
            while (isActive) {
                val nextBotId: String? = mutex.withLock {
                    if (state.phase == TurnPhase.GAME_OVER ||
                        isWaitingForHumanTradeResponse(state) ||
                        isWaitingForHumanRobberDealResponse(state)
                    ) {
                        return@withLock null
                    }

                    val expectedActor = when (state.phase) {
                        // During discards only the first pending player counts; if that is a human
                        // the loop stops even when later discarders are bots.
                        TurnPhase.ROBBER_DISCARD -> state.pendingDiscardPlayerIds.firstOrNull()
                        else -> state.activePlayer.id
                    }
                    val actorPlayer = expectedActor?.let { state.playerById(it) }
                    if (actorPlayer != null && actorPlayer.isBot) actorPlayer.id else null
                }

                // Breaking ends this coroutine; the next submit launches a new one.
                val botId = nextBotId ?: break

                if (botDelayMs > 0) delay(botDelayMs)

                // Re-checks the state under the lock, since it may have changed during the delay.
                val postExtraDelayMs: Long = mutex.withLock {
                    if (state.phase == TurnPhase.GAME_OVER ||
                        isWaitingForHumanTradeResponse(state) ||
                        isWaitingForHumanRobberDealResponse(state)
                    ) {
                        return@withLock null
                    }

                    val botPlayer = state.playerById(botId)
                    if (botPlayer == null || !botPlayer.isBot) return@withLock null

                    val expectedActor = when (state.phase) {
                        TurnPhase.ROBBER_DISCARD -> state.pendingDiscardPlayerIds.firstOrNull()
                        else -> state.activePlayer.id
                    }
                    if (expectedActor != botId) return@withLock null

                    val bot = BotFactory.forDifficulty(botPlayer.botDifficulty ?: BotDifficulty.MEDIUM)
                    val action = bot.chooseAction(state, botId, rng)
                    val botResult = GameReducer.reduce(state, botId, action, rng)
                    // A rejected bot action ends the loop without emitting an error.
                    if (botResult !is ReduceResult.Success) return@withLock null

                    val allEvents = botResult.events.toMutableList()
                    var resolved = botResult.newState
                    // Only the robber-deal reply adds events; events from the automatic trade
                    // answers are dropped.
                    resolved = autoResolveBotAndUnaffordableTradeResponses(resolved, rng)
                    resolved = applyBotRobberDealResponse(resolved, allEvents, rng)
                    applyNewStateLocked(resolved, allEvents)

                    computePostActionExtraDelayMs(
                        action = action,
                        events = allEvents,
                    )
                } ?: break

                if (postExtraDelayMs > 0L) {
                    delay(postExtraDelayMs)
                }
            }
        }
    }

    private fun computePostActionExtraDelayMs(
        action: GameAction,
        events: List<GameEvent>,
    ): Long {
        // With no bot delay, bots also play with no extra pauses.
        if (botDelayMs <= 0L) return 0L

        // Road and army events win over the action type: a RollDice that also moves Longest Road
        // waits 1 400 ms, not 2 200.
        val hasBigEvent = events.any {
            it is GameEvent.LongestRoadUpdated || it is GameEvent.LargestArmyUpdated
        }

        val baseMs = when {
            hasBigEvent -> 1_400L
            action is GameAction.RollDice -> 2_200L
            action is GameAction.PlayKnight -> 1_400L
            action is GameAction.PlayRoadBuilding -> 1_400L
            action is GameAction.PickMonopolyResource -> 1_400L
            action is GameAction.PickYearOfPlentyResources -> 1_400L
            action is GameAction.MoveRobber || action is GameAction.StealResource -> 750L
            action is GameAction.MaritimeTrade -> 700L
            action is GameAction.FinalizeDomesticTrade -> 700L
            action is GameAction.ProposeDomesticTrade -> 700L
            action is GameAction.ProposeRobberDeal -> 700L
            action is GameAction.BuildSettlement ||
                action is GameAction.UpgradeToCity ||
                action is GameAction.BuildRoad ||
                action is GameAction.PlaceInitialSettlement ||
                action is GameAction.PlaceInitialRoad -> 600L
            action is GameAction.EndTurn -> 500L
            else -> 0L
        }

        // Bases are tuned for the default 1 200 ms. Example: botDelayMs 600 gives scale 0.5, so a
        // RollDice pause becomes 1 100 ms.
        val scale = botDelayMs / 1_200.0
        return (baseMs * scale).toLong()
    }

    /**
     * Draws from rng, so it must run while mutex is held.
     */
    private fun emitEventBotReactions(state: GameState, newEvents: List<GameEvent>) {
        // Collects bot emoji reactions to game events and emits them after a short delay.
        val schedule = mutableListOf<Pair<String, EmojiReaction>>()
        for (event in newEvents) {
            when (event) {
                is GameEvent.ResourceStolen -> {
                    // continue here moves to the next event in the for loop.
                    val victim = state.playerById(event.victimId) ?: continue
                    if (!victim.isBot) continue
                    val reaction = if (rng.nextBoolean()) EmojiReaction.ANGRY else EmojiReaction.CRY
                    schedule += victim.id to reaction
                }
                is GameEvent.RobberDealAccepted -> {
                    val target = state.playerById(event.targetPlayerId) ?: continue
                    if (!target.isBot) continue
                    schedule += target.id to EmojiReaction.SWEAT
                }
                is GameEvent.RobberDealDeclined -> {
                    val target = state.playerById(event.targetPlayerId) ?: continue
                    if (!target.isBot) continue
                    val reaction = if (rng.nextBoolean()) EmojiReaction.ANGRY else EmojiReaction.LAUGH
                    schedule += target.id to reaction
                }
                is GameEvent.LongestRoadUpdated -> {
                    // A null owner means nobody holds the title now, so no reaction.
                    val ownerId = event.newOwnerId ?: continue
                    val owner = state.playerById(ownerId) ?: continue
                    if (!owner.isBot) continue
                    val reaction = if (rng.nextBoolean()) EmojiReaction.CROWN else EmojiReaction.CELEBRATE
                    schedule += owner.id to reaction
                }
                is GameEvent.LargestArmyUpdated -> {
                    val ownerId = event.newOwnerId ?: continue
                    val owner = state.playerById(ownerId) ?: continue
                    if (!owner.isBot) continue
                    val reaction = if (rng.nextBoolean()) EmojiReaction.CROWN else EmojiReaction.CELEBRATE
                    schedule += owner.id to reaction
                }
                else -> Unit
            }
        }

        if (schedule.isEmpty()) return

        // One coroutine emits all scheduled reactions in event order after 450 ms, which is not
        // scaled by botDelayMs; timestamps are taken at emit time.
        scope.launch {
            delay(450L)
            for ((botId, reaction) in schedule) {
                _emojiReactions.tryEmit(
                    PlayerEmojiReaction(
                        id = UUID.randomUUID().toString(),
                        playerId = botId,
                        emoji = reaction,
                        timestampMs = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    /**
     * Same first three checks and order as resolveHumanActorId; then the active player if local,
     * else the first local human, and in an all-bot game the first player (first throws if the
     * list is empty).
     */
    private fun determineViewer(state: GameState): String {
        if (state.phase == TurnPhase.ROBBER_DISCARD) {
            state.pendingDiscardPlayerIds.firstOrNull { it in localHumanIds }?.let { return it }
        }

        state.activeRobberDeal
            ?.takeIf { it.targetPlayerId in localHumanIds }
            ?.let { return it.targetPlayerId }

        state.activeTradeOffer?.let { offer ->
            localHumanIds.firstOrNull { id ->
                id != offer.fromPlayerId && offer.responses[id] == TradeOfferResponse.PENDING
            }?.let { return it }
        }

        if (state.activePlayer.id in localHumanIds) return state.activePlayer.id
        return localHumanIds.firstOrNull() ?: state.players.first().id
    }

    /**
     * After this, launches into the cancelled scope do not run, so bot turns and delayed emoji
     * stop, while the flows keep their last values.
     */
    override fun close() {
        scope.cancel()
    }
}
