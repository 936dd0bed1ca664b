/*
 * Shows an 18dp music icon whose glyph and tint both follow the one flag: a note in light brass
 * when on, a crossed-out note in faded cream when off, with the same toggle label read aloud in
 * both states.
 */
package com.telvovio.catan.game

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.MusicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.ui.theme.CatanColors

@Composable
fun OpponentStripMusicIcon(musicEnabled: Boolean) {
    Icon(
        imageVector =
            if (musicEnabled) {
                Icons.Default.MusicNote
            } else {
                Icons.Default.MusicOff
            },
        contentDescription = stringResource(R.string.toggle_music),
        modifier = Modifier.size(18.dp),
        tint =
            if (musicEnabled) {
                CatanColors.brassLight
            } else {
                // At 60% alpha the off state reads as dimmed against the strip.
                CatanColors.parchmentCream.copy(alpha = 0.6f)
            }
    )
}
