package com.telvovio.catan.ui.theme

import androidx.compose.ui.graphics.Color
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.model.TerrainType

/**
 * CatanColors — colour palette of the game UI.
 * ─────────────────────────────────────────────────────────────────────────────
 *   • Base palette colours are exposed as properties.
 *   • Player, terrain and resource colours are resolved by the helper functions below.
 */
object CatanColors {

    /* ─── Ocean / Background ─── */

    /** Deep ocean blue. */
    val oceanDeep = Color(0xFF09354F)

    /** Mid ocean teal. */
    val oceanMid = Color(0xFF125B7A)

    /** Shallow sea teal. */
    val oceanShallow = Color(0xFF2CA6B0)

    /** Sandy shoreline. */
    val sandShore = Color(0xFFE7CFA0)

    /* ─── Surface / Board Panel ─── */

    /** Dark walnut wood. */
    val walnutDark = Color(0xFF261810)

    /** Medium walnut. */
    val walnutMid = Color(0xFF3A2518)

    /** Light walnut. */
    val walnutLight = Color(0xFF523523)

    /** Brass gold. */
    val brassGold = Color(0xFFD4A24C)

    /** Brighter brass. */
    val brassLight = Color(0xFFF3D27A)

    /* ─── Parchment / Card Surface ─── */

    /** Cream parchment. */
    val parchmentCream = Color(0xFFFAF2DF)

    /** Warm parchment. */
    val parchmentWarm = Color(0xFFF0E1C0)

    /** Parchment border. */
    val parchmentBorder = Color(0xFFC9B182)

    /** Light parchment, for text field fills. */
    val parchmentLight = Color(0xFFFFF8E8)

    /** Mustard yellow, with its lighter tone, for banner gradients. */
    val mustardYellow = Color(0xFFD9A521)
    val mustardYellowLight = Color(0xFFF2CD5C)

    /** Brick red, for removing actions. */
    val brickRed = Color(0xFFA8442A)

    /** Label text drawn on a gold surface. */
    fun textOnGoldLabel(): Color = walnutDark

    /* ─── Text / Ink ─── */

    /** Dark ink — primary text on parchment surfaces. */
    val inkDark = Color(0xFF231810)

    /** Muted ink — secondary text on parchment. */
    val inkMuted = Color(0xFF6B5A48)

    /* ─── Accent colours ─── */

    /** Gold accent. */
    val goldAccent = Color(0xFFC77D1A)

    /** Emerald green confirmation colour. */
    val emeraldConfirm = Color(0xFF1B7F46)

    /** Crimson alert — used as the error colour. */
    val crimsonAlert = Color(0xFFB91C1C)

    /* ─── Player Color Map ─── */

    /**
     * Resolves the solid fill color for a player token.
     */
    fun playerColor(color: PlayerColor): Color = when (color) {
        // The fill, highlight and shadow maps are exhaustive whens with no else branch, so adding a
        // PlayerColor fails to compile until each gives it a colour. The FF alpha byte keeps the fills
        // fully opaque.
        PlayerColor.RED    -> Color(0xFFD62828)
        PlayerColor.BLUE   -> Color(0xFF1D4ED8)
        PlayerColor.ORANGE -> Color(0xFFEA580C)
        // WHITE's fill is nearly white, so playerContentColor must give it dark label text to stay
        // readable.
        PlayerColor.WHITE  -> Color(0xFFF8FAFC)
    }

    /**
     * Resolves the highlight (lighter) version of a player color.
     */
    fun playerHighlightColor(color: PlayerColor): Color = when (color) {
        PlayerColor.RED    -> Color(0xFFFCA5A5)
        PlayerColor.BLUE   -> Color(0xFF93C5FD)
        PlayerColor.ORANGE -> Color(0xFFFDBA74)
        // WHITE's highlight is pure white, only slightly lighter than its fill.
        PlayerColor.WHITE  -> Color.White
    }

    /**
     * Resolves the shadow (darker) version of a player color.
     */
    fun playerShadowColor(color: PlayerColor): Color = when (color) {
        PlayerColor.RED    -> Color(0xFF881313)
        PlayerColor.BLUE   -> Color(0xFF1E3A8A)
        PlayerColor.ORANGE -> Color(0xFF9A3412)
        // WHITE's shadow is a pale grey-blue rather than a deep tone, unlike the other three
        // shadows.
        PlayerColor.WHITE  -> Color(0xFFCBD5E1)
    }

    /** Player token label — WHITE gets dark text; all other players get white text. */
    fun playerContentColor(color: PlayerColor): Color = when (color) {
        // Every other player falls through to white text, so a new light fill would need its own
        // branch here to avoid white-on-light labels.
        PlayerColor.WHITE -> Color(0xFF1E293B)
        else              -> Color.White
    }

    /* ─── Terrain Map ─── */

    /**
     * Resolves the base terrain color used as the hex's main fill.
     */
    fun terrainBaseColor(terrain: TerrainType): Color = when (terrain) {
        // Terrain and resource colours are close but separate values, so retuning a terrain here
        // does not change the matching resource colour.
        TerrainType.FOREST    -> Color(0xFF235D3A)
        TerrainType.HILLS     -> Color(0xFFB35334)
        TerrainType.PASTURE   -> Color(0xFF68B65B)
        TerrainType.FIELDS    -> Color(0xFFE4B84B)
        TerrainType.MOUNTAINS -> Color(0xFF6C7480)
        TerrainType.DESERT    -> Color(0xFFDFBE8A)
    }

    /* ─── Resource Map ─── */

    /**
     * Resolves the color for a resource type.
     */
    fun resourceColor(res: ResourceType): Color = when (res) {
        // Exhaustive over ResourceType with no else branch, so a new resource must get a colour
        // here before the code compiles.
        ResourceType.LUMBER -> Color(0xFF225D3F)
        ResourceType.BRICK  -> Color(0xFFB44C30)
        ResourceType.WOOL   -> Color(0xFF5A9E44)
        ResourceType.GRAIN  -> Color(0xFFC88A16)
        ResourceType.ORE    -> Color(0xFF535B68)
    }
}
