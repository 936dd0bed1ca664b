/*
 * Draws the home menu as a scrolling column of tappable cards on a gradient. Each card takes
 * string and drawable resource ids plus the callback for its destination, and the caller's flags
 * decide which cards appear and which subtitle the tutorial card shows. No state is kept here.
 * Every tap is passed straight to the caller's callbacks.
 */
package com.telvovio.catan.menu

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.ui.theme.CatanColors

/** Home menu: one action card per destination; Resume appears only while a saved game exists. */
@Composable
fun HomeScreen(
    hasSavedGame: Boolean,
    hasCompletedTutorial: Boolean,
    onQuickPlay: () -> Unit,
    onPlayOnline: () -> Unit,
    onPlayTutorial: () -> Unit,
    onResumeGame: () -> Unit,
    onViewRules: () -> Unit,
    onSettings: () -> Unit,
) {
    // Modifiers apply from the outside in. The gradient is drawn first and covers the whole
    // screen, including the area behind the system bars. The content is then inset from the bars,
    // made scrollable, and padded inside the scroll, so the 20 dp margin scrolls along with the
    // cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CatanColors.oceanDeep, CatanColors.walnutDark)))
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the title is centred, through ColumnScope.align. The cards fill the full width
        // instead.
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.displayMedium,
            color = CatanColors.brassLight,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 12.dp),
        )
        // When a saved game exists, Resume becomes the first card and pushes the other cards down
        // by one place.
        if (hasSavedGame) {
            HomeActionCard(R.string.home_resume, R.string.home_resume_desc, R.drawable.home_resume, onResumeGame)
        }
        HomeActionCard(R.string.home_quick_play, R.string.home_quick_play_desc, R.drawable.home_quick_play, onQuickPlay)
        HomeActionCard(R.string.home_play_online, R.string.home_play_online_desc, R.drawable.home_play_online, onPlayOnline)
        // Only the subtitle changes after the tutorial is completed. The card still calls
        // onPlayTutorial either way.
        HomeActionCard(
            R.string.home_tutorial,
            if (hasCompletedTutorial) R.string.home_tutorial_completed else R.string.home_tutorial_desc,
            R.drawable.home_tutorial,
            onPlayTutorial,
        )
        HomeActionCard(R.string.home_rules, R.string.home_rules_desc, R.drawable.home_rules, onViewRules)
        HomeActionCard(R.string.home_settings, R.string.home_settings_desc, R.drawable.home_settings, onSettings)
    }
}

/**
 * title and subtitle are string resource ids, resolved with stringResource. iconRes is a drawable
 * id.
 */
@Composable
private fun HomeActionCard(title: Int, subtitle: Int, @DrawableRes iconRes: Int, onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole card one click target. Its contentColor becomes
    // the default text colour, which the subtitle overrides with the muted ink.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        color = CatanColors.parchmentWarm,
        contentColor = CatanColors.inkDark,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Clipping the box before the image is drawn gives the cropped picture rounded
            // corners.
            Box(Modifier.size(52.dp).clip(RoundedCornerShape(12.dp))) {
                // Decorative image with no description; Crop fills bounds, trimming overflow.
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Column {
                Text(stringResource(title), style = MaterialTheme.typography.titleLarge)
                // The subtitle sits under the title in the same column and uses a smaller style.
                Text(stringResource(subtitle), style = MaterialTheme.typography.bodyMedium, color = CatanColors.inkMuted)
            }
        }
    }
}
