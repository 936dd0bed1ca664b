package com.telvovio.catan.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Draws faint drifting wave strokes over the sea area and a small compass rose
 * near the bottom-left corner.
 */
private fun DrawScope.drawOceanWavesAndCompass(
    size: Size,
    topPadPx: Float,
    bottomPadPx: Float,
    wavePhase: Float,
) {
    val waveColor = Color.White.copy(alpha = 0.08f)
    // A wavePhase from 0 to 1 gives a shift from -14 to +14 px, and 0.5 leaves the waves at their
    // base position.
    val drift = (wavePhase - 0.5f) * 28f
    val rows = 6
    // The 100 px floor keeps the rows spread out when the padding leaves little or negative
    // height, even if the lower rows then reach into the bottom padding.
    val usableH = (size.height - topPadPx - bottomPadPx).coerceAtLeast(100f)
    for (r in 0 until rows) {
        // Rows sit at 12%, 27%, 42%, 57%, 72% and 87% of the usable height.
        val y = topPadPx + usableH * (0.12f + 0.15f * r)
        // Even rows start at 8% of the width and move with the drift, odd rows start at 62% and
        // move against it, so neighbouring rows slide in opposite directions.
        val xStart = size.width * (if (r % 2 == 0) 0.08f else 0.62f) + if (r % 2 == 0) drift else -drift
        val path = Path().apply {
            moveTo(xStart, y)
            // Each wave is 104 px wide, made of two arcs. A quadratic curve reaches half its
            // control offset, so the crest and trough are 3.5 px from the baseline.
            quadraticTo(xStart + 26f, y - 7f, xStart + 52f, y)
            quadraticTo(xStart + 78f, y + 7f, xStart + 104f, y)
        }
        drawPath(path, color = waveColor, style = Stroke(width = 2.2f, cap = StrokeCap.Round))
    }

    // Small faded nautical compass in the bottom-left corner.
    val cCenter = Offset(size.width * 0.14f, size.height - bottomPadPx - 56f)
    val cRadius = 26f
    val roseColor = CatanColors.brassLight.copy(alpha = 0.16f)
    drawCircle(roseColor, radius = cRadius, center = cCenter, style = Stroke(width = 1.5f))
    drawCircle(roseColor, radius = cRadius * 0.68f, center = cCenter, style = Stroke(width = 1f))
    drawLine(roseColor, cCenter - Offset(0f, cRadius * 1.15f), cCenter + Offset(0f, cRadius * 1.15f), strokeWidth = 1.6f)
    drawLine(roseColor, cCenter - Offset(cRadius * 1.15f, 0f), cCenter + Offset(cRadius * 1.15f, 0f), strokeWidth = 1.6f)
}

/**
 * Draws a settlement piece: a pentagonal house in the player's colour with a
 * ground shadow, a shaded right half, a roof highlight and a dark outline.
 */
private fun DrawScope.drawShadedSettlement(center: Offset, size: Float, pColor: PlayerColor) {
    val fill = CatanColors.playerColor(pColor)
    val highlight = CatanColors.playerHighlightColor(pColor)
    val shadow = CatanColors.playerShadowColor(pColor)

    // The shadow is drawn first so the body covers its upper part.
    drawOval(
        color = Color.Black.copy(alpha = 0.36f),
        topLeft = Offset(center.x - size * 0.95f, center.y + size * 0.45f),
        size = Size(size * 1.9f, size * 0.72f),
    )

    val body = Path().apply {
        moveTo(center.x, center.y - size * 1.05f)
        lineTo(center.x + size * 0.98f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.80f, center.y + size * 0.86f)
        lineTo(center.x - size * 0.80f, center.y + size * 0.86f)
        lineTo(center.x - size * 0.98f, center.y - size * 0.08f)
        close()
    }
    drawPath(body, fill)

    // This reuses the apex and right corners of the body and closes down the centre line, so the
    // shade covers exactly the right half.
    val rightShade = Path().apply {
        moveTo(center.x, center.y - size * 1.05f)
        lineTo(center.x + size * 0.98f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.80f, center.y + size * 0.86f)
        lineTo(center.x, center.y + size * 0.86f)
        close()
    }
    drawPath(rightShade, shadow.copy(alpha = 0.48f))

    drawLine(
        color = highlight.copy(alpha = 0.85f),
        start = Offset(center.x, center.y - size * 0.98f),
        end = Offset(center.x - size * 0.88f, center.y - size * 0.08f),
        strokeWidth = size * 0.16f,
        cap = StrokeCap.Round,
    )
    // The outline is drawn last so it covers the edges of the fill, shade and highlight. Half the
    // stroke width falls outside the body.
    drawPath(body, CatanColors.walnutDark, style = Stroke(width = size * 0.20f, join = StrokeJoin.Round))
}

/**
 * Draws a city piece: a gabled tower with a lower side wing in the player's
 * colour, with a ground shadow, a shaded wing, a roof highlight and a dark outline.
 */
private fun DrawScope.drawShadedCity(center: Offset, size: Float, pColor: PlayerColor) {
    val fill = CatanColors.playerColor(pColor)
    val highlight = CatanColors.playerHighlightColor(pColor)
    val shadow = CatanColors.playerShadowColor(pColor)

    drawOval(
        color = Color.Black.copy(alpha = 0.40f),
        topLeft = Offset(center.x - size * 1.05f, center.y + size * 0.45f),
        size = Size(size * 2.1f, size * 0.78f),
    )

    val path = Path().apply {
        moveTo(center.x - size * 0.92f, center.y + size * 0.86f)
        lineTo(center.x - size * 0.92f, center.y - size * 0.36f)
        lineTo(center.x - size * 0.42f, center.y - size * 0.98f)
        lineTo(center.x + size * 0.08f, center.y - size * 0.36f)
        lineTo(center.x + size * 0.08f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.92f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.92f, center.y + size * 0.86f)
        close()
    }
    drawPath(path, fill)

    // This matches the wing rectangle, from +0.08 to +0.92 of size across.
    val wingShade = Path().apply {
        moveTo(center.x + size * 0.08f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.92f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.92f, center.y + size * 0.86f)
        lineTo(center.x + size * 0.08f, center.y + size * 0.86f)
        close()
    }
    drawPath(wingShade, shadow.copy(alpha = 0.48f))
    drawLine(
        color = highlight.copy(alpha = 0.85f),
        start = Offset(center.x - size * 0.42f, center.y - size * 0.92f),
        end = Offset(center.x - size * 0.86f, center.y - size * 0.36f),
        strokeWidth = size * 0.14f,
        cap = StrokeCap.Round,
    )
    drawPath(path, CatanColors.walnutDark, style = Stroke(width = size * 0.19f, join = StrokeJoin.Round))
}

/** Draws the robber as a dark cloaked figure with brass outlines, optionally with a ground shadow. */
private fun DrawScope.drawRobberFigurine(center: Offset, radius: Float, drawShadow: Boolean = true) {
    if (drawShadow) drawOval(
        color = Color.Black.copy(alpha = 0.44f),
        topLeft = Offset(center.x - radius * 1.10f, center.y + radius * 0.68f),
        size = Size(radius * 2.2f, radius * 0.82f),
    )
    val cloak = Path().apply {
        moveTo(center.x - radius * 0.82f, center.y + radius * 0.95f)
        lineTo(center.x - radius * 0.52f, center.y - radius * 0.25f)
        lineTo(center.x + radius * 0.52f, center.y - radius * 0.25f)
        lineTo(center.x + radius * 0.82f, center.y + radius * 0.95f)
        close()
    }
    drawPath(cloak, Color(0xFF1C1917))
    drawPath(cloak, CatanColors.brassGold, style = Stroke(width = 1.8f))
    // The head is drawn after the cloak outline and covers the top of that stroke. Its bottom edge
    // sits at center.y.
    drawCircle(Color(0xFF1C1917), radius = radius * 0.56f, center = Offset(center.x, center.y - radius * 0.56f))
    drawCircle(
        CatanColors.brassLight,
        radius = radius * 0.56f,
        center = Offset(center.x, center.y - radius * 0.56f),
        style = Stroke(width = 2f),
    )
}

/** Draws text centred on [center] using a measured bounding box. */
private fun DrawScope.drawCenteredText(
    textMeasurer: TextMeasurer,
    text: String,
    center: Offset,
    style: TextStyle,
) {
    val result = textMeasurer.measure(text, style)
    drawText(
        textLayoutResult = result,
        topLeft = Offset(
            x = center.x - result.size.width / 2f,
            y = center.y - result.size.height / 2f,
        ),
    )
}
