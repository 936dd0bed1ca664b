package com.telvovio.catan.board

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.telvovio.catan.model.ResourceType

// Draws a small icon for a harbor's resource, fitted into a square of glyphSize around center.
private fun DrawScope.drawHarborResourceGlyph(
    resource: ResourceType,
    center: Offset,
    glyphSize: Float,
    alpha: Float
) {
    // All coordinates below are fractions of glyphSize measured from this top-left corner, so the
    // icon scales with glyphSize. For example, center (100, 100) and glyphSize 40 give left = top
    // = 80, and 0.5 of the size lands back on center.
    val left = center.x - glyphSize / 2f
    val top = center.y - glyphSize / 2f

    when (resource) {
        ResourceType.LUMBER -> {
            // Every colour takes the same alpha, so the whole glyph fades as one.
            val trunkColor = Color(0xFF854D0E).copy(alpha = alpha)
            val foliageColor = Color(0xFF16A34A).copy(alpha = alpha)
            val outlineColor = Color(0xFF052E16).copy(alpha = alpha)

            // The trunk is drawn first. Its top at 0.70 lies above the foliage base at 0.74, so
            // the foliage hides the join.
            drawRect(
                color = trunkColor,
                topLeft = Offset(left + glyphSize * 0.41f, top + glyphSize * 0.70f),
                size = Size(glyphSize * 0.18f, glyphSize * 0.26f)
            )

            // The lower tier is drawn before the upper one, so the upper triangle (base at 0.48)
            // overlaps the lower apex at 0.30.
            val treeLower = Path().apply {
                moveTo(center.x, top + glyphSize * 0.30f)
                lineTo(left + glyphSize * 0.90f, top + glyphSize * 0.74f)
                lineTo(left + glyphSize * 0.10f, top + glyphSize * 0.74f)
                close()
            }
            drawPath(path = treeLower, color = foliageColor)

            val treeUpper = Path().apply {
                moveTo(center.x, top + glyphSize * 0.04f)
                lineTo(left + glyphSize * 0.80f, top + glyphSize * 0.48f)
                lineTo(left + glyphSize * 0.20f, top + glyphSize * 0.48f)
                close()
            }
            drawPath(path = treeUpper, color = Color(0xFF86EFAC).copy(alpha = alpha))
            // Only the upper tier gets an outline. It is drawn after its fill so the fill cannot
            // cover it.
            drawPath(
                path = treeUpper,
                color = outlineColor,
                style = Stroke(width = glyphSize * 0.06f, join = StrokeJoin.Round)
            )
        }

        ResourceType.BRICK -> {
            val brickColor = Color(0xFFFED7AA).copy(alpha = alpha)
            val mortarColor = Color(0xFF5C1D0E).copy(alpha = alpha)
            val bricks = listOf(
                Offset(left + glyphSize * 0.10f, top + glyphSize * 0.16f) to Size(glyphSize * 0.37f, glyphSize * 0.24f),
                Offset(left + glyphSize * 0.53f, top + glyphSize * 0.16f) to Size(glyphSize * 0.37f, glyphSize * 0.24f),
                Offset(left + glyphSize * 0.26f, top + glyphSize * 0.46f) to Size(glyphSize * 0.48f, glyphSize * 0.24f),
                Offset(left + glyphSize * 0.10f, top + glyphSize * 0.74f) to Size(glyphSize * 0.37f, glyphSize * 0.18f),
                Offset(left + glyphSize * 0.53f, top + glyphSize * 0.74f) to Size(glyphSize * 0.37f, glyphSize * 0.18f)
            )

            bricks.forEach { (brickTopLeft, brickSize) ->
                drawRoundRect(
                    color = brickColor,
                    topLeft = brickTopLeft,
                    size = brickSize,
                    cornerRadius = CornerRadius(glyphSize * 0.05f)
                )
                // The stroke reuses the fill's rectangle and corner radius and is drawn after it,
                // so the border sits on the brick's edge. A stroke is centred on its edge, so half
                // its width spills outside the brick.
                drawRoundRect(
                    color = mortarColor,
                    topLeft = brickTopLeft,
                    size = brickSize,
                    cornerRadius = CornerRadius(glyphSize * 0.05f),
                    style = Stroke(width = glyphSize * 0.05f)
                )
            }
        }

        ResourceType.WOOL -> {
            val fluff = Color(0xFFFDFBF7).copy(alpha = alpha)
            val face = Color(0xFF292524).copy(alpha = alpha)
            val puffs = listOf(
                Offset(left + glyphSize * 0.38f, top + glyphSize * 0.40f) to glyphSize * 0.21f,
                Offset(left + glyphSize * 0.64f, top + glyphSize * 0.38f) to glyphSize * 0.22f,
                Offset(left + glyphSize * 0.52f, top + glyphSize * 0.54f) to glyphSize * 0.24f,
                Offset(left + glyphSize * 0.75f, top + glyphSize * 0.54f) to glyphSize * 0.18f
            )
            // The fleece puffs come first so the face and eye drawn next sit on top of the left
            // puff.
            puffs.forEach { (puffCenter, radius) ->
                drawCircle(color = fluff, radius = radius, center = puffCenter)
            }
            drawCircle(
                color = face,
                radius = glyphSize * 0.15f,
                center = Offset(left + glyphSize * 0.22f, top + glyphSize * 0.52f)
            )
            drawCircle(
                color = Color.White.copy(alpha = alpha),
                radius = glyphSize * 0.04f,
                center = Offset(left + glyphSize * 0.19f, top + glyphSize * 0.49f)
            )
            drawLine(
                color = face,
                start = Offset(left + glyphSize * 0.40f, top + glyphSize * 0.74f),
                end = Offset(left + glyphSize * 0.40f, top + glyphSize * 0.90f),
                strokeWidth = glyphSize * 0.09f,
                cap = StrokeCap.Round
            )
            drawLine(
                color = face,
                start = Offset(left + glyphSize * 0.68f, top + glyphSize * 0.74f),
                end = Offset(left + glyphSize * 0.68f, top + glyphSize * 0.90f),
                strokeWidth = glyphSize * 0.09f,
                cap = StrokeCap.Round
            )
        }

        ResourceType.GRAIN -> {
            val stalkColor = Color(0xFF78350F).copy(alpha = alpha)
            val kernelColor = Color(0xFFFEF08A).copy(alpha = alpha)
            val chaffColor = Color(0xFF713F12).copy(alpha = alpha)

            // The stalk is drawn before the kernels so they cover it.
            drawLine(
                color = stalkColor,
                start = Offset(center.x, top + glyphSize * 0.90f),
                end = Offset(center.x, top + glyphSize * 0.16f),
                strokeWidth = glyphSize * 0.09f,
                cap = StrokeCap.Round
            )

            // Three rows of kernel pairs along the stalk.
            for (i in 0 until 3) {
                // Rows sit at 0.28, 0.47 and 0.66 of the height (i = 0, 1, 2). Each oval starts
                // 0.08 above y and is 0.15 tall, so it is centred close to y.
                val y = top + glyphSize * (0.28f + i * 0.19f)
                drawOval(
                    color = kernelColor,
                    topLeft = Offset(left + glyphSize * 0.20f, y - glyphSize * 0.08f),
                    size = Size(glyphSize * 0.24f, glyphSize * 0.15f)
                )
                drawOval(
                    color = chaffColor,
                    topLeft = Offset(left + glyphSize * 0.20f, y - glyphSize * 0.08f),
                    size = Size(glyphSize * 0.24f, glyphSize * 0.15f),
                    style = Stroke(width = glyphSize * 0.04f)
                )
                drawOval(
                    color = kernelColor,
                    topLeft = Offset(left + glyphSize * 0.56f, y - glyphSize * 0.08f),
                    size = Size(glyphSize * 0.24f, glyphSize * 0.15f)
                )
                drawOval(
                    color = chaffColor,
                    topLeft = Offset(left + glyphSize * 0.56f, y - glyphSize * 0.08f),
                    size = Size(glyphSize * 0.24f, glyphSize * 0.15f),
                    style = Stroke(width = glyphSize * 0.04f)
                )
            }
            // This is a single kernel at the tip, above the first row.
            drawOval(
                color = kernelColor,
                topLeft = Offset(left + glyphSize * 0.39f, top + glyphSize * 0.06f),
                size = Size(glyphSize * 0.22f, glyphSize * 0.16f)
            )
            drawOval(
                color = chaffColor,
                topLeft = Offset(left + glyphSize * 0.39f, top + glyphSize * 0.06f),
                size = Size(glyphSize * 0.22f, glyphSize * 0.16f),
                style = Stroke(width = glyphSize * 0.04f)
            )
        }

        ResourceType.ORE -> {
            val rockColor = Color(0xFF334155).copy(alpha = alpha)
            val highlight = Color(0xFFCBD5E1).copy(alpha = alpha)
            val glintColor = Color(0xFFF8FAFC).copy(alpha = alpha)
            val rock = Path().apply {
                moveTo(center.x, top + glyphSize * 0.10f)
                lineTo(left + glyphSize * 0.85f, top + glyphSize * 0.44f)
                lineTo(left + glyphSize * 0.74f, top + glyphSize * 0.88f)
                lineTo(left + glyphSize * 0.22f, top + glyphSize * 0.88f)
                lineTo(left + glyphSize * 0.14f, top + glyphSize * 0.48f)
                close()
            }
            drawPath(path = rock, color = rockColor)
            val rockHighlight = Path().apply {
                moveTo(center.x, top + glyphSize * 0.10f)
                lineTo(left + glyphSize * 0.68f, top + glyphSize * 0.52f)
                lineTo(left + glyphSize * 0.34f, top + glyphSize * 0.62f)
                close()
            }
            drawPath(path = rockHighlight, color = highlight)
            val facet = Path().apply {
                moveTo(center.x, top + glyphSize * 0.10f)
                lineTo(left + glyphSize * 0.56f, top + glyphSize * 0.42f)
                lineTo(left + glyphSize * 0.36f, top + glyphSize * 0.46f)
                close()
            }
            drawPath(path = facet, color = glintColor)
            // The outline is drawn last so the highlight and facet, which share the apex, do not
            // paint over the rock's border.
            drawPath(
                path = rock,
                color = Color(0xFF0F172A).copy(alpha = alpha),
                style = Stroke(width = glyphSize * 0.06f, join = StrokeJoin.Round)
            )
        }
    }
}

// Closed hexagon outline through the corners computed by BoardMath.
private fun buildHexPath(center: Offset, radius: Float): Path {
    val corners = BoardMath.hexCorners(center, radius)

    return Path().apply {
        // first() throws on an empty list, so hexCorners must return at least one corner. Corners
        // are joined in list order.
        moveTo(corners.first().x, corners.first().y)

        for (index in 1 until corners.size) {
            lineTo(corners[index].x, corners[index].y)
        }

        // close() adds the last edge back to the first corner, so the corner list does not need to
        // repeat its first point.
        close()
    }
}
