/*
 * Tests online play from Home against a StandInServer whose URL is written into the app's
 * DataStore before each test and cleared after it. Other seats are played by Guest, which
 * authenticates over HTTP and creates or joins tables through REST paths. Guest then keeps a
 * WebSocket open, and its lobby snapshots update its table field. Tests can therefore wait on what
 * the server tells that guest as well as on the screen. Waits poll every 100 ms and let the UI
 * idle, for up to 20 seconds.
 */
package com.telvovio.catan.lobby

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.MainActivity
import com.telvovio.catan.model.*
import com.telvovio.catan.persistence.dataStore
import com.telvovio.catan.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Online play from Home against the stand-in server; the other players are plain OkHttp guests. */
@RunWith(AndroidJUnit4::class)
class OnlineTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = StandInServer()
    private lateinit var url: String

    @Before
    fun pointAtStandIn() = runBlocking<Unit> {
        // start(0) returns the base URL that both the app and the guests use.
        url = server.start(0)
        rule.activity.dataStore.edit { it[stringPreferencesKey("server_url")] = url }
    }

    @After
    fun stop() = runBlocking<Unit> {
        // Clearing every preference drops the server URL and anything else the test stored before
        // the server closes.
        rule.activity.dataStore.edit { it.clear() }
        server.close()
    }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Unlike GameDriver's await, this one idles the UI instead of stepping the compose clock frame
     * by frame.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
            rule.waitForIdle()
        }
    }

    private fun playOnline() {
        // Home's buttons are tapped only after 3 s of compose clock time.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("Play online").performClick()
    }

    @Test
    fun tablesListAndFilterAndAWrongPasscodeIsRefused() {
        // The list comes in creation order, and a small screen shows only its first row.
        val code = Guest(url, "Bob").run { create("Locked Three", "1234", 3); table!!.summary.tableCode }
        Guest(url, "Ann").create("Open Four", null, 4)
        playOnline()
        await { has("Locked Three") }
        // The join card starts below the top bar, not under it.
        assertTrue(rule.onNodeWithText("Join a game").getBoundsInRoot().top >= rule.onNodeWithText("Online tables").getBoundsInRoot().bottom)
        // The No passcode filter must hide Bob's locked table. "1/4 players" counts Ann alone in
        // the open one.
        rule.onNodeWithText("No passcode").performClick()
        await { !has("Locked Three") && has("Open Four") && has("1/4 players") }
        rule.onNodeWithText("Join with code").performTextInput(code)
        // The Join button is found among the code field's siblings.
        rule.onNodeWithText("Join with code").onSiblings().filterToOne(hasText("Join")).performClick()
        // 0000 does not match 1234, so the server refuses it.
        rule.onNodeWithText("Enter passcode").performTextInput("0000")
        rule.onNode(hasText("Join") and hasAnyAncestor(isDialog())).performClick()
        await { has("Wrong passcode.") }
    }

    @Test
    fun anUnreachableServerOffersRetry() {
        // Closing the server first leaves the app's URL pointing at a port where nothing answers.
        server.close()
        playOnline()
        await { has("Server unavailable") && has("Retry") }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi") // room for the board; a dialog's text field freezes with it (robolectric#8460)
    fun createdTableFillsStartsAndTakesAMove() {
        playOnline()
        await { has("No open tables") }
        rule.onNodeWithText("Create table", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Table name").performTextInput("My Table")
        rule.onNodeWithText("3 players").performClick()
        rule.onNode(hasText("Create table") and hasClickAction()).performClick()
        await { has("Host") }
        val guest = Guest(url, "Guest")
        // The guest joins the only listed table, the one the app just created.
        guest.join(guest.tables().single().tableId)
        await { has("Guest") && has("Not ready") }
        rule.onNodeWithText("Add bot").performClick()
        await { has("Bot 3") }
        rule.onNodeWithText("Choose your colour").onSiblings().filter(hasClickAction())[3].performClick()
        // The fourth clickable sibling of the colour heading is tapped; the wait checks that the
        // first seat in the guest's snapshot turns WHITE.
        await { guest.table?.seats?.first()?.color == PlayerColor.WHITE }
        // The guest readies over its socket, and the host's screen must then show Ready.
        guest.send(ClientWsMessage.SetReady(true))
        await { has("Ready") }
        rule.onNodeWithText("Start game").performClick()
        await { has("Place a settlement") }
        val board = rule.onNodeWithTag("game_board")
        val size = board.fetchSemanticsNode().size
        // The same grid scan as GameDriver.tapBoardUntil, except Confirm is checked before each
        // tap.
        for (y in size.height / 4 until size.height * 3 / 4 step 80) for (x in 40 until size.width step 80) {
            if (has("Confirm")) break
            board.performTouchInput { click(Offset(x.toFloat(), y.toFloat())) }
        }
        rule.onNodeWithText("Confirm").performClick()
        await { has("Place a road") }
    }

    @Test
    fun hostChangesThePasscode() {
        playOnline()
        await { has("No open tables") }
        rule.onNodeWithText("Create table", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Table name").performTextInput("My Table")
        rule.onNode(hasText("Create table") and hasClickAction()).performClick()
        await { has("Host") }
        // The second clickable sibling of the "Code" label opens the passcode dialog.
        rule.onNodeWithText("Code ", substring = true).onSiblings().filter(hasClickAction())[1].performClick()
        rule.onNode(hasText("Change passcode") and hasAnyAncestor(isDialog())).assertExists()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("4321")
        rule.onNodeWithText("Confirm").performClick()
        // "Locked" shows once a passcode is set.
        await { has("Locked") }
    }

    @Test
    fun leavingATableFreesTheSeat() {
        // Ann hosts an open table with four seats. The seat count in her snapshot tracks who sits
        // there.
        val host = Guest(url, "Ann").apply { create("Ann's table", null, 4) }
        playOnline()
        await { has("Ann's table") }
        rule.onNodeWithText("Ann's table").performClick()
        await { host.table?.seats?.size == 2 && has("Choose your colour") }
        // The first clickable sibling of the table name is used as the leave control; Ann's seat
        // count must drop back to 1.
        rule.onNodeWithText("Ann's table").onSiblings().filter(hasClickAction()).onFirst().performClick()
        await { host.table?.seats?.size == 1 && has("Online tables") }
        // The system back leaves as well.
        rule.onNodeWithText("Ann's table").performClick()
        await { host.table?.seats?.size == 2 && has("Choose your colour") }
        // Sends a system back on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        await { host.table?.seats?.size == 1 && has("Online tables") }
    }
}

/** A player at the stand-in speaking its protocol directly; [table] follows its lobby snapshots. */
private class Guest(private val base: String, name: String) {
    private val http = OkHttpClient()
    private val json = StandInServer.json
    /**
     * Empty until init has authenticated, so the auth call itself carries an empty Bearer value.
     */
    private var token = ""
    private lateinit var socket: WebSocket
    /**
     * Written by the socket listener on OkHttp's thread and read by the test thread.
     */
    @Volatile var table: TableDetail? = null

    init {
        token = json.decodeFromString<GuestAuthResponse>(call("api/auth/guest", json.encodeToString(GuestAuthRequest(name)))).token
    }

    /**
     * A blocking call that posts when a body is given and gets otherwise; it returns the response
     * body as text.
     */
    private fun call(path: String, body: String?): String = http.newCall(
        Request.Builder().url("$base/$path").header("Authorization", "Bearer $token")
            .apply { if (body != null) post(body.toRequestBody()) }.build(),
    ).execute().use { it.body!!.string() }

    fun tables(): List<TableSummary> = json.decodeFromString(call("api/tables", null))

    fun create(name: String, passcode: String?, players: Int) =
        sit(call("api/tables", json.encodeToString(CreateTableRequest(name, true, passcode, TableConfig(maxPlayers = players)))))

    /**
     * Joining posts an empty JSON object.
     */
    fun join(tableId: String) = sit(call("api/tables/$tableId/join", "{}"))

    fun send(msg: ClientWsMessage) = socket.send(json.encodeToString(msg))

    /**
     * Stores the table from the entry response, then opens the table's socket with its wsTicket.
     */
    private fun sit(body: String) {
        val entry = json.decodeFromString<TableEntryResponse>(body)
        table = entry.table
        val request = Request.Builder().url("$base/ws/tables/${entry.table.summary.tableId}?ticket=${entry.wsTicket}").build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            // Only LobbySnapshot messages replace table; any other message is ignored.
            override fun onMessage(webSocket: WebSocket, text: String) {
                (json.decodeFromString<ServerWsMessage>(text) as? ServerWsMessage.LobbySnapshot)?.let { table = it.table }
            }
        })
    }
}
