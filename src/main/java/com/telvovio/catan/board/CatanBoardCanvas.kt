/*
 * Draws an interactive hex game board in Compose and turns taps on it into vertex, edge or hex
 * picks. One layout rule, a base hex size fitted to the canvas width and padded height, multiplied
 * by a zoom factor around a panned centre, is recomputed in the draw pass, the tap handler and the
 * transform report, so all three agree on where things are. Animated effects arrive as items with
 * ids. LaunchedEffects write each one's progress into state maps or float states, and the draw
 * pass reads those values and skips any effect that has no entry. Drawing runs in fixed layers,
 * from ocean and tiles through harbors, chits, roads, buildings and the robber up to highlights
 * and popups, so later layers cover earlier ones. Private helpers paint the pieces and glyphs, and
 * a separate tap dispatcher maps screen taps into unzoomed board space.
 */
package com.telvovio.catan.board

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovio.catan.R
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.i18n.NumberFormatter
import com.telvovio.catan.model.BuildingType
import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.HarborType
import com.telvovio.catan.model.HexCoord
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerGameView
import com.telvovio.catan.model.TerrainType
import com.telvovio.catan.model.VertexId
import com.telvovio.catan.ui.components.animateFrameProgress
import com.telvovio.catan.ui.theme.CatanColors
import com.telvovio.catan.ui.theme.gameDisplayFontFamily
import com.telvovio.catan.ui.theme.gameUiFontFamily
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.min
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.telvovio.catan.model.ResourceType
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material3.Icon

/**
 * Interactive board: draws tiles, harbors, pieces and animated effects, and handles
 * zoom, pan, taps and recentering.
 */
@Composable
fun CatanBoardCanvas(
    view: PlayerGameView,
    interactionMode: BoardInteractionMode,
    pendingSelection: PendingBoardSelection?,
    onVertexTapped: (VertexId) -> Unit,
    onEdgeTapped: (EdgeId) -> Unit,
    onHexTapped: (HexCoord) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    floatingPayouts: List<HexPayoutPopup> = emptyList(),
    boardEffects: BoardAnimationEffects = BoardAnimationEffects(),
    onTransformChanged: (BoardTransform) -> Unit = {}
) {
    // The context supplies both the resources for bitmap decoding and the locale used for fonts
    // and number formatting.
    val context = LocalContext.current
    val resources = context.resources
    val configuration = resources.configuration
    // The locale is keyed on the configuration, so a language change during a session yields a new
    // locale and, through isPersian, new fonts.
    val locale = remember(configuration) { GameTextFormatter.localeOf(context) }
    // The language check ignores case. It only switches the two font families below and does not
    // change layout direction.
    val isPersian = locale.language.equals("fa", true)
    val boardTokenFont = remember(isPersian) { gameDisplayFontFamily(isPersian) }
    val boardPillFont = remember(isPersian) { gameUiFontFamily(isPersian) }
    // One measurer serves every text layout made inside the draw pass: harbor ratios, chit numbers
    // and payout amounts.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The tap reach for vertices and edges in the canvas handler, in pixels. It is not divided by
    // zoom, so the reach stays the same on screen at every zoom level.
    val minHitDpPx = with(density) { 48.dp.toPx() }

    // Decode tile and harbor bitmaps; decoded again when the resources change.
    val terrainBitmaps: Map<TerrainType, ImageBitmap> = remember(resources) {
        // A terrain with no entry here is drawn as a flat colour from CatanColors.terrainBaseColor
        // instead of a clipped image.
        mapOf(
            TerrainType.FOREST to ImageBitmap.imageResource(resources, R.drawable.tile_forest),
            TerrainType.HILLS to ImageBitmap.imageResource(resources, R.drawable.tile_hills),
            TerrainType.PASTURE to ImageBitmap.imageResource(resources, R.drawable.tile_pasture),
            TerrainType.FIELDS to ImageBitmap.imageResource(resources, R.drawable.tile_fields),
            TerrainType.MOUNTAINS to ImageBitmap.imageResource(resources, R.drawable.tile_mountains),
            TerrainType.DESERT to ImageBitmap.imageResource(resources, R.drawable.tile_desert)
        )
    }

    // A harbor type missing from this map falls back to a plain circle in its resource colour, or
    // parchment for a harbor with no specific resource.
    val harborBitmaps: Map<HarborType, ImageBitmap> = remember(resources) {
        mapOf(
            HarborType.GENERIC_3_TO_1 to ImageBitmap.imageResource(resources, R.drawable.port_generic),
            HarborType.LUMBER_2_TO_1 to ImageBitmap.imageResource(resources, R.drawable.port_lumber),
            HarborType.BRICK_2_TO_1 to ImageBitmap.imageResource(resources, R.drawable.port_brick),
            HarborType.WOOL_2_TO_1 to ImageBitmap.imageResource(resources, R.drawable.port_wool),
            HarborType.GRAIN_2_TO_1 to ImageBitmap.imageResource(resources, R.drawable.port_grain),
            HarborType.ORE_2_TO_1 to ImageBitmap.imageResource(resources, R.drawable.port_ore)
        )
    }

    // Zoom, pan and canvas size, starting at neutral values.
    var scaleMult by remember { mutableFloatStateOf(1.0f) }
    // The pan is in screen pixels and is added after the zoomed layout, so a drag moves the board
    // by exactly the finger distance at any zoom.
    var offsetAdjust by remember { mutableStateOf(Offset.Zero) }
    // Only onSizeChanged and the draw pass set this. The transform report waits for it to become
    // non-zero.
    var canvasDimensions by remember { mutableStateOf(Size.Zero) }

    // The recenter button launches into this scope, and recenterJob keeps the last launch so a new
    // press or a pinch can cancel it.
    val scope = rememberCoroutineScope()
    var recenterJob by remember { mutableStateOf<Job?>(null) }

    // The top padding pushes the board centre down, and both paddings shrink the height the board
    // has to fit into.
    val paddingTopPx = with(density) { contentPadding.calculateTopPadding().toPx() }
    val paddingBottomPx = with(density) { contentPadding.calculateBottomPadding().toPx() }

    // Report the board transform whenever the canvas size, zoom, pan or padding changes.
    LaunchedEffect(canvasDimensions, scaleMult, offsetAdjust, paddingTopPx, paddingBottomPx) {
        // canvasDimensions is Size.Zero until the canvas is laid out, and nothing is reported
        // before then.
        if (canvasDimensions.width > 0f && canvasDimensions.height > 0f) {
            // The 200 px floor keeps the hex size positive when the padding eats most of the
            // canvas. For example, a 600 px canvas with 250 and 200 px padding would leave 150 px,
            // so 200 is used instead.
            val vertSpace = (canvasDimensions.height - paddingTopPx - paddingBottomPx).coerceAtLeast(200f)
            // This origin and size formula is repeated in the tap handler and in onDraw. All three
            // must change together, or reported positions and taps drift away from what is drawn.
            val baseTileSize = computeBaseHexSize(canvasDimensions.width, vertSpace)
            val adjustedTileSize = scaleMult * baseTileSize
            val origin = Offset(canvasDimensions.width / 2f, paddingTopPx + vertSpace / 2f) + offsetAdjust
            // BoardTransform carries the screen origin and the zoomed hex size, so callers can
            // place overlays over board features.
            onTransformChanged(BoardTransform(origin, adjustedTileSize))
        }
    }

    // Intro reveal of the board, restarted for each game
    var boardRevealProgress by remember(view.gameId) { mutableFloatStateOf(0f) }
    // Keyed on the game id, so a new game replays the reveal. onDraw turns the single 0-to-1 value
    // into staggered per-ring reveals of tiles and chits.
    LaunchedEffect(view.gameId) {
        animateFrameProgress(950, LinearEasing) { progress ->
            boardRevealProgress = progress
        }
    }

    // One infinite transition drives three looping values: the highlight pulse, the wave drift and
    // the harbor ripple.
    val transitionState = rememberInfiniteTransition("boardAnim")

    // Pulsing alpha for highlights such as legal picks, the robber hex and rolled tiles
    val pulseAlpha by transitionState.animateFloat(
        initialValue = 0.5f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(850, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "pulseAlpha"
    )

    // Wave shimmer phase for the ocean
    val wavePhase by transitionState.animateFloat(
        initialValue = 0.0f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(5200, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
        label = "waveShimmer"
    )
    // Harbor ripple phase; it restarts at 0, so each ring only spreads and fades.
    val harborRipplePhase by transitionState.animateFloat(
        initialValue = 0.0f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(5200, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "harborRipple"
    )

    // Maps owner id to colour for roads, buildings and the pending preview. An owner missing from
    // the map is drawn as RED.
    val playerColors = remember(view.players) {
        view.players.associate { player -> player.id to player.color }
    }

    // Sum of the last dice roll, used to highlight producing tiles
    val currentDiceSum = view.lastDiceRoll?.let { roll -> roll.first + roll.second }

    // Progress of each payout popup, keyed by popup id
    val payoutPopupProgress = remember { mutableStateMapOf<Long, Float>() }
    // When the popup list changes, progress entries for popups that are no longer listed are
    // dropped, so stale ids cannot accumulate in the map.
    LaunchedEffect(floatingPayouts) {
        val validIds = floatingPayouts.mapTo(HashSet()) { it.id }
        payoutPopupProgress.keys.retainAll(validIds)
    }
    // key(payout.id) ties each LaunchedEffect to its popup id rather than its list position, so
    // reordering or adding popups does not restart the ones already running.
    floatingPayouts.forEach { payout ->
        key(payout.id) {
            LaunchedEffect(payout.id) {
                // Seeding 0 makes the popup drawable from the first frame. onDraw skips any popup
                // whose id has no entry.
                payoutPopupProgress[payout.id] = 0f
                animateFrameProgress(2200, FastOutSlowInEasing) { progress ->
                    payoutPopupProgress[payout.id] = progress
                }
                // Removing the entry when the animation ends hides the popup even if the caller
                // has not yet dropped it from floatingPayouts.
                payoutPopupProgress.remove(payout.id)
            }
        }
    }

    // Road build animation
    val roadBuildProgress = remember { mutableStateMapOf<EdgeId, Float>() }
    // Effects are keyed by build id but progress is stored by edge, so the road loop can look it
    // up. Two builds on the same edge share one entry.
    // Keeps only entries whose edge still has a listed build; a build that leaves the list mid-run
    // is cancelled before its own remove.
    LaunchedEffect(boardEffects.roadBuilds) {
        // Keys are edges, not build ids, so pruning compares against the edges of the builds still
        // listed.
        val validEdges = boardEffects.roadBuilds.mapTo(HashSet()) { it.edge }
        roadBuildProgress.keys.retainAll(validEdges)
    }
    boardEffects.roadBuilds.forEach { build ->
        key(build.id) {
            LaunchedEffect(build.id) {
                // Starting at 0 makes the road appear as a zero-length stub at its first endpoint
                // and then grow toward the second.
                roadBuildProgress[build.edge] = 0f
                animateFrameProgress(580, FastOutSlowInEasing) { prog ->
                    roadBuildProgress[build.edge] = prog
                }
                // With no entry left, the road loop draws the full segment with no spark.
                roadBuildProgress.remove(build.edge)
            }
        }
    }

    // Building pop-in
    val buildingPopProgress = remember { mutableStateMapOf<VertexId, Float>() }
    // Keeps only entries whose vertex still has a listed pop, as for road builds above.
    LaunchedEffect(boardEffects.buildingPops) {
        // Pruning here is by vertex, because progress is keyed by the vertex where the building
        // stands.
        val validVertices = boardEffects.buildingPops.mapTo(HashSet()) { it.vertex }
        buildingPopProgress.keys.retainAll(validVertices)
    }
    boardEffects.buildingPops.forEach { pop ->
        key(pop.id) {
            LaunchedEffect(pop.id) {
                buildingPopProgress[pop.vertex] = 0f
                // A city pop runs 800 ms and a settlement pop 680 ms. The longer time gives the
                // city's ray burst, drawn between progress 0.08 and 0.9, more room.
                val duration = if (pop.isCity) 800 else 680
                animateFrameProgress(duration, LinearEasing) { prog ->
                    buildingPopProgress[pop.vertex] = prog
                }
                // After removal the building draws at scale 1 with no drop, ring or rays.
                buildingPopProgress.remove(pop.vertex)
            }
        }
    }

    // Hex land resource ripple
    val hexRippleProgress = remember { mutableStateMapOf<Long, Float>() }
    // Ripples are keyed by their own id, so several ripples on one hex run independently.
    LaunchedEffect(boardEffects.hexRipples) {
        val validIds = boardEffects.hexRipples.mapTo(HashSet()) { it.id }
        hexRippleProgress.keys.retainAll(validIds)
    }
    boardEffects.hexRipples.forEach { ripple ->
        key(ripple.id) {
            LaunchedEffect(ripple.id) {
                hexRippleProgress[ripple.id] = 0f
                // Each ripple expands and fades over 960 ms. The draw loop maps progress to ring
                // radius, width and alpha.
                animateFrameProgress(960, FastOutSlowInEasing) { prog ->
                    hexRippleProgress[ripple.id] = prog
                }
                hexRippleProgress.remove(ripple.id)
            }
        }
    }

    // Robber glide path
    var activeRobberJourney by remember { mutableStateOf<RobberMoveAnim?>(null) }
    // The value 1 means at rest. onDraw flies the robber only while progress is below 1.
    val robberMoveProgress = remember { mutableFloatStateOf(1.0f) }
    // Keyed by the move id, so a new move cancels a running flight and starts again. The robber is
    // put back at rest first, so a null move that cuts a flight short does not leave it mid-arc.
    LaunchedEffect(boardEffects.robberMove?.id) {
        activeRobberJourney = null
        robberMoveProgress.floatValue = 1f
        val moveData = boardEffects.robberMove ?: return@LaunchedEffect
        activeRobberJourney = moveData
        // Progress runs over 780 ms with ease in and out, so the flight is slow at take-off and
        // landing.
        animateFrameProgress(780, FastOutSlowInEasing) { prog ->
            robberMoveProgress.floatValue = prog
        }
        // Clearing both values after the flight hands drawing back to the resting robber at
        // view.robberHex.
        activeRobberJourney = null
        robberMoveProgress.floatValue = 1f
    }

    // Particle burst progress, keyed by burst id
    val particleBurstProgress = remember { mutableStateMapOf<Long, Float>() }
    // Bursts whose ids have left the list lose their progress entries here, and the draw loop
    // skips them from then on.
    LaunchedEffect(boardEffects.particleBursts) {
        val validIds = boardEffects.particleBursts.mapTo(HashSet()) { it.id }
        particleBurstProgress.keys.retainAll(validIds)
    }
    boardEffects.particleBursts.forEach { burst ->
        key(burst.id) {
            LaunchedEffect(burst.id) {
                particleBurstProgress[burst.id] = 0f
                // Each burst spreads outward over 700 ms. Alpha falls linearly from 0.85 to 0 over
                // that time.
                animateFrameProgress(700, FastOutSlowInEasing) { prog ->
                    particleBurstProgress[burst.id] = prog
                }
                particleBurstProgress.remove(burst.id)
            }
        }
    }

    // Number chit pop for the rolled number
    val chitPopScale = remember { mutableFloatStateOf(1.0f) }
    // Holds the rolled number during a pop. Every tile with that token, except the one under the
    // robber, is scaled by chitPopScale.
    var chitPopNumber by remember { mutableStateOf<Int?>(null) }
    // Keyed by pop id; a new roll restarts the pop, and a null pop returns without animating. The
    // size and number are restored first, so a pop cut short does not leave a chit enlarged.
    LaunchedEffect(boardEffects.chitPop?.id) {
        chitPopScale.floatValue = 1f
        chitPopNumber = null
        val popData = boardEffects.chitPop ?: return@LaunchedEffect
        chitPopNumber = popData.rolledNumber
        // The scale starts at 1.36, then decays linearly with a small sine wobble back to 1. At
        // prog 0.25 it is 1 + 0.27 + 0.06 = 1.33, at 0.5 it is 1.18 (the sine term is zero there),
        // and at 1 it is exactly 1.
        animateFrameProgress(520, FastOutSlowInEasing) { prog ->
            chitPopScale.floatValue =
                (1f - prog) * 0.36f + 1f + sin(2f * prog * PI).toFloat() * 0.08f * (1f - prog)
        }
        chitPopScale.floatValue = 1f
        chitPopNumber = null
    }

    // Longest road trace
    var longestRoadTrace by remember { mutableStateOf<LongestRoadTraceAnim?>(null) }
    // A fraction of 0 hides the trace. The draw pass only shows it between 0.01 and 0.99.
    val traceProgressFraction = remember { mutableFloatStateOf(0f) }
    // The trace is cleared first, so one cut short by a null trace does not stay on the board.
    LaunchedEffect(boardEffects.longestRoadTrace?.id) {
        longestRoadTrace = null
        traceProgressFraction.floatValue = 0f
        val traceData = boardEffects.longestRoadTrace ?: return@LaunchedEffect
        longestRoadTrace = traceData
        // Over 1150 ms the fraction sweeps through the trace's edges in list order, one equal
        // slice per edge.
        animateFrameProgress(1150, FastOutSlowInEasing) { progress ->
            traceProgressFraction.floatValue = progress
        }
        // Reset after the sweep, so the next trace id starts from an empty board.
        longestRoadTrace = null
        traceProgressFraction.floatValue = 0f
    }

    // Forces left-to-right layout, so in right-to-left locales the board is not mirrored and the
    // BottomEnd recenter button stays at the bottom right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Brush.radialGradient(listOf(CatanColors.oceanShallow, CatanColors.oceanMid, CatanColors.oceanDeep)))
        ) {
            // The two pointerInput blocks run side by side. The transform detector handles pinch
            // and drag, and the tap detector resolves picks.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    // The size is known from layout, before any frame is drawn.
                    .onSizeChanged { canvasDimensions = it.toSize() }
                    .pointerInput(Unit) {
                        // Pinch to zoom and drag to pan; a manual gesture cancels a running recenter.
                        detectTransformGestures { _, panChange, zoomChange, _ ->
                            recenterJob?.cancel()
                            // Each gesture frame's zoom factor multiplies the running scale, so
                            // zoom compounds across pinches. Pinching by 1.1 twice gives 1.21.
                            scaleMult *= zoomChange
                            // The pan is added in screen pixels and is not divided by the zoom.
                            offsetAdjust += panChange
                        }
                    }
                    .pointerInput(interactionMode, scaleMult, offsetAdjust, canvasDimensions, paddingTopPx, paddingBottomPx) {
                        // Tap picking uses the same origin and hex size as onDraw, so a tap lands
                        // on the same target that is drawn under the finger.
                        detectTapGestures { tap ->
                            val availH = (canvasDimensions.height - paddingTopPx - paddingBottomPx).coerceAtLeast(200f)
                            val hexSize = computeBaseHexSize(canvasDimensions.width, availH) * scaleMult
                            val origin = Offset(canvasDimensions.width / 2f, paddingTopPx + availH / 2f) + offsetAdjust
                            // Pick the nearest legal target within reach of the tap.
                            when (interactionMode) {
                                is BoardInteractionMode.PickVertex -> interactionMode.legalVertices
                                    .map { v -> v to (origin + BoardMath.vertexToPixel(v, hexSize) - tap).getDistance() }
                                    .filter { it.second <= minHitDpPx }
                                    .minByOrNull { it.second }
                                    ?.let { onVertexTapped(it.first) }
                                is BoardInteractionMode.PickEdge -> interactionMode.legalEdges
                                    .map { e ->
                                        val (a, b) = BoardMath.edgeEndpointsPixel(e, hexSize)
                                        // An edge is hit-tested by the distance to its midpoint
                                        // only, so a tap near an endpoint of a long edge can fall
                                        // outside the reach.
                                        e to (origin + lerp(a, b, 0.5f) - tap).getDistance()
                                    }
                                    .filter { it.second <= minHitDpPx }
                                    .minByOrNull { it.second }
                                    ?.let { onEdgeTapped(it.first) }
                                is BoardInteractionMode.PickHex -> interactionMode.legalHexes
                                    .map { h -> h to (origin + BoardMath.hexToPixel(h, hexSize) - tap).getDistance() }
                                    .filter { it.second <= hexSize }
                                    .minByOrNull { it.second }
                                    ?.let { onHexTapped(it.first) }
                                // Taps in ViewOnly mode are consumed by the detector but trigger
                                // no callback.
                                BoardInteractionMode.ViewOnly -> Unit
                            }
                        }
                    },
                onDraw = {
                    canvasDimensions = size
                    val availH = (size.height - paddingTopPx - paddingBottomPx).coerceAtLeast(200f)
                    val baseHexSize = computeBaseHexSize(size.width, availH)
                    val hexSize = baseHexSize * scaleMult
                    val origin = Offset(size.width / 2f, paddingTopPx + availH / 2f) + offsetAdjust

                    drawOceanWavesAndCompass(size, paddingTopPx, paddingBottomPx, wavePhase)

                    // Shallow water halo around each tile
                    for (tile in view.tiles.values) {
                        // The ring is the cube-coordinate distance from the centre hex. For
                        // example, q=2, r=-1 gives max(2, 1, 1) = 2, so outer rings reveal later.
                        val ring = max(abs(tile.coord.q), max(abs(tile.coord.r), abs(-tile.coord.q - tile.coord.r)))
                        // Each ring starts revealing 0.14 later and takes 0.55 of the progress.
                        // Ring 2 at progress 0.5 gives (0.5 - 0.28) / 0.55 = 0.4. Ring 0 is
                        // complete at 0.55 and ring 3 at 0.97.
                        val tileReveal = if (boardRevealProgress >= 1f) 1f
                        else ((boardRevealProgress - ring * 0.14f) / 0.55f).coerceIn(0f, 1f)
                        // Tiles still nearly invisible are skipped entirely, which also avoids
                        // building paths for them.
                        if (tileReveal <= 0.02f) continue
                        // The tile grows from 62 percent of full size to 100 percent along the
                        // easing curve. At reveal 1 the scale is set to exactly 1 so no rounding
                        // remains.
                        val tileScale = if (tileReveal >= 1f) 1f
                        else FastOutSlowInEasing.transform(tileReveal) * 0.38f + 0.62f
                        val center = origin + BoardMath.hexToPixel(tile.coord, hexSize)
                        // The halo hexagon is 1.19 times the hex size, so it spreads past the sand
                        // and terrain drawn later, and overlapping neighbour halos form a
                        // continuous band.
                        val shallowPath = buildHexPath(center, 1.19f * hexSize * tileScale)
                        drawPath(shallowPath, Color(0xFF47C7CE).copy(alpha = tileReveal * 0.34f))
                    }

                    // Sand shore under each tile
                    for (tile in view.tiles.values) {
                        // The same reveal math as the halo pass. Separate passes keep every halo
                        // under every sand shape and all sand under all terrain, so one tile's
                        // halo never covers a neighbour.
                        val ring = max(abs(tile.coord.q), max(abs(tile.coord.r), abs(-tile.coord.q - tile.coord.r)))
                        val tileReveal = if (boardRevealProgress >= 1f) 1f
                        else ((boardRevealProgress - ring * 0.14f) / 0.55f).coerceIn(0f, 1f)
                        if (tileReveal <= 0.02f) continue
                        val tileScale = if (tileReveal >= 1f) 1f
                        else FastOutSlowInEasing.transform(tileReveal) * 0.38f + 0.62f
                        val center = origin + BoardMath.hexToPixel(tile.coord, hexSize)
                        // The sand radius of 1.075 lies between the halo and the terrain, leaving
                        // a sand rim visible around each tile.
                        val sandPath = buildHexPath(center, 1.075f * hexSize * tileScale)
                        drawPath(sandPath, CatanColors.sandShore.copy(alpha = tileReveal))
                    }

                    // Terrain tiles
                    for (tile in view.tiles.values) {
                        // The third copy of the reveal formula. Keep all three in step, or the
                        // halo, sand and terrain of a tile will grow at different rates.
                        val ring = max(abs(tile.coord.q), max(abs(tile.coord.r), abs(-tile.coord.q - tile.coord.r)))
                        val tileReveal = if (boardRevealProgress >= 1f) 1f
                        else ((boardRevealProgress - ring * 0.14f) / 0.55f).coerceIn(0f, 1f)
                        if (tileReveal <= 0.02f) continue
                        val tileScale = if (tileReveal >= 1f) 1f
                        else FastOutSlowInEasing.transform(tileReveal) * 0.38f + 0.62f
                        val center = origin + BoardMath.hexToPixel(tile.coord, hexSize)
                        // Just under one hex size, so adjacent tiles leave a thin seam of sand
                        // between them.
                        val rHex = 0.992f * hexSize * tileScale
                        val hexPath = buildHexPath(center, rHex)
                        val bmp = terrainBitmaps[tile.terrain]
                        if (bmp != null) {
                            clipPath(hexPath) {
                                // Half the image box is 1.04 hex sizes, larger than the 0.992
                                // corner radius, so the square image covers the whole hexagon and
                                // the clip trims it. With hexSize 100, halfBox is 104 and the box
                                // is 208 px.
                                val halfBox = (1.04f * hexSize * tileScale).roundToInt().coerceAtLeast(1)
                                val boxSize = halfBox * 2
                                drawImage(
                                    image = bmp,
                                    dstOffset = IntOffset((center.x - halfBox).roundToInt(), (center.y - halfBox).roundToInt()),
                                    dstSize = IntSize(boxSize, boxSize),
                                    alpha = tileReveal
                                )
                                // Inside the same clip, a radial gradient from clear to black
                                // darkens the tile toward its corners. Its strength fades in with
                                // the tile.
                                drawPath(
                                    hexPath,
                                    Brush.radialGradient(
                                        listOf(Color.Transparent, Color.Black.copy(alpha = tileReveal * 0.22f)),
                                        center,
                                        rHex.coerceAtLeast(1f)
                                    )
                                )
                            }
                        } else {
                            // The fallback flat fill uses the same reveal alpha, so tiles without
                            // bitmaps fade in like the rest.
                            drawPath(hexPath, CatanColors.terrainBaseColor(tile.terrain).copy(alpha = tileReveal))
                        }
                        // The robber's hex gets a dark centre that fades outward, with a pulsing
                        // crimson band. The radius is floored at 1 because a gradient needs a
                        // positive radius.
                        if (tile.coord == view.robberHex) {
                            clipPath(hexPath) {
                                drawPath(
                                    hexPath,
                                    Brush.radialGradient(
                                        listOf(
                                            Color(0xFF1C1917).copy(alpha = 0.36f),
                                            CatanColors.crimsonAlert.copy(alpha = pulseAlpha * 0.22f),
                                            Color.Transparent
                                        ),
                                        center,
                                        (0.96f * hexSize).coerceAtLeast(1f)
                                    )
                                )
                            }
                        }
                        // A tile counts as rolled when its token equals the last dice sum and it
                        // is not under the robber, so a blocked tile gets no gold pulse.
                        val isRolled = currentDiceSum != null && tile.numberToken == currentDiceSum &&
                            tile.coord != view.robberHex
                        if (isRolled) {
                            drawPath(hexPath, Color(0xFFFACC15).copy(alpha = pulseAlpha * 0.22f))
                        }
                        // Rolled tiles get a brighter and thicker outline, 3.8 against 2.2, times
                        // scaleMult.
                        val outlineColor = (if (isRolled) CatanColors.brassLight else Color(0xFFE7D3A3)).copy(alpha = tileReveal)
                        val outlineWidth = if (isRolled) 3.8f else 2.2f
                        // Stroke widths scale with zoom only, not with the base hex size, so
                        // outlines look the same on every screen size at zoom 1.
                        drawPath(
                            hexPath,
                            outlineColor,
                            style = Stroke(width = scaleMult * outlineWidth, join = StrokeJoin.Round)
                        )
                    }

                    // Harbors: docks, badge and ratio pill
                    var hIdx = 0
                    for (harbor in view.harbors) {
                        // Both harbor vertices and the sea hex centre are converted to screen
                        // positions, and the dock lines run from the two vertices to the badge.
                        val v1 = origin + BoardMath.vertexToPixel(harbor.vertices.first, hexSize)
                        val v2 = origin + BoardMath.vertexToPixel(harbor.vertices.second, hexSize)
                        val seaCenter = origin + BoardMath.hexToPixel(harbor.seaHex, hexSize)
                        val edgeMid = Offset((v1.x + v2.x) / 2f, (v1.y + v2.y) / 2f)
                        // The badge sits 57 percent of the way from the coast edge's midpoint to
                        // the centre of the harbor's sea hex, so it floats offshore facing its two
                        // vertices.
                        val badgePos = Offset(
                            edgeMid.x + (seaCenter.x - edgeMid.x) * 0.57f,
                            edgeMid.y + (seaCenter.y - edgeMid.y) * 0.57f
                        )
                        // Shadow strokes, shifted down by 2 px times zoom and wider than the
                        // planks, are drawn first so the planks cover them.
                        drawLine(
                            Color.Black.copy(alpha = 0.3f),
                            v1 + Offset(0f, scaleMult * 2f),
                            badgePos + Offset(0f, scaleMult * 2f),
                            scaleMult * 4.8f,
                            StrokeCap.Round
                        )
                        drawLine(
                            Color.Black.copy(alpha = 0.3f),
                            v2 + Offset(0f, scaleMult * 2f),
                            badgePos + Offset(0f, scaleMult * 2f),
                            scaleMult * 4.8f,
                            StrokeCap.Round
                        )
                        // Each dock is a dark plank with a thinner, lighter stripe on top.
                        drawLine(Color(0xFF6B3A1B), v1, badgePos, scaleMult * 3.8f, StrokeCap.Round)
                        drawLine(Color(0xFF6B3A1B), v2, badgePos, scaleMult * 3.8f, StrokeCap.Round)
                        drawLine(Color(0xFF9C5E31), v1, badgePos, scaleMult * 1.7f, StrokeCap.Round)
                        drawLine(Color(0xFF9C5E31), v2, badgePos, scaleMult * 1.7f, StrokeCap.Round)
                        // The pilings sit 16 percent along each dock from the coast vertex.
                        val piling1 = lerp(v1, badgePos, 0.16f)
                        val piling2 = lerp(v2, badgePos, 0.16f)
                        drawCircle(Color(0xFF451A03), scaleMult * 3f, piling1)
                        drawCircle(Color(0xFF451A03), scaleMult * 3f, piling2)
                        drawCircle(CatanColors.brassGold.copy(alpha = 0.75f), scaleMult * 1.6f, piling1)
                        drawCircle(CatanColors.brassGold.copy(alpha = 0.75f), scaleMult * 1.6f, piling2)

                        // The badge radius is a fixed share of the zoomed hex size, so the badge,
                        // its ripple and its pill all scale together.
                        val badgeRadius = hexSize * 0.355f
                        // Each harbor's ripple is offset by 0.17 of a cycle, wrapped with % 1, so
                        // rings don't pulse in unison. With phase 0.9 the second harbor gets 1.07
                        // % 1 = 0.07.
                        val rippleT = (harborRipplePhase + hIdx * 0.17f) % 1f
                        // The ring grows from 1.06 to 1.32 badge radii while its alpha falls from
                        // 0.24 to 0. The Restart repeat mode then jumps it back to the small,
                        // visible state.
                        drawCircle(
                            Color(0xFF67E8F9).copy(alpha = (1f - rippleT) * 0.24f),
                            badgeRadius * (0.26f * rippleT + 1.06f),
                            badgePos,
                            style = Stroke(width = scaleMult * 1.6f)
                        )
                        // Used only when no harbor bitmap is found. Harbors with a specific
                        // resource take that resource's colour, and the rest take parchment.
                        val fallbackColor = harbor.type.specificResource?.let { CatanColors.resourceColor(it) }
                            ?: CatanColors.parchmentCream
                        // The drop shadow is offset 2.4 px times zoom downward and drawn before
                        // the badge face.
                        drawCircle(
                            Color.Black.copy(alpha = 0.38f),
                            badgeRadius,
                            badgePos + Offset(0f, scaleMult * 2.4f)
                        )
                        val portBmp = harborBitmaps[harbor.type]
                        if (portBmp != null) {
                            // The harbor image is clipped to the badge circle. Its destination
                            // square is the circle's bounding box, rounded to whole pixels and at
                            // least 1.
                            val harborCircle = Path().apply { addOval(Rect(badgePos, badgeRadius)) }
                            val bmpDim = (badgeRadius * 2f).roundToInt().coerceAtLeast(1)
                            clipPath(harborCircle) {
                                drawImage(
                                    image = portBmp,
                                    dstOffset = IntOffset(
                                        (badgePos.x - badgeRadius).roundToInt(),
                                        (badgePos.y - badgeRadius).roundToInt()
                                    ),
                                    dstSize = IntSize(bmpDim, bmpDim)
                                )
                                // A soft dark edge gradient over the image, still inside the clip.
                                drawCircle(
                                    Brush.radialGradient(
                                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.18f)),
                                        badgePos,
                                        badgeRadius.coerceAtLeast(1f)
                                    ),
                                    badgeRadius,
                                    badgePos
                                )
                            }
                        } else {
                            drawCircle(fallbackColor, badgeRadius, badgePos)
                        }
                        // Three rims are stroked over the face: a dark rim, then a brass rim, then
                        // a faint inner ring at 91 percent of the radius.
                        drawCircle(CatanColors.walnutDark, badgeRadius, badgePos, style = Stroke(width = scaleMult * 3f))
                        drawCircle(CatanColors.brassGold, badgeRadius, badgePos, style = Stroke(width = scaleMult * 1.9f))
                        drawCircle(
                            CatanColors.brassLight.copy(alpha = 0.55f),
                            badgeRadius * 0.91f,
                            badgePos,
                            style = Stroke(width = scaleMult * 0.9f)
                        )

                        // Only the generic harbor reads 3:1. Every other type reads 2:1 and uses
                        // the dark pill with light text.
                        val isGeneric = harbor.type == HarborType.GENERIC_3_TO_1
                        // The ratio string goes through NumberFormatter with the current locale,
                        // so its digits follow the locale.
                        val ratioText = NumberFormatter.formatString(if (isGeneric) "3:1" else "2:1", locale)
                        val ratioColor = if (isGeneric) CatanColors.walnutDark else CatanColors.brassLight
                        // The ratio text is measured on every frame, because its font size follows
                        // scaleMult.
                        val ratioLayout = measurer.measure(
                            ratioText,
                            TextStyle(
                                color = ratioColor,
                                fontSize = (scaleMult * 8.8f).sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = boardPillFont
                            )
                        )
                        // The pill is centred 0.8 badge radii below the badge centre, so it
                        // overlaps the badge's lower rim.
                        val pillCenter = Offset(badgePos.x, badgePos.y + 0.8f * badgeRadius)
                        val padH = 5.5f * scaleMult
                        val padV = scaleMult * 1.6f
                        // Pill size is the text size plus horizontal and vertical padding. A
                        // corner radius of half the height makes the ends fully round.
                        val pillW = ratioLayout.size.width + padH * 2f
                        val pillH = ratioLayout.size.height + padV * 2f
                        val pillTopLeft = Offset(pillCenter.x - pillW / 2f, pillCenter.y - pillH / 2f)
                        val pillCorner = CornerRadius(pillH / 2f, pillH / 2f)
                        drawRoundRect(
                            Color.Black.copy(alpha = 0.35f),
                            pillTopLeft + Offset(0f, 1.4f * scaleMult),
                            Size(pillW, pillH),
                            pillCorner
                        )
                        drawRoundRect(
                            if (isGeneric) CatanColors.parchmentCream else CatanColors.walnutDark,
                            pillTopLeft,
                            Size(pillW, pillH),
                            pillCorner
                        )
                        drawRoundRect(
                            CatanColors.brassGold,
                            pillTopLeft,
                            Size(pillW, pillH),
                            pillCorner,
                            style = Stroke(width = scaleMult * 1.2f)
                        )
                        // The text is centred on the pill centre from its measured size.
                        drawText(
                            ratioLayout,
                            topLeft = Offset(
                                pillCenter.x - ratioLayout.size.width / 2f,
                                pillCenter.y - ratioLayout.size.height / 2f
                            )
                        )
                        // Advancing hIdx gives the next harbor its ripple phase offset.
                        hIdx++
                    }

                    // Number chits with probability pips
                    for (tile in view.tiles.values) {
                        // Tiles without a number token, such as the desert, get no chit.
                        val token = tile.numberToken ?: continue
                        val ring = max(abs(tile.coord.q), max(abs(tile.coord.r), abs(-tile.coord.q - tile.coord.r)))
                        // Chits start 0.22 later than tiles, and 0.12 later for each ring, taking
                        // 0.45 of progress. Ring 0 shows from 0.22 and is complete at 0.67. Ring 2
                        // shows from 0.46 and is complete at 0.91.
                        val chitReveal = if (boardRevealProgress >= 1f) 1f
                        else ((boardRevealProgress - 0.22f - ring * 0.12f) / 0.45f).coerceIn(0f, 1f)
                        if (chitReveal <= 0.02f) continue
                        // Every tile with the popped number is enlarged except the robber's,
                        // matching the rolled highlight rule.
                        val isPopped = chitPopNumber == token && tile.coord != view.robberHex
                        val popMul = if (isPopped) chitPopScale.floatValue else 1f
                        val center = origin + BoardMath.hexToPixel(tile.coord, hexSize)
                        // The radius shrinks with the reveal and grows with the pop, so chits pop
                        // in from nothing and bulge when their number is rolled.
                        val tokenRadius = hexSize * 0.31f * chitReveal * popMul
                        // Tokens 6 and 8 are drawn in crimson for both number and pips.
                        val isHot = token == 6 || token == 8
                        val isRolled = currentDiceSum != null && currentDiceSum == token &&
                            tile.coord != view.robberHex
                        // The chit shadow is drawn 2.8 px times zoom below the chit, with alpha
                        // tied to the reveal.
                        drawCircle(
                            Color.Black.copy(alpha = chitReveal * 0.38f),
                            tokenRadius,
                            center + Offset(0f, scaleMult * 2.8f)
                        )
                        // The face gradient's centre is shifted up and left by a quarter radius,
                        // giving a lit dome. Rolled chits use the yellow pair of colours.
                        drawCircle(
                            Brush.radialGradient(
                                if (isRolled) listOf(Color(0xFFFEF9C3), Color(0xFFFDE047))
                                else listOf(Color(0xFFFFFDF7), Color(0xFFEBDCB9)),
                                center - Offset(0.25f * tokenRadius, 0.25f * tokenRadius),
                                (1.3f * tokenRadius).coerceAtLeast(1f)
                            ),
                            tokenRadius,
                            center
                        )
                        drawCircle(
                            (if (isRolled) CatanColors.goldAccent else Color(0xFF7D633A)).copy(alpha = chitReveal),
                            tokenRadius,
                            center,
                            style = Stroke(width = scaleMult * 2f)
                        )
                        drawCircle(
                            CatanColors.brassGold.copy(alpha = chitReveal * 0.55f),
                            tokenRadius * 0.87f,
                            center,
                            style = Stroke(width = scaleMult * 0.9f)
                        )
                        // The token number is formatted for the locale.
                        val tokenText = NumberFormatter.formatInt(token, locale)
                        // The text is raised by 0.14 radii to leave room for the pip row below.
                        // Its font size follows zoom, reveal and pop, floored at 1 sp.
                        drawCenteredText(
                            measurer,
                            tokenText,
                            Offset(center.x, center.y - tokenRadius * 0.14f),
                            TextStyle(
                                color = (if (isHot) CatanColors.crimsonAlert else CatanColors.walnutDark).copy(alpha = chitReveal),
                                fontSize = (scaleMult * 13f * chitReveal * popMul).coerceAtLeast(1f).sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = boardTokenFont
                            )
                        )
                        // The pip count equals the number of two-dice combinations that make the
                        // token: 1 for 2 and 12, up to 5 for 6 and 8. Any other value gets no
                        // pips.
                        val pips = when (token) {
                            2, 12 -> 1
                            3, 11 -> 2
                            4, 10 -> 3
                            5, 9 -> 4
                            6, 8 -> 5
                            else -> 0
                        }
                        val dotSpacing = 0.23f * tokenRadius
                        // The row of pips is centred under the number. For 5 pips, startX is
                        // centre minus 2 spacings, so the middle pip sits at the centre.
                        val startX = center.x - (pips - 1) * dotSpacing / 2f
                        val dotY = center.y + 0.44f * tokenRadius
                        for (i in 0 until pips) {
                            drawCircle(
                                (if (isHot) CatanColors.crimsonAlert else CatanColors.walnutDark).copy(alpha = chitReveal),
                                scaleMult * 1.7f * popMul,
                                Offset(i * dotSpacing + startX, dotY)
                            )
                        }
                    }

                    // Hex ripples
                    for (ripple in boardEffects.hexRipples) {
                        // A ripple with no progress entry, either not started or already finished,
                        // is skipped.
                        val p = hexRippleProgress[ripple.id] ?: continue
                        // Alpha falls from 0.8 to 0 as progress runs, and near-zero rings are
                        // skipped.
                        val alpha = (1f - p).coerceIn(0f, 1f) * 0.8f
                        if (alpha <= 0.01f) continue
                        val center = origin + BoardMath.hexToPixel(ripple.hex, hexSize)
                        // The outer ring grows from 0.3 to 0.96 hex sizes while its stroke thins
                        // from 3.4 to 1.7 px times zoom.
                        drawCircle(
                            ripple.accentColor.copy(alpha = alpha),
                            hexSize * (0.66f * p + 0.3f),
                            center,
                            style = Stroke(width = (1f - 0.5f * p) * 3.4f * scaleMult)
                        )
                        // The inner brass ring lags, growing from 0.2 to 0.68 hex sizes at a
                        // constant width.
                        drawCircle(
                            CatanColors.brassLight.copy(alpha = alpha * 0.7f),
                            hexSize * (0.48f * p + 0.2f),
                            center,
                            style = Stroke(width = scaleMult * 2f)
                        )
                    }

                    // Roads
                    for ((edge, ownerId) in view.roads) {
                        // BoardMath gives edge endpoints relative to the board origin, so origin
                        // is added to get screen positions.
                        val (a, b) = BoardMath.edgeEndpointsPixel(edge, hexSize)
                        val pA = origin + a
                        val pB = origin + b
                        val buildProg = roadBuildProgress[edge]
                        // While a build runs, the road ends at the interpolated point. At progress
                        // 0.5 it reaches halfway along the edge. Otherwise it spans the full edge.
                        val drawEnd = if (buildProg != null && buildProg < 1f) lerp(pA, pB, buildProg) else pB
                        // An owner missing from playerColors falls back to RED.
                        val pColor = playerColors[ownerId] ?: PlayerColor.RED
                        val fill = CatanColors.playerColor(pColor)
                        val highlight = CatanColors.playerHighlightColor(pColor)
                        // Each road is four strokes: a shadow shifted down, a dark casing, the
                        // player fill, and a thin highlight shifted up.
                        drawLine(
                            Color.Black.copy(alpha = 0.4f),
                            pA + Offset(0f, scaleMult * 2.5f),
                            drawEnd + Offset(0f, 2.5f * scaleMult),
                            10.2f * scaleMult,
                            StrokeCap.Round
                        )
                        drawLine(CatanColors.walnutDark, pA, drawEnd, scaleMult * 9.8f, StrokeCap.Round)
                        drawLine(fill, pA, drawEnd, scaleMult * 6.5f, StrokeCap.Round)
                        drawLine(
                            highlight.copy(alpha = 0.55f),
                            pA - Offset(0f, scaleMult * 1.2f),
                            drawEnd - Offset(0f, scaleMult * 1.2f),
                            scaleMult * 1.8f,
                            StrokeCap.Round
                        )
                        if (buildProg != null && buildProg < 1f) {
                            // The spark at the growing tip fades from alpha 1 to 0.25 and shrinks
                            // from 7 to 4.5 px times zoom. At progress 0.5 it is 0.625 alpha and
                            // 5.75 px.
                            val sparkAlpha = (1f - buildProg * 0.75f).coerceIn(0f, 1f)
                            drawCircle(
                                CatanColors.brassLight.copy(alpha = sparkAlpha),
                                (7f - buildProg * 2.5f) * scaleMult,
                                drawEnd
                            )
                        }
                    }

                    // Longest road trace
                    val roadTrace = longestRoadTrace
                    val rtProg = traceProgressFraction.floatValue
                    if (roadTrace != null && rtProg in 0.01f..0.99f && roadTrace.edges.isNotEmpty()) {
                        // Each trace edge gets an equal slice of the progress, in list order. With
                        // 4 edges, edge 2 runs from 0.5 to 0.75.
                        val total = roadTrace.edges.size.toFloat()
                        roadTrace.edges.forEachIndexed { idx, edge ->
                            val startFrac = idx / total
                            val endFrac = (idx + 1) / total
                            // Edges whose slice has not started are not drawn yet.
                            if (rtProg <= startFrac) return@forEachIndexed
                            // The local progress within this edge's slice. With 4 edges and rtProg
                            // 0.6, edge 2 has (0.6 - 0.5) / 0.25 = 0.4. Earlier edges clamp to 1
                            // and are drawn in full.
                            val localP = ((rtProg - startFrac) / (endFrac - startFrac)).coerceIn(0f, 1f)
                            val (a, b) = BoardMath.edgeEndpointsPixel(edge, hexSize)
                            val pA = origin + a
                            val pB = origin + b
                            val segEnd = lerp(pA, pB, localP)
                            // Over the last 22 percent of progress the whole trace fades out. At
                            // 0.89 the fade is 0.5.
                            val fade = if (rtProg > 0.78f) ((1f - rtProg) / 0.22f).coerceIn(0f, 1f) else 1f
                            drawLine(
                                CatanColors.brassLight.copy(alpha = fade * 0.85f),
                                pA,
                                segEnd,
                                scaleMult * 11.5f,
                                StrokeCap.Round
                            )
                            // The white head dot marks only the edge still growing. Completed
                            // edges have localP equal to 1.
                            if (localP < 1f) {
                                drawCircle(Color.White.copy(alpha = fade * 0.9f), scaleMult * 7.5f, segEnd)
                            }
                        }
                    }

                    // Settlements and cities
                    for ((vertex, building) in view.buildings) {
                        val pos = origin + BoardMath.vertexToPixel(vertex, hexSize)
                        // Building owners are coloured the same way as roads, with RED as the
                        // fallback.
                        val pColor = playerColors[building.ownerId] ?: PlayerColor.RED
                        val popProg = buildingPopProgress[vertex]
                        // The pop overshoots: over the first 60 percent the scale eases from 0.35
                        // to 1.24, then over the last 40 percent it eases back to 1. At progress
                        // 0.3 the scale is eased(0.5) times 0.89 plus 0.35.
                        val scale = if (popProg != null && popProg < 1f) {
                            if (popProg < 0.6f) {
                                FastOutSlowInEasing.transform(popProg / 0.6f) * 0.89f + 0.35f
                            } else {
                                1.24f - FastOutSlowInEasing.transform((popProg - 0.6f) / 0.4f) * 0.24f
                            }
                        } else {
                            1f
                        }
                        // During the first 35 percent the piece drops from 0.24 hex sizes above
                        // its vertex down to it.
                        val dropOffset = if (popProg != null && popProg < 0.35f) {
                            Offset(0f, -hexSize * 0.24f * (1f - popProg / 0.35f))
                        } else {
                            Offset.Zero
                        }
                        // A brass ring expands from 0.16 to 0.64 hex sizes and fades while the pop
                        // runs.
                        if (popProg != null && popProg < 1f) {
                            val ringAlpha = (1f - popProg).coerceIn(0f, 1f)
                            drawCircle(
                                CatanColors.brassLight.copy(alpha = ringAlpha * 0.75f),
                                hexSize * (popProg * 0.48f + 0.16f),
                                pos,
                                style = Stroke(width = scaleMult * 2.6f)
                            )
                            // Only cities get rays. They show between progress 0.08 and 0.9, with
                            // alpha falling from 0.85 to 0 across that window.
                            if (building.type == BuildingType.CITY && popProg in 0.08f..0.9f) {
                                val rayAlpha = (1f - (popProg - 0.08f) / 0.82f).coerceIn(0f, 1f) * 0.85f
                                val rIn = (popProg * 0.18f + 0.18f) * hexSize
                                val rOut = (popProg * 0.32f + 0.28f) * hexSize
                                // Eight rays, one every 45 degrees
                                for (i in 0 until 8) {
                                    val angle = (i * (PI / 4)).toFloat()
                                    val dir = Offset(cos(angle), sin(angle))
                                    drawLine(
                                        CatanColors.brassLight.copy(alpha = rayAlpha),
                                        pos + dir * rIn,
                                        pos + dir * rOut,
                                        scaleMult * 2.2f,
                                        StrokeCap.Round
                                    )
                                }
                            }
                        }
                        // The city is drawn larger, 0.28 against 0.22 hex sizes, and both pieces
                        // include the pop scale and the drop.
                        when (building.type) {
                            BuildingType.SETTLEMENT -> drawShadedSettlement(pos + dropOffset, hexSize * 0.22f * scale, pColor)
                            BuildingType.CITY -> drawShadedCity(pos + dropOffset, hexSize * 0.28f * scale, pColor)
                        }
                    }

                    // Robber, flying along an arc while a move animation runs
                    val moveAnim = activeRobberJourney
                    val moveP = robberMoveProgress.floatValue
                    if (moveAnim != null && moveP < 1f && moveAnim.toHex == view.robberHex) {
                        // Both ends of the flight use the robber's resting offset of 0.3 and 0.14
                        // hex sizes, so the figure takes off and lands exactly where it rests.
                        val fromCenter = origin + BoardMath.hexToPixel(moveAnim.fromHex, hexSize) +
                            Offset(hexSize * 0.3f, hexSize * 0.14f)
                        val toCenter = origin + BoardMath.hexToPixel(moveAnim.toHex, hexSize) +
                            Offset(hexSize * 0.3f, hexSize * 0.14f)
                        // A parabola that is 0 at both ends and 1 at mid-flight. At moveP 0.25 it
                        // is 0.75.
                        val arc = 4f * moveP * (1f - moveP)
                        val groundCenter = lerp(fromCenter, toCenter, moveP)
                        // At the top of the arc the figure is lifted 0.78 hex sizes and drawn 28
                        // percent larger, while its ground shadow shrinks by 25 percent and
                        // lightens.
                        val liftY = 0.78f * (arc * hexSize)
                        val figRadius = 0.21f * hexSize * (arc * 0.28f + 1f)
                        val shadowRadius = 0.21f * hexSize * (1f - 0.25f * arc)
                        // The shadow stays on the straight ground path, while the figure is drawn
                        // lifted above it.
                        drawOval(
                            Color.Black.copy(alpha = (1f - arc * 0.35f) * 0.4f),
                            Offset(groundCenter.x - 1.1f * shadowRadius, groundCenter.y + 0.68f * shadowRadius),
                            Size(shadowRadius * 2.2f, shadowRadius * 0.82f)
                        )
                        // The figure's own shadow is turned off, since the ground shadow above
                        // already follows the flight.
                        drawRobberFigurine(groundCenter - Offset(0f, liftY), figRadius, false)
                        // During the last 32 percent of the flight, a crimson ring spreads from
                        // the destination hex centre and fades.
                        if (moveP > 0.68f) {
                            val landP = ((moveP - 0.68f) / 0.32f).coerceIn(0f, 1f)
                            drawCircle(
                                CatanColors.crimsonAlert.copy(alpha = (1f - landP) * 0.85f),
                                hexSize * (0.42f * landP + 0.18f),
                                origin + BoardMath.hexToPixel(moveAnim.toHex, hexSize),
                                style = Stroke(width = scaleMult * 3f)
                            )
                        }
                    } else {
                        // The robber is drawn at rest whenever no flight is running, or when the
                        // flight's target does not match view.robberHex.
                        val robberCenter = origin + BoardMath.hexToPixel(view.robberHex, hexSize)
                        drawRobberFigurine(
                            Offset(robberCenter.x + hexSize * 0.3f, robberCenter.y + hexSize * 0.14f),
                            hexSize * 0.21f
                        )
                    }

                    // Legal targets for the current interaction
                    when (interactionMode) {
                        is BoardInteractionMode.PickVertex -> {
                            // Legal vertices get a pulsing halo under a solid marker with a dark
                            // outline.
                            for (v in interactionMode.legalVertices) {
                                val pos = origin + BoardMath.vertexToPixel(v, hexSize)
                                drawCircle(
                                    CatanColors.brassLight.copy(alpha = pulseAlpha * 0.45f),
                                    hexSize * 0.26f,
                                    pos
                                )
                                drawCircle(Color(0xFFFACC15), hexSize * 0.13f, pos)
                                drawCircle(
                                    CatanColors.walnutDark,
                                    hexSize * 0.13f,
                                    pos,
                                    style = Stroke(width = scaleMult * 1.5f)
                                )
                            }
                        }
                        is BoardInteractionMode.PickEdge -> {
                            // Legal edges are drawn as pulsing strokes over the full edge. The tap
                            // handler measures only to their midpoints.
                            for (e in interactionMode.legalEdges) {
                                val (a, b) = BoardMath.edgeEndpointsPixel(e, hexSize)
                                drawLine(
                                    Color(0xFFFDE047).copy(alpha = pulseAlpha * 0.85f),
                                    origin + a,
                                    origin + b,
                                    8.5f * scaleMult,
                                    StrokeCap.Round
                                )
                            }
                        }
                        is BoardInteractionMode.PickHex -> {
                            // Legal hexes get a pulsing red disc and a solid ring of 0.44 hex
                            // sizes, less than the hex-size tap reach.
                            for (h in interactionMode.legalHexes) {
                                val center = origin + BoardMath.hexToPixel(h, hexSize)
                                drawCircle(
                                    Color(0xFFEF4444).copy(alpha = pulseAlpha * 0.34f),
                                    hexSize * 0.44f,
                                    center
                                )
                                drawCircle(
                                    Color(0xFFDC2626),
                                    hexSize * 0.44f,
                                    center,
                                    style = Stroke(width = scaleMult * 2.8f)
                                )
                            }
                        }
                        BoardInteractionMode.ViewOnly -> Unit
                    }

                    // Preview of the pending selection
                    when (pendingSelection) {
                        is PendingBoardSelection.Vertex -> {
                            // The pending vertex shows a green disc under a preview piece in the
                            // viewer's colour. isCityUpgrade picks a city over a settlement.
                            val pos = origin + BoardMath.vertexToPixel(pendingSelection.id, hexSize)
                            val viewerColor = playerColors[view.viewerPlayerId] ?: PlayerColor.RED
                            drawCircle(Color(0xFF22C55E).copy(alpha = 0.6f), hexSize * 0.34f, pos)
                            if (pendingSelection.isCityUpgrade) {
                                drawShadedCity(pos, hexSize * 0.3f, viewerColor)
                            } else {
                                drawShadedSettlement(pos, hexSize * 0.24f, viewerColor)
                            }
                        }
                        is PendingBoardSelection.Edge -> {
                            val (a, b) = BoardMath.edgeEndpointsPixel(pendingSelection.id, hexSize)
                            // The viewer's colour falls back to RED like other owners. The edge
                            // preview is a green casing under a road-coloured stroke.
                            val viewerColor = playerColors[view.viewerPlayerId] ?: PlayerColor.RED
                            drawLine(Color(0xFF22C55E), origin + a, origin + b, 12f * scaleMult, StrokeCap.Round)
                            drawLine(
                                CatanColors.playerColor(viewerColor),
                                origin + a,
                                origin + b,
                                scaleMult * 7f,
                                StrokeCap.Round
                            )
                        }
                        is PendingBoardSelection.Hex -> {
                            // A pending hex shows a ghost robber centred on the hex, not at the
                            // resting offset.
                            val center = origin + BoardMath.hexToPixel(pendingSelection.coord, hexSize)
                            drawCircle(Color(0xFF22C55E).copy(alpha = 0.48f), hexSize * 0.46f, center)
                            drawRobberFigurine(center, hexSize * 0.23f)
                        }
                        null -> Unit
                    }

                    // Hex threatened by an active robber deal
                    val deal = view.activeRobberDeal
                    if (deal != null) {
                        // The threatened hex gets a crimson disc with a pulsing alpha between 0.30
                        // and 0.38 and a brass ring.
                        val threatCenter = origin + BoardMath.hexToPixel(deal.threatenedHex, hexSize)
                        drawCircle(
                            CatanColors.crimsonAlert.copy(alpha = pulseAlpha * 0.16f + 0.22f),
                            hexSize * 0.48f,
                            threatCenter
                        )
                        drawCircle(
                            CatanColors.brassGold.copy(alpha = 0.9f),
                            hexSize * 0.48f,
                            threatCenter,
                            style = Stroke(width = scaleMult * 2.6f)
                        )
                        // The threat robber bobs upward by up to 0.06 hex sizes in step with the
                        // pulse.
                        drawRobberFigurine(
                            threatCenter + Offset(0f, -hexSize * 0.06f * pulseAlpha),
                            hexSize * 0.24f
                        )
                    }

                    // Particle bursts
                    for (burst in boardEffects.particleBursts) {
                        // Bursts without a progress entry are skipped, as are nearly faded ones.
                        val p = particleBurstProgress[burst.id] ?: continue
                        val alpha = (1f - p).coerceIn(0f, 1f) * 0.85f
                        if (alpha <= 0.01f) continue
                        val burstVertex = burst.vertex
                        val burstEdge = burst.edge
                        val burstHex = burst.centerHex
                        // The burst anchor is chosen in order of priority: vertex, then edge
                        // midpoint, then hex centre. A burst with none of them is skipped.
                        val basePos = when {
                            burstVertex != null -> origin + BoardMath.vertexToPixel(burstVertex, hexSize)
                            burstEdge != null -> {
                                val (a, b) = BoardMath.edgeEndpointsPixel(burstEdge, hexSize)
                                origin + lerp(a, b, 0.5f)
                            }
                            burstHex != null -> origin + BoardMath.hexToPixel(burstHex, hexSize)
                            else -> continue
                        }
                        // The count is at least 1, so the angle spacing never divides by zero.
                        val count = burst.count.coerceAtLeast(1)
                        // The id modulo 7 rotates the particle ring in 0.35-radian steps, so
                        // successive bursts don't line up.
                        val angleOffset = burst.id % 7 * 0.35f
                        for (i in 0 until count) {
                            // Particles are spread evenly around the circle. Sparks travel
                            // farther, 0.5 against 0.4 hex sizes at the end, and also rise.
                            val angle = (i * 2.0 * PI / count + angleOffset).toFloat()
                            val dist = ((if (burst.isSpark) 0.42f else 0.32f) * p + 0.08f) * hexSize
                            val riseY = if (burst.isSpark) -p * hexSize * 0.28f else 0f
                            val pPos = basePos + Offset(cos(angle) * dist, sin(angle) * dist + riseY)
                            // Particles shrink to 55 percent of their starting radius by the end.
                            val radius = (if (burst.isSpark) 3.4f else 4.2f) * scaleMult * (1f - 0.45f * p)
                            drawCircle(burst.color.copy(alpha = alpha), radius, pPos)
                        }
                    }

                    // Payout popups rising from producing hexes
                    for (popup in floatingPayouts) {
                        // Popups without a progress entry are not drawn.
                        val progress = payoutPopupProgress[popup.id] ?: continue
                        // Alpha fades in over the first 15 percent and out after 65 percent. At
                        // progress 0.8 it is 0.2 / 0.35, about 0.57.
                        val alpha = when {
                            progress < 0.15f -> (progress / 0.15f).coerceIn(0f, 1f)
                            progress > 0.65f -> ((1f - progress) / 0.35f).coerceIn(0f, 1f)
                            else -> 1f
                        }
                        if (alpha <= 0.01f) continue
                        val hexCenter = origin + BoardMath.hexToPixel(popup.hex, hexSize)
                        // The badge rises from 0.28 to 0.90 hex sizes above the hex centre.
                        val riseOffset = hexSize * (progress * 0.62f + 0.28f)
                        val badgeCenter = Offset(hexCenter.x, hexCenter.y - riseOffset)
                        // A plus sign is prefixed to the locale-formatted amount.
                        val amountText = "+" + NumberFormatter.formatInt(popup.amount, locale)
                        val textLayout = measurer.measure(
                            amountText,
                            TextStyle(
                                color = CatanColors.brassLight.copy(alpha = alpha),
                                fontSize = (scaleMult * 13.5f).sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = boardPillFont
                            )
                        )
                        // The pill's icon, padding and gap scale with the hex size, but the text
                        // scales with scaleMult only, so the two can differ in proportion across
                        // screen sizes.
                        val iconSize = hexSize * 0.22f
                        val padH = hexSize * 0.12f
                        val padV = hexSize * 0.07f
                        val gap = hexSize * 0.06f
                        val pillW = padH * 2f + iconSize + gap + textLayout.size.width
                        // The pill height fits the taller of the icon and the text, plus vertical
                        // padding.
                        val pillH = max(iconSize, textLayout.size.height.toFloat()) + padV * 2f
                        val topLeft = Offset(badgeCenter.x - pillW / 2f, badgeCenter.y - pillH / 2f)
                        val corner = CornerRadius(pillH / 2f, pillH / 2f)
                        drawRoundRect(
                            Color.Black.copy(alpha = alpha * 0.35f),
                            topLeft + Offset(0f, 2.5f * scaleMult),
                            Size(pillW, pillH),
                            corner
                        )
                        drawRoundRect(
                            CatanColors.walnutDark.copy(alpha = alpha * 0.94f),
                            topLeft,
                            Size(pillW, pillH),
                            corner
                        )
                        drawRoundRect(
                            CatanColors.brassLight.copy(alpha = alpha),
                            topLeft,
                            Size(pillW, pillH),
                            corner,
                            style = Stroke(width = scaleMult * 1.8f)
                        )
                        // The resource disc and glyph sit at the pill's left, after the padding.
                        // The text follows after the gap.
                        val glyphCenter = Offset(topLeft.x + padH + iconSize / 2f, badgeCenter.y)
                        drawCircle(
                            CatanColors.resourceColor(popup.resource).copy(alpha = alpha),
                            iconSize * 0.56f,
                            glyphCenter
                        )
                        // The glyph is drawn at 0.85 of the icon size over a disc of 0.56 icon
                        // sizes.
                        drawHarborResourceGlyph(popup.resource, glyphCenter, iconSize * 0.85f, alpha)
                        drawText(
                            textLayout,
                            topLeft = Offset(
                                topLeft.x + padH + iconSize + gap,
                                badgeCenter.y - textLayout.size.height / 2f
                            )
                        )
                    }
                }
            )

            // The recenter button cancels any earlier recenter job and resets zoom and pan.
            Surface(
                onClick = {
                    recenterJob?.cancel()
                    recenterJob = scope.launch {
                        // The reset happens at once inside the launched coroutine. The transform
                        // report and both detectors then see the new values.
                        offsetAdjust = Offset.Zero
                        scaleMult = 1.0f
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = contentPadding.calculateBottomPadding() + 12.dp)
                    .size(46.dp),
                shape = CircleShape,
                color = CatanColors.walnutDark.copy(alpha = 0.9f),
                shadowElevation = 5.dp,
                border = BorderStroke(1.5.dp, CatanColors.brassGold)
            ) {
                Icon(Icons.Default.CenterFocusStrong, contentDescription = null, modifier = Modifier.padding(11.dp), tint = CatanColors.brassLight)
            }
        }
    }
}

// Largest hex size at which the board fits both the available width and height.
private fun computeBaseHexSize(width: Float, availH: Float): Float {
    // The divisors bound how many hex sizes the board spans in each direction. For a 1080 px width
    // and 1800 px available height, 101.4 and 169.8 give 101.4.
    val baseFromW = width / 10.65f
    val baseFromH = availH / 10.6f
    return min(baseFromW, baseFromH)
}

// Draws a small icon for a harbor's resource, fitted into a square of glyphSize around center.
private fun DrawScope.drawHarborResourceGlyph(
    resource: ResourceType,
    center: Offset,
    glyphSize: Float,
    alpha: Float
) {
    // Every glyph coordinate is a fraction of glyphSize from this top-left corner, so the icons
    // scale as a unit.
    val left = center.x - glyphSize / 2f
    val top = center.y - glyphSize / 2f

    when (resource) {
        ResourceType.LUMBER -> {
            val trunkColor = Color(0xFF854D0E).copy(alpha = alpha)
            val foliageColor = Color(0xFF16A34A).copy(alpha = alpha)
            val outlineColor = Color(0xFF052E16).copy(alpha = alpha)

            // The trunk is a narrow rectangle centred horizontally under the foliage.
            drawRect(
                color = trunkColor,
                topLeft = Offset(left + glyphSize * 0.41f, top + glyphSize * 0.70f),
                size = Size(glyphSize * 0.18f, glyphSize * 0.26f)
            )

            // The lower foliage triangle is wider and is drawn before the upper one, so the upper
            // triangle overlaps it.
            val treeLower = Path().apply {
                moveTo(center.x, top + glyphSize * 0.30f)
                lineTo(left + glyphSize * 0.90f, top + glyphSize * 0.74f)
                lineTo(left + glyphSize * 0.10f, top + glyphSize * 0.74f)
                close()
            }
            drawPath(path = treeLower, color = foliageColor)

            // Only the upper triangle gets an outline.
            val treeUpper = Path().apply {
                moveTo(center.x, top + glyphSize * 0.04f)
                lineTo(left + glyphSize * 0.80f, top + glyphSize * 0.48f)
                lineTo(left + glyphSize * 0.20f, top + glyphSize * 0.48f)
                close()
            }
            drawPath(path = treeUpper, color = Color(0xFF86EFAC).copy(alpha = alpha))
            drawPath(
                path = treeUpper,
                color = outlineColor,
                style = Stroke(width = glyphSize * 0.06f, join = StrokeJoin.Round)
            )
        }

        ResourceType.BRICK -> {
            val brickColor = Color(0xFFFED7AA).copy(alpha = alpha)
            val mortarColor = Color(0xFF5C1D0E).copy(alpha = alpha)
            // The five bricks are laid in staggered courses: two on top, one centred, and two
            // shorter ones at the bottom.
            val bricks = listOf(
                Offset(left + glyphSize * 0.10f, top + glyphSize * 0.16f) to Size(glyphSize * 0.37f, glyphSize * 0.24f),
                Offset(left + glyphSize * 0.53f, top + glyphSize * 0.16f) to Size(glyphSize * 0.37f, glyphSize * 0.24f),
                Offset(left + glyphSize * 0.26f, top + glyphSize * 0.46f) to Size(glyphSize * 0.48f, glyphSize * 0.24f),
                Offset(left + glyphSize * 0.10f, top + glyphSize * 0.74f) to Size(glyphSize * 0.37f, glyphSize * 0.18f),
                Offset(left + glyphSize * 0.53f, top + glyphSize * 0.74f) to Size(glyphSize * 0.37f, glyphSize * 0.18f)
            )

            // Each brick is filled and then stroked with the same rounded corners.
            bricks.forEach { (brickTopLeft, brickSize) ->
                drawRoundRect(
                    color = brickColor,
                    topLeft = brickTopLeft,
                    size = brickSize,
                    cornerRadius = CornerRadius(glyphSize * 0.05f)
                )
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
            // Overlapping circles form the fleece. They are drawn before the head, so the head
            // sits on top.
            val puffs = listOf(
                Offset(left + glyphSize * 0.38f, top + glyphSize * 0.40f) to glyphSize * 0.21f,
                Offset(left + glyphSize * 0.64f, top + glyphSize * 0.38f) to glyphSize * 0.22f,
                Offset(left + glyphSize * 0.52f, top + glyphSize * 0.54f) to glyphSize * 0.24f,
                Offset(left + glyphSize * 0.75f, top + glyphSize * 0.54f) to glyphSize * 0.18f
            )
            puffs.forEach { (puffCenter, radius) ->
                drawCircle(color = fluff, radius = radius, center = puffCenter)
            }
            // The head is a dark circle on the left, with a small white eye slightly up and left
            // of its centre.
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
            // Two legs hang from below the body at 40 and 68 percent across.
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

            // The stalk runs up the glyph's centre line. The kernels are drawn over it.
            drawLine(
                color = stalkColor,
                start = Offset(center.x, top + glyphSize * 0.90f),
                end = Offset(center.x, top + glyphSize * 0.16f),
                strokeWidth = glyphSize * 0.09f,
                cap = StrokeCap.Round
            )

            // Three rows of kernel pairs along the stalk.
            for (i in 0 until 3) {
                // Three rows at 28, 47 and 66 percent down, each with a kernel on either side of
                // the stalk, filled and then outlined.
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
            // A single kernel caps the stalk.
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
            // The rock is a pentagon whose apex is shared by the highlight and the facet, so all
            // three meet at the top.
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
            // The outline is drawn last, so it covers the edges of the highlight and facet.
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
    // The path follows the corners in the order BoardMath returns them. first() throws on an empty
    // list.
    val corners = BoardMath.hexCorners(center, radius)

    return Path().apply {
        moveTo(corners.first().x, corners.first().y)

        // The remaining corners are joined in order, and close() adds the final side back to the
        // first corner.
        for (index in 1 until corners.size) {
            lineTo(corners[index].x, corners[index].y)
        }

        close()
    }
}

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
    // The wave strokes use fixed pixel sizes and positions tied to the canvas, not to the board
    // origin or zoom, so panning and zooming leave them in place.
    val waveColor = Color.White.copy(alpha = 0.08f)
    // The drift swings between -14 and +14 px as wavePhase reverses between 0 and 1.
    val drift = (wavePhase - 0.5f) * 28f
    val rows = 6
    val usableH = (size.height - topPadPx - bottomPadPx).coerceAtLeast(100f)
    for (r in 0 until rows) {
        // Six rows sit from 12 to 87 percent of the usable height, in steps of 15 percent.
        val y = topPadPx + usableH * (0.12f + 0.15f * r)
        // Even rows start at 8 percent of the width and odd rows at 62 percent, and they drift in
        // opposite directions.
        val xStart = size.width * (if (r % 2 == 0) 0.08f else 0.62f) + if (r % 2 == 0) drift else -drift
        val path = Path().apply {
            moveTo(xStart, y)
            // Two quadratic humps, one up and one down, make each wave 104 px long.
            quadraticTo(xStart + 26f, y - 7f, xStart + 52f, y)
            quadraticTo(xStart + 78f, y + 7f, xStart + 104f, y)
        }
        drawPath(path, color = waveColor, style = Stroke(width = 2.2f, cap = StrokeCap.Round))
    }

    // Small faded nautical compass in the bottom-left corner.
    val cCenter = Offset(size.width * 0.14f, size.height - bottomPadPx - 56f)
    // The rose is 56 px above the bottom padding and 14 percent in from the left. Its sizes are
    // fixed in pixels.
    val cRadius = 26f
    val roseColor = CatanColors.brassLight.copy(alpha = 0.16f)
    drawCircle(roseColor, radius = cRadius, center = cCenter, style = Stroke(width = 1.5f))
    drawCircle(roseColor, radius = cRadius * 0.68f, center = cCenter, style = Stroke(width = 1f))
    // The cross lines reach 1.15 times the outer radius, so they stick out past the ring.
    drawLine(roseColor, cCenter - Offset(0f, cRadius * 1.15f), cCenter + Offset(0f, cRadius * 1.15f), strokeWidth = 1.6f)
    drawLine(roseColor, cCenter - Offset(cRadius * 1.15f, 0f), cCenter + Offset(cRadius * 1.15f, 0f), strokeWidth = 1.6f)
}

/**
 * Draws a settlement piece: a pentagonal house in the player's colour with a
 * ground shadow, a shaded right half, a roof highlight and a dark outline.
 */
private fun DrawScope.drawShadedSettlement(center: Offset, size: Float, pColor: PlayerColor) {
    // The three player tones come from CatanColors: the base fill, a highlight and a shadow.
    val fill = CatanColors.playerColor(pColor)
    val highlight = CatanColors.playerHighlightColor(pColor)
    val shadow = CatanColors.playerShadowColor(pColor)

    // The ground shadow is drawn first, so the body covers its upper part.
    drawOval(
        color = Color.Black.copy(alpha = 0.36f),
        topLeft = Offset(center.x - size * 0.95f, center.y + size * 0.45f),
        size = Size(size * 1.9f, size * 0.72f),
    )

    // A pentagon house with its peak 1.05 sizes above the centre and its base 0.86 below.
    val body = Path().apply {
        moveTo(center.x, center.y - size * 1.05f)
        lineTo(center.x + size * 0.98f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.80f, center.y + size * 0.86f)
        lineTo(center.x - size * 0.80f, center.y + size * 0.86f)
        lineTo(center.x - size * 0.98f, center.y - size * 0.08f)
        close()
    }
    drawPath(body, fill)

    // The right half of the same pentagon is tinted with the shadow tone at 48 percent, giving a
    // lit left side.
    val rightShade = Path().apply {
        moveTo(center.x, center.y - size * 1.05f)
        lineTo(center.x + size * 0.98f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.80f, center.y + size * 0.86f)
        lineTo(center.x, center.y + size * 0.86f)
        close()
    }
    drawPath(rightShade, shadow.copy(alpha = 0.48f))

    // The highlight runs along the left roof slope.
    drawLine(
        color = highlight.copy(alpha = 0.85f),
        start = Offset(center.x, center.y - size * 0.98f),
        end = Offset(center.x - size * 0.88f, center.y - size * 0.08f),
        strokeWidth = size * 0.16f,
        cap = StrokeCap.Round,
    )
    // The outline is stroked last with round joins, so it borders the fill, shade and highlight
    // alike.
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

    // Outline runs from bottom-left up the tower to a gable peak at -0.98, steps down to a wing at
    // -0.08, and back along the base.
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

    // The wing rectangle right of the tower is shaded, leaving the tower as the lit part.
    val wingShade = Path().apply {
        moveTo(center.x + size * 0.08f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.92f, center.y - size * 0.08f)
        lineTo(center.x + size * 0.92f, center.y + size * 0.86f)
        lineTo(center.x + size * 0.08f, center.y + size * 0.86f)
        close()
    }
    drawPath(wingShade, shadow.copy(alpha = 0.48f))
    // The highlight runs along the tower's left roof slope.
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
    // The shadow is optional, so the flying robber can use its own ground shadow instead.
    if (drawShadow) drawOval(
        color = Color.Black.copy(alpha = 0.44f),
        topLeft = Offset(center.x - radius * 1.10f, center.y + radius * 0.68f),
        size = Size(radius * 2.2f, radius * 0.82f),
    )
    // A trapezoid cloak widens toward the base, with a round head above it.
    val cloak = Path().apply {
        moveTo(center.x - radius * 0.82f, center.y + radius * 0.95f)
        lineTo(center.x - radius * 0.52f, center.y - radius * 0.25f)
        lineTo(center.x + radius * 0.52f, center.y - radius * 0.25f)
        lineTo(center.x + radius * 0.82f, center.y + radius * 0.95f)
        close()
    }
    drawPath(cloak, Color(0xFF1C1917))
    // Here the stroke widths are fixed pixels, not scaled by radius or zoom.
    drawPath(cloak, CatanColors.brassGold, style = Stroke(width = 1.8f))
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
    // Each call measures again, so the centring always matches the current style.
    val result = textMeasurer.measure(text, style)
    drawText(
        textLayoutResult = result,
        topLeft = Offset(
            x = center.x - result.size.width / 2f,
            y = center.y - result.size.height / 2f,
        ),
    )
}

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
    // Only single taps are handled. Each tap is forwarded with the current state holders.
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
    // Taps before the canvas has a size are ignored.
    if (canvasSize.value.width <= 0f || canvasSize.value.height <= 0f) return
    // The same 200 px floor and centring as in CatanBoardCanvas, so both tap paths agree with the
    // drawn layout.
    val availH =
        (canvasSize.value.height - topPadPx - bottomPadPx).coerceAtLeast(200f)
    val baseHex = computeBaseHexSize(canvasSize.value.width, availH)
    val cy = topPadPx + availH / 2f
    // Map the tap from screen space into board space around the panned, zoomed center.
    val boardCenter = Offset(canvasSize.value.width / 2f, cy) + pan.value
    // Subtracting the panned centre and dividing by the zoom maps the tap into unzoomed board
    // units, where baseHex applies. With zoom 2, a tap 100 px right of the centre becomes 50.
    val boardPoint =
        Offset(
            (tapScreen.x - boardCenter.x) / zoom.floatValue,
            (tapScreen.y - boardCenter.y) / zoom.floatValue,
        )
    // The hit radius is the larger of 0.48 base hexes and half the minimum target converted to
    // board units. With baseHex 100, zoom 2 and minHitDpPx 126, that is max(48, 31.5) = 48.
    val hitRadiusBoard = max(baseHex * 0.48f, (minHitDpPx / 2f) / zoom.floatValue)
    when (interactionMode) {
        is BoardInteractionMode.PickVertex -> {
            // A null result from BoardMath ends the tap with no callback.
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
