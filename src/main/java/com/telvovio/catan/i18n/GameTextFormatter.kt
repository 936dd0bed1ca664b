/*
 * Turns game model values (enums, error codes, table summaries and game events) into display
 * strings drawn from Android string resources. Each resource lookup uses the given context, so the
 * text follows that context's configuration; localeOf reads the first locale in its list. Counts
 * pass through num, which hands that locale to NumberFormatter so digits match the language, and
 * player names pass through wrapName, which bidi-wraps them so a name in one script keeps its
 * order inside text in another. formatEvent builds on the other helpers: it turns player ids into
 * names, formats counts, and picks a log template for each event type, returning null for events
 * kept out of the log. The object holds no state, so every call depends only on its arguments.
 */
package com.telvovio.catan.i18n

import android.content.Context
import androidx.core.text.BidiFormatter
import com.telvovio.catan.R
import com.telvovio.catan.model.BotDifficulty
import com.telvovio.catan.model.DevCardType
import com.telvovio.catan.model.ErrorCode
import com.telvovio.catan.model.GameEvent
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PublicPlayerInfo
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.TableStatus
import com.telvovio.catan.model.TableSummary
import com.telvovio.catan.model.TerrainType
import java.util.Locale

/**
 * Builds every localized piece of game text: resource / terrain names, dev-card names+
 * descriptions, colors, bot difficulties, error codes, and the game event log.
 */
object GameTextFormatter {

    /** The locale currently driving resource lookups and digit formatting. */
    fun localeOf(context: Context): Locale = context.resources.configuration.locales[0]

    /** Wraps a player name so it renders correctly inside text of either direction. */
    fun wrapName(name: String, locale: Locale): String =
        BidiFormatter.getInstance(locale).unicodeWrap(name)

    // ── Resources & numbers ──────────────────────────────────────────────────

    /** An [Int] formatted for the current locale. */
    fun num(context: Context, value: Int): String =
        NumberFormatter.formatInt(value, localeOf(context))

    /**
     * The when has no else, so it must cover every ResourceType; adding a resource fails to
     * compile here until it gets a string. formatEvent also calls this for robber deals, maritime
     * trades, monopoly and year of plenty lines.
     */
    fun resourceName(context: Context, res: ResourceType): String = context.getString(
        when (res) {
            ResourceType.LUMBER -> R.string.res_lumber
            ResourceType.BRICK -> R.string.res_brick
            ResourceType.WOOL -> R.string.res_wool
            ResourceType.GRAIN -> R.string.res_grain
            ResourceType.ORE -> R.string.res_ore
        }
    )

    /**
     * Like resourceName, this is an exhaustive when with no else, so a new TerrainType must be
     * given a string here before the code compiles.
     */
    fun terrainName(context: Context, terrain: TerrainType): String = context.getString(
        when (terrain) {
            TerrainType.FOREST -> R.string.terrain_forest
            TerrainType.HILLS -> R.string.terrain_hills
            TerrainType.PASTURE -> R.string.terrain_pasture
            TerrainType.FIELDS -> R.string.terrain_fields
            TerrainType.MOUNTAINS -> R.string.terrain_mountains
            TerrainType.DESERT -> R.string.terrain_desert
        }
    )

    // ── Dev cards & players ──────────────────────────────────────────────────

    fun devCardName(context: Context, card: DevCardType): String = context.getString(
        when (card) {
            // formatEvent reuses this name in the log line for a played dev card, so renaming a
            // card's string also changes that log text.
            DevCardType.KNIGHT -> R.string.dev_knight
            DevCardType.VICTORY_POINT -> R.string.dev_vp
            DevCardType.ROAD_BUILDING -> R.string.dev_road_building
            DevCardType.YEAR_OF_PLENTY -> R.string.dev_year_of_plenty
            DevCardType.MONOPOLY -> R.string.dev_monopoly
        }
    )

    /**
     * Keyed to the same cards as devCardName, and both whens are exhaustive, so a new DevCardType
     * needs both a name string and a description string.
     */
    fun devCardDesc(context: Context, card: DevCardType): String = context.getString(
        when (card) {
            DevCardType.KNIGHT -> R.string.dev_knight_desc
            DevCardType.VICTORY_POINT -> R.string.dev_vp_desc
            DevCardType.ROAD_BUILDING -> R.string.dev_road_building_desc
            DevCardType.YEAR_OF_PLENTY -> R.string.dev_year_of_plenty_desc
            DevCardType.MONOPOLY -> R.string.dev_monopoly_desc
        }
    )

    /**
     * Each of the four PlayerColor values maps to its own string; there is no fallback, so a new
     * color must be added here.
     */
    fun colorName(context: Context, color: PlayerColor): String = context.getString(
        when (color) {
            PlayerColor.RED -> R.string.color_red
            PlayerColor.BLUE -> R.string.color_blue
            PlayerColor.ORANGE -> R.string.color_orange
            PlayerColor.WHITE -> R.string.color_white
        }
    )

    /**
     * Exhaustive over the three difficulties, so a new BotDifficulty fails to compile until it is
     * mapped.
     */
    fun botDifficultyName(context: Context, difficulty: BotDifficulty): String = context.getString(
        when (difficulty) {
            BotDifficulty.EASY -> R.string.bot_easy
            BotDifficulty.MEDIUM -> R.string.bot_medium
            BotDifficulty.HARD -> R.string.bot_hard
        }
    )

    /** Seats taken of the table's seats, e.g. "2/4 players". */
    fun tableSlots(context: Context, table: TableSummary): String =
        context.getString(R.string.table_slots, num(context, table.seatedCount), num(context, table.config.maxPlayers))

    /**
     * Reads only table.status; the seat counts are formatted separately by tableSlots.
     */
    fun tableStatus(context: Context, table: TableSummary): String = context.getString(
        when (table.status) {
            TableStatus.WAITING -> R.string.table_status_waiting
            TableStatus.IN_GAME -> R.string.table_status_in_game
            TableStatus.FINISHED -> R.string.table_status_finished
        }
    )

    // ── Errors ───────────────────────────────────────────────────────────────

    /** Localized, user-facing message for an [ErrorCode]. */
    fun errorMessage(context: Context, error: ErrorCode): String = context.getString(
        when (error) {
            // Codes listed here get their own message, and some share one. The else branch sends
            // any ErrorCode not named below to err_generic, so a newly added code compiles without
            // a mapping and silently shows the generic text until a case is added.
            ErrorCode.NOT_YOUR_TURN -> R.string.err_not_your_turn
            ErrorCode.WRONG_PHASE -> R.string.err_wrong_phase
            // All three invalid-location codes (vertex, edge, hex) show the same "invalid spot"
            // message, so the user cannot tell which kind of spot was wrong.
            ErrorCode.INVALID_VERTEX,
            ErrorCode.INVALID_EDGE,
            ErrorCode.INVALID_HEX -> R.string.err_invalid_spot

            ErrorCode.DISTANCE_RULE_VIOLATION -> R.string.err_distance_rule
            ErrorCode.NOT_CONNECTED_TO_ROAD -> R.string.err_not_connected
            ErrorCode.NOT_ENOUGH_RESOURCES -> R.string.err_not_enough_resources
            ErrorCode.NO_PIECES_REMAINING -> R.string.err_no_pieces
            ErrorCode.BANK_EMPTY -> R.string.err_bank_empty
            ErrorCode.DEV_DECK_EMPTY -> R.string.err_dev_deck_empty
            ErrorCode.DEV_CARD_BOUGHT_THIS_TURN -> R.string.err_dev_bought_this_turn
            ErrorCode.DEV_CARD_LIMIT_REACHED -> R.string.err_dev_limit
            // Both discard errors, a wrong count and resources the player does not hold, collapse
            // into one message.
            ErrorCode.INVALID_DISCARD_COUNT,
            ErrorCode.MUST_DISCARD_EXACT_RESOURCES -> R.string.err_invalid_discard

            ErrorCode.FRIENDLY_ROBBER_BLOCKED -> R.string.err_friendly_robber
            ErrorCode.ROBBER_DEAL_SHIELDED -> R.string.err_robber_deal_shielded
            ErrorCode.ROBBER_DEAL_TARGET_ALREADY_ASKED -> R.string.err_robber_deal_already_asked
            ErrorCode.ROBBER_DEAL_DISABLED -> R.string.err_robber_deal_disabled
            ErrorCode.INVALID_PASSCODE -> R.string.err_invalid_passcode
            ErrorCode.PASSCODE_RATE_LIMITED -> R.string.err_rate_limited
            ErrorCode.TABLE_NOT_FOUND -> R.string.err_table_not_found
            ErrorCode.TABLE_FULL -> R.string.err_table_full
            ErrorCode.TABLE_ALREADY_STARTED -> R.string.err_table_started
            else -> R.string.err_generic
        }
    )

    // ── Game event log ───────────────────────────────────────────────────────

    /**
     * Formats a [GameEvent] into a single localized log line, or `null` for events that are
     * not shown in the log.
     */
    fun formatEvent(context: Context, event: GameEvent, players: List<PublicPlayerInfo>): String? {
        // Read once and shared by p, so every name in one log line is wrapped for the same locale.
        val locale = localeOf(context)
        // Player's display name (or the raw id if unknown), bidi-wrapped.
        fun p(id: String) = wrapName(players.firstOrNull { it.id == id }?.displayName ?: id, locale)
        // p takes the first player whose id matches and falls back to the raw id when the id is
        // absent from players, so a line is still produced. n gives locale-formatted digits, the
        // same way num does.
        fun n(v: Int) = num(context, v)

        // The when is used as a value with no else, so it must cover every GameEvent subtype; a
        // new event fails to compile until it gets a template or joins the null group at the end.
        // For DiceRolled the total is computed here: dice 3 and 4 pass "7", then "3" and "4". The
        // robber-deal accept and decline lines pass the target first and the proposer second,
        // which is the reverse of the order for a proposal. Longest road and largest army return
        // null when newOwnerId is null, so losing a title with no new holder adds no log line.
        return when (event) {
            is GameEvent.GameStarted -> context.getString(R.string.log_started)
            is GameEvent.DiceRolled -> context.getString(
                R.string.log_rolled, p(event.playerId), n(event.die1 + event.die2), n(event.die1), n(event.die2)
            )

            is GameEvent.SettlementBuilt -> context.getString(R.string.log_settlement, p(event.playerId))
            is GameEvent.CityBuilt -> context.getString(R.string.log_city, p(event.playerId))
            is GameEvent.RoadBuilt -> context.getString(R.string.log_road, p(event.playerId))
            is GameEvent.DevCardBought -> context.getString(R.string.log_dev_bought, p(event.playerId))
            is GameEvent.DevCardPlayed -> context.getString(
                R.string.log_dev_played, p(event.playerId), devCardName(context, event.cardType)
            )

            is GameEvent.PlayerDiscarded -> context.getString(R.string.log_discarded, p(event.playerId), n(event.count))
            is GameEvent.RobberMoved -> context.getString(R.string.log_robber_moved, p(event.playerId))
            is GameEvent.RobberDealProposed -> context.getString(
                R.string.log_robber_deal_proposed,
                p(event.fromPlayerId),
                p(event.targetPlayerId),
                resourceName(context, event.requestedResource)
            )

            is GameEvent.RobberDealAccepted -> context.getString(
                R.string.log_robber_deal_accepted,
                p(event.targetPlayerId),
                p(event.fromPlayerId),
                resourceName(context, event.resource)
            )

            is GameEvent.RobberDealDeclined -> context.getString(
                R.string.log_robber_deal_declined,
                p(event.targetPlayerId),
                p(event.fromPlayerId)
            )

            is GameEvent.ResourceStolen -> context.getString(R.string.log_stole, p(event.thiefId), p(event.victimId))
            is GameEvent.MaritimeTradeExecuted -> context.getString(
                R.string.log_maritime,
                p(event.playerId),
                n(event.gaveAmount),
                resourceName(context, event.gave),
                resourceName(context, event.received)
            )

            is GameEvent.DomesticTradeCompleted -> context.getString(
                R.string.log_domestic, p(event.fromPlayerId), p(event.partnerId)
            )

            is GameEvent.MonopolyClaimed -> context.getString(
                R.string.log_monopoly, p(event.playerId), resourceName(context, event.resource), n(event.totalStolen)
            )

            is GameEvent.YearOfPlentyClaimed -> context.getString(
                R.string.log_yop, p(event.playerId), resourceName(context, event.first), resourceName(context, event.second)
            )

            is GameEvent.LongestRoadUpdated ->
                event.newOwnerId?.let { context.getString(R.string.log_longest_road, p(it), n(event.length)) }

            is GameEvent.LargestArmyUpdated ->
                event.newOwnerId?.let { context.getString(R.string.log_largest_army, p(it), n(event.size)) }

            is GameEvent.GameWon -> context.getString(R.string.log_won, p(event.winnerId), n(event.totalVp))

            // Not surfaced as log lines.
            is GameEvent.ResourcesProduced,
            is GameEvent.BankShortage,
            is GameEvent.DomesticTradeProposed,
            is GameEvent.DomesticTradeCancelled,
            is GameEvent.TurnEnded -> null
        }
    }

    /** A label and a localized count joined by a slash, e.g. "Players / 4". */
    fun slash(context: Context, label: String, value: Int): String = "$label / ${num(context, value)}"
}
