package com.telvovio.catan.board

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.VertexId
import kotlin.math.max

/** Detects taps on the board and dispatches them according to [interactionMode]. */
internal suspend fun PointerInputScope.detectBoardTapGestures(
    topPadPx: Float,
    bottomPadPx: Float,
    minHitDpPx: Float,
    interactionMode: BoardInteractionMode,
    onVertexTapped: (VertexId) -> Unit,
    onEdgeTapped: (EdgeId) -> Unit,
    onHexTapped: (HexCoord) -> Unit,
    canvasSize: MutableState<Size>,
    pan: MutableState<Offset>,
    zoom: MutableFloatState,
) {
    detectTapGestures(
        onTap = { tapScreen ->
            handleBoardTap(tapScreen, topPadPx, bottomPadPx, minHitDpPx, interactionMode, onVertexTapped, onEdgeTapped, onHexTapped, canvasSize, pan, zoom)
        },
    )
}

private fun handleBoardTap(
    tapScreen: Offset,
    topPadPx: Float,
    bottomPadPx: Float,
    minHitDpPx: Float,
    interactionMode: BoardInteractionMode,
    onVertexTapped: (VertexId) -> Unit,
    onEdgeTapped: (EdgeId) -> Unit,
    onHexTapped: (HexCoord) -> Unit,
    canvasSize: MutableState<Size>,
    pan: MutableState<Offset>,
    zoom: MutableFloatState,
) {
    // Taps that arrive before the canvas has a size are ignored, since the hex size and center
    // come from that size.
    if (canvasSize.value.width <= 0f || canvasSize.value.height <= 0f) return
    // Available height never drops below 200 px, so large paddings cannot give a zero or negative
    // board area.
    val availH =
        (canvasSize.value.height - topPadPx - bottomPadPx).coerceAtLeast(200f)
    val baseHex = computeBaseHexSize(canvasSize.value.width, availH)
    val cy = topPadPx + availH / 2f
    // Map the tap from screen space into board space around the panned, zoomed center.
    val boardCenter = Offset(canvasSize.value.width / 2f, cy) + pan.value
    // Subtracting the panned center and dividing by zoom undoes the view transform. A tap 50 px
    // right of center at zoom 2 lands 25 board units right.
    val boardPoint =
        Offset(
            (tapScreen.x - boardCenter.x) / zoom.floatValue,
            (tapScreen.y - boardCenter.y) / zoom.floatValue,
        )
    // The hit radius is at least half the minimum touch size converted to board units, so targets
    // stay tappable when zoomed out.
    val hitRadiusBoard = max(baseHex * 0.48f, (minHitDpPx / 2f) / zoom.floatValue)
    when (interactionMode) {
        is BoardInteractionMode.PickVertex -> {
            // A tap with no legal target within the radius fires no callback.
            val id = BoardMath.findNearestVertex(boardPoint, interactionMode.legalVertices, baseHex, hitRadiusBoard)
                ?: return
            onVertexTapped(id)
        }

        is BoardInteractionMode.PickEdge -> {
            val id = BoardMath.findNearestEdge(boardPoint, interactionMode.legalEdges, baseHex, hitRadiusBoard)
                ?: return
            onEdgeTapped(id)
        }

        is BoardInteractionMode.PickHex -> {
            // Hexes get a wider radius, at least 85% of the hex size.
            val h =
                BoardMath.findNearestHex(
                    boardPoint,
                    interactionMode.legalHexes,
                    baseHex,
                    max(baseHex * 0.85f, hitRadiusBoard),
                ) ?: return
            onHexTapped(h)
        }

        BoardInteractionMode.ViewOnly -> Unit
    }
}
