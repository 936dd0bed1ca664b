/*
 * Shows the studio title fading in over a field of drifting dust motes, then reports that it has
 * finished. A launched effect drives the fade and a fixed hold, and a tap anywhere can call finish
 * sooner. The motes are created once from a seeded random source. Their positions come from an
 * endless 60-second clock that the Canvas reads on every frame.
 */
package com.telvovio.catan.menu

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.ui.theme.CatanColors
import kotlinx.coroutines.delay
import kotlin.math.sin
import kotlin.random.Random

/**
 * Position and speed are fractions, sizes are dp, and phase is radians.
 */
private data class SplashDustMote(
    val xFraction: Float,
    val yStartFraction: Float,
    val speedFractionPerSec: Float,
    val radiusDp: Float,
    val swayAmplitudeDp: Float,
    val phaseRad: Float,
    val baseAlpha: Float,
)

/** Studio name over drifting dust motes; finishes after a short hold, or at once on a tap. */
@Composable
fun StudioSplashScreen(onFinished: () -> Unit) {
    /**
     * rememberUpdatedState lets the one-time effect and the click lambda call the newest
     * onFinished without restarting the effect.
     */
    val finish by rememberUpdatedState(onFinished)
    val logoAlpha = remember { Animatable(0f) }
    /**
     * Keyed on Unit, the effect runs once per entry into composition and is cancelled if the
     * screen leaves first.
     */
    LaunchedEffect(Unit) {
        logoAlpha.animateTo(1f, tween(900))
        // Together with the 900 ms fade, the screen finishes about 2.4 s after it appears unless
        // it is tapped.
        delay(1500)
        finish()
    }
    val motes = remember {
        // A fixed seed makes the motes identical on every launch.
        val rng = Random(7)
        List(28) {
            // nextFloat returns a value in [0, 1). That gives speeds of 0.02 to 0.07 of the height
            // per second, radii of 1 to 3.5 dp, sway of 4 to 14 dp, phases of 0 to about 2π, and
            // alphas of 0.2 to 0.7.
            SplashDustMote(
                xFraction = rng.nextFloat(),
                yStartFraction = rng.nextFloat(),
                speedFractionPerSec = 0.02f + rng.nextFloat() * 0.05f,
                radiusDp = 1f + rng.nextFloat() * 2.5f,
                swayAmplitudeDp = 4f + rng.nextFloat() * 10f,
                phaseRad = rng.nextFloat() * 6.28f,
                baseAlpha = 0.2f + rng.nextFloat() * 0.5f,
            )
        }
    }
    /**
     * The value rises linearly from 0 to 60 over 60,000 ms, so it equals the seconds elapsed
     * within each cycle, then starts again at 0.
     */
    val seconds by rememberInfiniteTransition(label = "dust").animateFloat(
        initialValue = 0f,
        targetValue = 60f,
        animationSpec = infiniteRepeatable(tween(60_000, easing = LinearEasing)),
        label = "dustSeconds",
    )
    /**
     * The click covers the whole screen, so a tap anywhere finishes.
     */
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CatanColors.walnutDark, CatanColors.walnutMid)))
            .clickable { finish() },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            motes.forEach { mote ->
                // Motes rise and wrap around; the sway is a sine on the mote's own phase.
                val y = ((mote.yStartFraction - mote.speedFractionPerSec * seconds) % 1f + 1f) % 1f
                // The sway completes a cycle about every 4.8 s (1.3 rad/s), and its dp amplitude
                // is converted to pixels for the current density.
                val sway = sin(mote.phaseRad + seconds * 1.3f) * mote.swayAmplitudeDp.dp.toPx()
                drawCircle(
                    color = CatanColors.brassLight.copy(alpha = mote.baseAlpha),
                    radius = mote.radiusDp.dp.toPx(),
                    center = Offset(mote.xFraction * size.width + sway, y * size.height),
                )
            }
        }
        // Reading logoAlpha.value here recomposes the column on every frame of the fade.
        Column(
            modifier = Modifier.alpha(logoAlpha.value),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = stringResource(R.string.splash_studio),
                style = MaterialTheme.typography.displaySmall,
                color = CatanColors.brassGold,
            )
            Text(
                text = stringResource(R.string.splash_presents),
                style = MaterialTheme.typography.titleMedium,
                color = CatanColors.parchmentWarm,
            )
        }
    }
}
