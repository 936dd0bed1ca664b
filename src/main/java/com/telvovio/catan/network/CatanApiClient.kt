/*
 * Wraps the game server's REST endpoints and its table WebSocket behind suspend functions. Each
 * REST call goes through asGuest, which reads the current settings, reuses the cached identity or
 * calls signIn, adds a bearer token and hands the request to execute on the IO dispatcher. An
 * UNAUTHORIZED answer leads to one fresh sign-in and one retry. signIn writes signedInAs and
 * asGuest reads it. openTableSocket instead passes OkHttp's listener callbacks through a channel
 * that the calling coroutine drains.
 */
package com.telvovio.catan.network

import com.telvovio.catan.model.ApiErrorResponse
import com.telvovio.catan.model.ClientWsMessage
import com.telvovio.catan.model.CreateTableRequest
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GuestAuthRequest
import com.telvovio.catan.model.GuestAuthResponse
import com.telvovio.catan.model.JoinTableRequest
import com.telvovio.catan.model.ServerWsMessage
import com.telvovio.catan.model.TableEntryResponse
import com.telvovio.catan.model.TableSummary
import com.telvovio.catan.persistence.SettingsRepository
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The game server's REST calls and table WebSocket, at the stored server address. The guest signs
 * in once per run (and again when the display name changed or the server no longer knows the
 * token); the identity is saved with [SettingsRepository.saveGuestAuth].
 */
class CatanApiClient(private val settingsRepository: SettingsRepository) {
    /**
     * A single OkHttp client serves every REST call and socket, so they all share one connection
     * pool and dispatcher.
     */
    private val http = OkHttpClient()
    /**
     * Holds the result of the last successful signIn and stays null until one succeeds. asGuest
     * reuses it only on a first attempt, and only while its displayName still equals the stored
     * one.
     */
    private var signedInAs: GuestAuthResponse? = null

    /**
     * Both flags are always sent as "true" or "false". A null players value leaves that query
     * parameter out entirely.
     */
    suspend fun listTables(openOnly: Boolean, noPasscodeOnly: Boolean, players: Int?): ApiResult<List<TableSummary>> =
        asGuest(ListSerializer(TableSummary.serializer())) { url ->
            val query = url.newBuilder().addPathSegments("api/tables")
                .addQueryParameter("openOnly", openOnly.toString())
                .addQueryParameter("noPasscodeOnly", noPasscodeOnly.toString())
            players?.let { query.addQueryParameter("players", it.toString()) }
            Request.Builder().url(query.build())
        }

    suspend fun createTable(body: CreateTableRequest): ApiResult<TableEntryResponse> =
        asGuest(TableEntryResponse.serializer()) { url ->
            Request.Builder().url(url.newBuilder().addPathSegments("api/tables").build()).post(encode(CreateTableRequest.serializer(), body))
        }

    /** [idOrCode] is a table's id or its short code. */
    suspend fun joinTable(idOrCode: String, passcode: String?): ApiResult<TableEntryResponse> =
        asGuest(TableEntryResponse.serializer()) { url ->
            val path = url.newBuilder().addPathSegments("api/tables").addPathSegment(idOrCode).addPathSegment("join")
            // idOrCode is added as one path segment, so OkHttp percent-encodes any slash in it
            // instead of adding a path level.
            Request.Builder().url(path.build()).post(encode(JoinTableRequest.serializer(), JoinTableRequest(passcode)))
        }

    /**
     * Suspends while the table's socket lives: sends what [outbound] carries, hands each server
     * message to [onMessage] on the caller's dispatcher, and closes the socket when [outbound]
     * closes or the caller is cancelled. [onClosed] runs once the socket is gone.
     */
    suspend fun openTableSocket(
        tableId: String,
        ticket: String,
        outbound: ReceiveChannel<ClientWsMessage>,
        onOpen: () -> Unit,
        onMessage: (ServerWsMessage) -> Unit,
        onClosed: () -> Unit,
    ) = coroutineScope {
        // The address is read once per call, so changing the server setting later does not affect
        // a socket that is already open. The ticket travels as a query parameter.
        val url = settingsRepository.current().serverUrl.toHttpUrl().newBuilder()
            .addPathSegments("ws/tables").addPathSegment(tableId).addQueryParameter("ticket", ticket).build()
        // null stands for "the socket opened".
        val inbound = Channel<ServerWsMessage?>(Channel.UNLIMITED)
        // The listener runs on OkHttp's threads, so it only posts into the unlimited inbound
        // channel, where trySend never fails for lack of room. The handling happens in the calling
        // coroutine.
        val socket = http.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // OkHttp calls onOpen before it delivers any frame, so this null marker is
                    // queued ahead of every message.
                    inbound.trySend(null)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    inbound.trySend(json.decodeFromString(ServerWsMessage.serializer(), text))
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answering the server's close frame with 1000 completes the close handshake,
                    // and OkHttp then calls onClosed.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // Closing inbound ends the receive loop below, which then runs the finally
                    // block.
                    inbound.close()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A failure ends the loop just as a clean close does. The caller gets only
                    // onClosed, and the Throwable is not passed on.
                    inbound.close()
                }
            },
        )
        // The sender runs inside this coroutineScope, so openTableSocket cannot return until the
        // sender finishes or is cancelled.
        val sender = launch {
            for (msg in outbound) socket.send(json.encodeToString(ClientWsMessage.serializer(), msg))
            // Reached when the caller closes outbound. The server's close reply then leads to
            // onClosed, which ends the receive loop.
            socket.close(1000, null)
        }
        try {
            // Callbacks run here in arrival order. The loop ends when the listener closes inbound
            // or when the caller is cancelled.
            for (msg in inbound) if (msg == null) onOpen() else onMessage(msg)
        } finally {
            // Cancelling is required here: without it, coroutineScope would keep waiting for a
            // sender still suspended on an open outbound channel.
            sender.cancel()
            socket.close(1000, null)
            // This runs on every exit path, including failure and cancellation, so onClosed fires
            // once per call.
            onClosed()
        }
    }

    /** Signs in when needed, then makes the call with the guest's token; once more after a 401. */
    private suspend fun <T> asGuest(
        serializer: KSerializer<T>,
        request: (HttpUrl) -> Request.Builder,
    ): ApiResult<T> {
        // There are at most two passes. Pass 0 may reuse the cached identity, and pass 1 always
        // signs in again.
        for (attempt in 0..1) {
            val settings = settingsRepository.current()
            val base = settings.serverUrl.toHttpUrl()
            // For example, if the cache holds name "A" and the settings now say "B", takeIf yields
            // null and signIn runs with "B". A failed sign-in returns its error at once, with no
            // retry.
            val guest = signedInAs?.takeIf { attempt == 0 && it.displayName == settings.displayName }
                ?: when (val auth = signIn(base, settings.displayName, settings.guestToken)) {
                    is ApiResult.Ok -> auth.value
                    is ApiResult.Err -> return auth
                }
            val result = execute(request(base).header("Authorization", "Bearer ${guest.token}").build(), serializer)
            // Success, and any error other than UNAUTHORIZED, is returned straight away.
            if (result !is ApiResult.Err || result.code != ErrorCode.UNAUTHORIZED) return result
        }
        // Reached only when both passes came back UNAUTHORIZED.
        return ApiResult.Err(ErrorCode.UNAUTHORIZED)
    }

    private suspend fun signIn(base: HttpUrl, displayName: String, token: String?): ApiResult<GuestAuthResponse> {
        // This request carries no Authorization header; the stored token, which may be null, goes
        // in the body.
        val request = Request.Builder().url(base.newBuilder().addPathSegments("api/auth/guest").build())
            .post(encode(GuestAuthRequest.serializer(), GuestAuthRequest(displayName, token))).build()
        val result = execute(request, GuestAuthResponse.serializer())
        // The identity is saved and then cached. A failed sign-in leaves the previous cache as it
        // was.
        if (result is ApiResult.Ok) {
            settingsRepository.saveGuestAuth(result.value.playerId, result.value.displayName, result.value.token)
            signedInAs = result.value
        }
        return result
    }

    /** A refusal carries an ApiErrorResponse; no answer at all is a network error. */
    private suspend fun <T> execute(request: Request, serializer: KSerializer<T>): ApiResult<T> = withContext(Dispatchers.IO) {
        // OkHttp's blocking execute runs on Dispatchers.IO, so callers may be on the main thread.
        try {
            // use closes the response even when decoding throws.
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    ApiResult.Ok(json.decodeFromString(serializer, body))
                } else {
                    // A non-2xx body must decode as ApiErrorResponse. An empty or non-JSON body
                    // throws and becomes INTERNAL_ERROR below, without networkError.
                    ApiResult.Err(json.decodeFromString(ApiErrorResponse.serializer(), body).code)
                }
            }
        } catch (e: IOException) {
            // No response at all, such as a refused connection or a timeout, is the only case that
            // sets networkError.
            ApiResult.Err(ErrorCode.INTERNAL_ERROR, networkError = true)
        } catch (e: SerializationException) {
            ApiResult.Err(ErrorCode.INTERNAL_ERROR)
        }
    }

    private fun <T> encode(serializer: KSerializer<T>, body: T) =
        json.encodeToString(serializer, body).toRequestBody("application/json".toMediaType())

    companion object {
        /** The server's wire format (sealed types carry their class name as "type"). */
        val json = Json {
            // Maps with non-primitive keys are written as flat key-value arrays instead of
            // failing.
            allowStructuredMapKeys = true
            // Fields this client doesn't know are skipped instead of failing the decode.
            ignoreUnknownKeys = true
            // Properties left at their default values are still written out.
            encodeDefaults = true
        }
    }
}
