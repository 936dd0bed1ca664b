/*
 * STAND-IN GAME SERVER. This is not the real game server (that one is not part of this project):
 * it is a plain stand-in, kept in memory, so the app's online code can run against 127.0.0.1 in
 * development and tests. It plays the game with the project's own classes (BoardGenerator,
 * GameReducer, StateSanitizer, BotFactory, LocalGameSession's bot answers).
 * Start it as README.md says ("Stand-in game server"); main takes the port (default 8080).
 *
 * Protocol (the app's network client uses the same):
 * - Bodies and frames are JSON written by kotlinx-serialization with the model/ classes and
 *   Json { allowStructuredMapKeys = true; ignoreUnknownKeys = true; encodeDefaults = true }
 *   (StandInServer.json); sealed types carry "type" = the subclass's fully qualified name.
 * - POST /api/auth/guest  GuestAuthRequest -> GuestAuthResponse (no header needed; a known
 *   existingToken keeps its playerId and takes the new name).
 * - Every /api/tables call carries the header  Authorization: Bearer <GuestAuthResponse.token>
 * - GET  /api/tables?openOnly=<bool>&noPasscodeOnly=<bool>[&players=<3|4>] -> List<TableSummary>
 *   (listed tables only; openOnly: waiting with a free seat; players: config.maxPlayers).
 * - POST /api/tables  CreateTableRequest -> TableEntryResponse (the creator sits as host).
 * - POST /api/tables/{tableId or tableCode}/join  JoinTableRequest -> TableEntryResponse
 *   (a player already seated gets the table and his ticket again).
 * - A refusal is a status with an ApiErrorResponse body: 400 INVALID_DISPLAY_NAME,
 *   INVALID_TABLE_NAME, INVALID_PLAYER_COUNT or INTERNAL_ERROR (unreadable body); 401 UNAUTHORIZED;
 *   403 INVALID_PASSCODE; 404 TABLE_NOT_FOUND; 409 TABLE_FULL or TABLE_ALREADY_STARTED.
 * - WebSocket: ws://<host>:<port>/ws/tables/{tableId}?ticket=<wsTicket> (unknown ticket: 401, no
 *   upgrade). The ticket may connect again; a new connection replaces the older one. One text
 *   frame is one ClientWsMessage (to the server) or ServerWsMessage (to the client). On connect
 *   every seat gets the LobbySnapshot (waiting) or its own GameSnapshot (game started); refusals
 *   come back as ActionRejected to the sender only; during a game TimerTick counts down the turn
 *   timer once a second, and at zero the waiting player's move is made for him.
 */
package com.telvovio.catan.stubs

import com.telvovio.catan.ai.BotFactory
import com.telvovio.catan.engine.BoardGenerator
import com.telvovio.catan.engine.GameReducer
import com.telvovio.catan.engine.ReduceResult
import com.telvovio.catan.engine.StateSanitizer
import com.telvovio.catan.game.LocalGameSession
import com.telvovio.catan.model.ApiErrorResponse
import com.telvovio.catan.model.BotDifficulty
import com.telvovio.catan.model.ClientWsMessage
import com.telvovio.catan.model.CreateTableRequest
import com.telvovio.catan.model.DigitNormalizer
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameAction
import com.telvovio.catan.model.GameConfig
import com.telvovio.catan.model.GameState
import com.telvovio.catan.model.GuestAuthRequest
import com.telvovio.catan.model.GuestAuthResponse
import com.telvovio.catan.model.JoinTableRequest
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerEmojiReaction
import com.telvovio.catan.model.PlayerSetupSpec
import com.telvovio.catan.model.SeatInfo
import com.telvovio.catan.model.SeatType
import com.telvovio.catan.model.ServerWsMessage
import com.telvovio.catan.model.TableConfig
import com.telvovio.catan.model.TableDetail
import com.telvovio.catan.model.TableEntryResponse
import com.telvovio.catan.model.TableStatus
import com.telvovio.catan.model.TableSummary
import com.telvovio.catan.model.TradeOfferResponse
import com.telvovio.catan.model.TurnPhase
import java.net.InetAddress
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Starts the stand-in on 127.0.0.1 at the port given (default 8080) and serves until killed. */
fun main(args: Array<String>) {
    val url = StandInServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in game server (not the real one) listening on $url")
    Thread.currentThread().join()
}

/** Every request and socket callback runs under [lock]; bots and the turn timer run in [scope]. */
class StandInServer(private val botDelayMs: Long = 800L, private val rng: Random = Random.Default) {

    private class Table(
        val id: String,
        val code: String,
        var name: String,
        var isListed: Boolean,
        var passcode: String?,
        var config: TableConfig,
    ) {
        var seats: List<SeatInfo> = emptyList()
        val sockets = mutableMapOf<String, WebSocket>()
        var status = TableStatus.WAITING
        var game: GameState? = null
        var secondsLeft: Int? = null
        var botJob: Job? = null
    }

    private val lock = Any()
    private val guests = mutableMapOf<String, GuestAuthResponse>()
    private val tables = linkedMapOf<String, Table>()
    private val tickets = mutableMapOf<String, Pair<String, String>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val server = MockWebServer()

    /** Port 0 picks a free port. Returns the base URL, e.g. http://127.0.0.1:8080 */
    fun start(port: Int = 8080): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { route(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        scope.launch {
            while (isActive) {
                delay(1_000L)
                synchronized(lock) { tables.values.toList().forEach { tick(it) } }
            }
        }
        return "http://127.0.0.1:${server.port}"
    }

    fun close() {
        scope.cancel()
        server.shutdown()
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return refuse(404, ErrorCode.INTERNAL_ERROR)
        val path = url.pathSegments
        val post = request.method == "POST"
        return try {
            when {
                post && path == listOf("api", "auth", "guest") -> guestAuth(read(request))
                !post && path.size == 3 && path[0] == "ws" && path[1] == "tables" ->
                    openSocket(path[2], url.queryParameter("ticket"))
                path.size >= 2 && path[0] == "api" && path[1] == "tables" -> {
                    val guest = guests[request.getHeader("Authorization")?.removePrefix("Bearer ")]
                        ?: return refuse(401, ErrorCode.UNAUTHORIZED)
                    when {
                        !post && path.size == 2 -> listTables(url)
                        post && path.size == 2 -> createTable(guest, read(request))
                        post && path.size == 4 && path[3] == "join" -> joinTable(guest, path[2], read(request))
                        else -> refuse(404, ErrorCode.INTERNAL_ERROR)
                    }
                }
                else -> refuse(404, ErrorCode.INTERNAL_ERROR)
            }
        } catch (e: IllegalArgumentException) {
            refuse(400, ErrorCode.INTERNAL_ERROR, e.message)
        }
    }

    private fun guestAuth(body: GuestAuthRequest): MockResponse {
        val name = body.displayName.trim()
        if (name.isEmpty() || name.length > 24) return refuse(400, ErrorCode.INVALID_DISPLAY_NAME)
        val token = body.existingToken?.takeIf { it in guests } ?: UUID.randomUUID().toString()
        val guest = GuestAuthResponse(guests[token]?.playerId ?: UUID.randomUUID().toString(), name, token)
        guests[token] = guest
        return ok(guest)
    }

    private fun listTables(url: HttpUrl): MockResponse {
        val openOnly = url.queryParameter("openOnly") == "true"
        val noPasscodeOnly = url.queryParameter("noPasscodeOnly") == "true"
        val players = url.queryParameter("players")?.toIntOrNull()
        return ok(
            tables.values.filter { it.isListed }.map { summary(it) }.filter {
                (!openOnly || (it.status == TableStatus.WAITING && it.seatedCount < it.config.maxPlayers)) &&
                    (!noPasscodeOnly || !it.hasPasscode) &&
                    (players == null || it.config.maxPlayers == players)
            },
        )
    }

    private fun createTable(guest: GuestAuthResponse, body: CreateTableRequest): MockResponse {
        val name = body.name.trim()
        if (name.isEmpty() || name.length > 36) return refuse(400, ErrorCode.INVALID_TABLE_NAME)
        if (body.config.maxPlayers !in 3..4) return refuse(400, ErrorCode.INVALID_PLAYER_COUNT)
        val code = generateSequence { (1..6).map { CODE_CHARS[rng.nextInt(CODE_CHARS.length)] }.joinToString("") }
            .first { c -> tables.values.none { it.code == c } }
        val passcode = DigitNormalizer.normalizePasscode(body.passcode)
        val table = Table(UUID.randomUUID().toString(), code, name, body.isListed, passcode, body.config)
        tables[table.id] = table
        return seat(table, guest, isHost = true)
    }

    private fun joinTable(guest: GuestAuthResponse, idOrCode: String, body: JoinTableRequest): MockResponse {
        val code = DigitNormalizer.normalizePasscode(idOrCode.trim())?.uppercase()
        val table = tables[idOrCode] ?: tables.values.firstOrNull { it.code == code }
            ?: return refuse(404, ErrorCode.TABLE_NOT_FOUND)
        if (table.seats.any { it.playerId == guest.playerId }) return entry(table, guest.playerId)
        if (table.status != TableStatus.WAITING) return refuse(409, ErrorCode.TABLE_ALREADY_STARTED)
        if (table.passcode != null && DigitNormalizer.normalizePasscode(body.passcode) != table.passcode) {
            return refuse(403, ErrorCode.INVALID_PASSCODE)
        }
        if (table.seats.size >= table.config.maxPlayers) return refuse(409, ErrorCode.TABLE_FULL)
        return seat(table, guest, isHost = false)
    }

    private fun seat(t: Table, guest: GuestAuthResponse, isHost: Boolean): MockResponse {
        t.seats += SeatInfo(
            t.seats.size, guest.playerId, guest.displayName, SeatType.HUMAN, freeColor(t), isHost = isHost,
        )
        broadcast(t)
        return entry(t, guest.playerId)
    }

    /** One ticket per seat, kept for as long as the player sits there. */
    private fun entry(t: Table, playerId: String): MockResponse {
        val ticket = tickets.entries.firstOrNull { it.value == t.id to playerId }?.key
            ?: UUID.randomUUID().toString().also { tickets[it] = t.id to playerId }
        return ok(TableEntryResponse(detail(t), ticket))
    }

    private fun openSocket(tableId: String, ticket: String?): MockResponse {
        val (ticketTableId, playerId) = tickets[ticket] ?: return refuse(401, ErrorCode.UNAUTHORIZED)
        if (ticketTableId != tableId) return refuse(401, ErrorCode.UNAUTHORIZED)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    val t = tables[tableId]?.takeIf { table -> table.seats.any { it.playerId == playerId } }
                    if (t == null) {
                        webSocket.close(1000, "gone")
                    } else {
                        t.sockets.put(playerId, webSocket)?.close(1000, "replaced")
                        broadcast(t)
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                val t = tables[tableId]?.takeIf { it.sockets[playerId] === webSocket } ?: return@synchronized
                val error = try {
                    handle(t, playerId, json.decodeFromString(ClientWsMessage.serializer(), text))
                } catch (e: IllegalArgumentException) {
                    ErrorCode.INTERNAL_ERROR
                }
                if (error != null) send(webSocket, ServerWsMessage.ActionRejected(error))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)

            private fun dropped(webSocket: WebSocket) = synchronized(lock) {
                val t = tables[tableId]?.takeIf { it.sockets[playerId] === webSocket } ?: return@synchronized
                t.sockets.remove(playerId)
                broadcast(t)
            }
        })
    }

    /** Returns the refusal for the sender, or null when the message was carried out. */
    private fun handle(t: Table, playerId: String, msg: ClientWsMessage): ErrorCode? {
        val me = t.seats.firstOrNull { it.playerId == playerId } ?: return ErrorCode.SEAT_NOT_FOUND
        val hostOnly = msg is ClientWsMessage.AddBot || msg is ClientWsMessage.RemoveSeat ||
            msg is ClientWsMessage.StartGame || msg is ClientWsMessage.UpdatePasscode ||
            msg is ClientWsMessage.UpdateTableConfig
        if (hostOnly && !me.isHost) return ErrorCode.NOT_TABLE_HOST
        val waitingOnly = hostOnly && msg !is ClientWsMessage.UpdatePasscode ||
            msg is ClientWsMessage.SelectColor || msg is ClientWsMessage.SetReady
        if (waitingOnly && t.status != TableStatus.WAITING) return ErrorCode.TABLE_ALREADY_STARTED
        when (msg) {
            is ClientWsMessage.SelectColor -> {
                if (t.seats.any { it.color == msg.color && it.playerId != playerId }) return ErrorCode.COLOR_TAKEN
                t.seats = t.seats.map { if (it.playerId == playerId) it.copy(color = msg.color) else it }
            }
            is ClientWsMessage.SetReady ->
                t.seats = t.seats.map { if (it.playerId == playerId) it.copy(isReady = msg.ready) else it }
            ClientWsMessage.LeaveTable -> when (t.status) {
                TableStatus.WAITING -> removeSeat(t, playerId)
                else -> t.sockets[playerId]?.close(1000, "left")
            }
            ClientWsMessage.StartGame -> startGame(t)?.let { return it }
            is ClientWsMessage.AddBot -> {
                if (t.seats.size >= t.config.maxPlayers) return ErrorCode.TABLE_FULL
                t.seats += SeatInfo(
                    t.seats.size, "bot-" + UUID.randomUUID(), "Bot ${t.seats.size + 1}", SeatType.BOT,
                    freeColor(t), botDifficulty = msg.difficulty, isReady = true,
                )
            }
            is ClientWsMessage.RemoveSeat -> {
                val seat = t.seats.getOrNull(msg.seatIndex)?.takeIf { !it.isHost } ?: return ErrorCode.SEAT_NOT_FOUND
                t.sockets[seat.playerId]?.let { send(it, ServerWsMessage.KickedFromTable) }
                removeSeat(t, seat.playerId)
            }
            is ClientWsMessage.UpdatePasscode -> t.passcode = DigitNormalizer.normalizePasscode(msg.newPasscode)
            is ClientWsMessage.UpdateTableConfig -> {
                if (msg.config.maxPlayers !in maxOf(3, t.seats.size)..4) return ErrorCode.INVALID_PLAYER_COUNT
                t.config = msg.config
                msg.isListed?.let { t.isListed = it }
            }
            is ClientWsMessage.SendEmoji -> {
                val reaction =
                    PlayerEmojiReaction(UUID.randomUUID().toString(), playerId, msg.emoji, System.currentTimeMillis())
                t.sockets.values.forEach { send(it, ServerWsMessage.EmojiBroadcast(reaction)) }
                return null
            }
            is ClientWsMessage.SubmitGameAction -> {
                val game = t.game ?: return ErrorCode.WRONG_PHASE
                if (msg.expectedVersion != game.version) return ErrorCode.STALE_VERSION
                return play(t, playerId, msg.action)
            }
            ClientWsMessage.RequestSync -> {
                sendState(t, playerId)
                return null
            }
        }
        broadcast(t)
        return null
    }

    /** Drops the seat and its ticket; the first human left becomes host, a table of bots closes. */
    private fun removeSeat(t: Table, playerId: String) {
        t.sockets.remove(playerId)?.close(1000, "left")
        tickets.values.remove(t.id to playerId)
        t.seats = t.seats.filter { it.playerId != playerId }.mapIndexed { i, s -> s.copy(seatIndex = i) }
        if (t.seats.none { it.isHost }) {
            val heir = t.seats.firstOrNull { it.type == SeatType.HUMAN }
            t.seats = t.seats.map { if (it === heir) it.copy(isHost = true) else it }
        }
        if (t.seats.none { it.type == SeatType.HUMAN }) {
            tables.remove(t.id)
            t.botJob?.cancel()
        }
    }

    private fun startGame(t: Table): ErrorCode? {
        if (t.seats.size < 3) return ErrorCode.NOT_ENOUGH_PLAYERS
        if (t.seats.any { it.type == SeatType.HUMAN && !it.isHost && !it.isReady }) return ErrorCode.PLAYERS_NOT_READY
        val players = t.seats.map {
            PlayerSetupSpec(
                it.playerId, it.displayName, it.color, it.type == SeatType.BOT, it.botDifficulty,
            )
        }
        val config = GameConfig(players, t.config.boardMode, t.config.friendlyRobber, t.config.robberDealsEnabled)
        t.game = BoardGenerator.createNewGame(t.id, config, rng)
        t.status = TableStatus.IN_GAME
        t.secondsLeft = t.config.normalizedTurnTimerSeconds()
        runBots(t)
        return null
    }

    /** One move through the reducer, then the bots' answers as LocalGameSession gives them. */
    private fun play(t: Table, actorId: String, action: GameAction): ErrorCode? {
        val result = GameReducer.reduce(t.game ?: return ErrorCode.WRONG_PHASE, actorId, action, rng)
        if (result is ReduceResult.Invalid) return result.error
        result as ReduceResult.Success
        var next = LocalGameSession.autoResolveBotAndUnaffordableTradeResponses(result.newState, rng)
        next = LocalGameSession.applyBotRobberDealResponse(next, result.events.toMutableList(), rng)
        t.game = next
        val over = next.phase == TurnPhase.GAME_OVER
        if (over) t.status = TableStatus.FINISHED
        t.secondsLeft = if (over) null else t.config.normalizedTurnTimerSeconds()
        broadcast(t)
        runBots(t)
        return null
    }

    /** One loop per table while a bot is due; it stops when none is, or a bot's move is refused. */
    private fun runBots(t: Table) {
        if (t.botJob != null) return
        t.botJob = scope.launch {
            do {
                delay(botDelayMs)
                val acted = synchronized(lock) {
                    val game = t.game
                    val botId = game?.let { dueBot(it) }
                    val done = game == null || botId == null || tables[t.id] !== t ||
                        play(t, botId, botMove(game, botId)) != null
                    if (done) t.botJob = null
                    !done
                }
            } while (acted)
        }
    }

    private fun dueBot(g: GameState): String? {
        if (g.phase == TurnPhase.GAME_OVER || LocalGameSession.isWaitingForHumanTradeResponse(g) ||
            LocalGameSession.isWaitingForHumanRobberDealResponse(g)
        ) {
            return null
        }
        val id = if (g.phase == TurnPhase.ROBBER_DISCARD) {
            g.pendingDiscardPlayerIds.firstOrNull { g.playerById(it)?.isBot == true }
        } else {
            g.activePlayer.id
        }
        return id?.takeIf { g.playerById(it)?.isBot == true }
    }

    private fun botMove(g: GameState, playerId: String): GameAction {
        val bot = BotFactory.forDifficulty(g.playerById(playerId)?.botDifficulty ?: BotDifficulty.MEDIUM)
        return bot.chooseAction(g, playerId, rng)
    }

    /** The turn timer: at zero an open deal or offer is declined, else a bot moves for the player. */
    private fun tick(t: Table) {
        val g = t.game ?: return
        val left = (t.secondsLeft ?: return) - 1
        if (left < 0) return
        t.secondsLeft = left
        t.sockets.values.forEach { send(it, ServerWsMessage.TimerTick(left)) }
        if (left > 0) return
        val deal = g.activeRobberDeal
        val offer = g.activeTradeOffer
        val responder = offer?.responses?.entries
            ?.firstOrNull { it.key != offer.fromPlayerId && it.value == TradeOfferResponse.PENDING }?.key
        val actorId = deal?.targetPlayerId ?: responder
            ?: (if (g.phase == TurnPhase.ROBBER_DISCARD) g.pendingDiscardPlayerIds.firstOrNull() else g.activePlayer.id)
            ?: return
        val action = when {
            deal != null -> GameAction.RespondToRobberDeal(deal.id, false)
            offer != null && responder != null -> GameAction.RespondToTrade(offer.id, false)
            else -> botMove(g, actorId)
        }
        if (play(t, actorId, action) != null) t.secondsLeft = t.config.normalizedTurnTimerSeconds()
    }

    /** Sends every connected seat its view: the lobby while waiting, its own game view after. */
    private fun broadcast(t: Table) {
        t.game = t.game?.let { g ->
            g.copy(players = g.players.map { it.copy(connected = it.isBot || it.id in t.sockets) })
        }
        t.sockets.keys.forEach { sendState(t, it) }
    }

    private fun sendState(t: Table, playerId: String) {
        val socket = t.sockets[playerId] ?: return
        val game = t.game
        send(
            socket,
            if (game == null) {
                ServerWsMessage.LobbySnapshot(detail(t))
            } else {
                ServerWsMessage.GameSnapshot(StateSanitizer.forPlayer(game, playerId), t.secondsLeft)
            },
        )
    }

    private fun summary(t: Table) = TableSummary(
        t.id, t.code, t.name, t.seats.firstOrNull { it.isHost }?.displayName.orEmpty(), t.passcode != null,
        t.config, t.status, t.seats.size,
    )

    private fun detail(t: Table) = TableDetail(
        summary(t),
        t.seats.map { if (it.type == SeatType.HUMAN) it.copy(isConnected = it.playerId in t.sockets) else it },
    )

    private fun freeColor(t: Table) = PlayerColor.entries.first { c -> t.seats.none { it.color == c } }

    private fun send(socket: WebSocket, msg: ServerWsMessage) {
        socket.send(json.encodeToString(ServerWsMessage.serializer(), msg))
    }

    private inline fun <reified T> read(request: RecordedRequest): T = json.decodeFromString(request.body.readUtf8())

    private inline fun <reified T> ok(body: T): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.encodeToString(body))

    private fun refuse(status: Int, code: ErrorCode, message: String? = null): MockResponse =
        ok(ApiErrorResponse(code, message)).setResponseCode(status)

    companion object {
        /** The wire format; the app's client must use the same settings. */
        val json = Json {
            allowStructuredMapKeys = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
