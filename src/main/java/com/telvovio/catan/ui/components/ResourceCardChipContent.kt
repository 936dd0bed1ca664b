/*
 * Lays out the inside of a resource chip as a top-aligned column: cropped card art in a gold-edged
 * frame, a one-line name, then the held count. When the count changes, the old number fades and
 * slides down while the new one fades in from above. Counts of zero or below are drawn in a muted
 * colour.
 */
package com.telvovio.catan.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovio.catan.i18n.GameTextFormatter
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.ui.theme.CatanColors

/** Card art, name and animated count shown inside a resource chip. */
@Composable
internal fun ResourceCardChipContent(
  resource: ResourceType,
  label: String,
  count: Int,
  context: Context
) {
  Column(modifier = Modifier.padding(3.dp), verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally) {
    // The top corners are 9dp and the bottom 4dp; the same shape drives both clip and border, so
    // the outline follows the clipped edge.
    val cardTop = RoundedCornerShape(9.dp, 9.dp, 4.dp, 4.dp)
    // Crop fills the full-width, 36dp-tall box and trims any overflowing art; the label doubles as
    // the accessibility description.
    Image(painterResource(resourceDrawableRes(resource)),
        contentDescription = label, modifier = Modifier
          .fillMaxWidth()
          .height(36.dp)
          .clip(cardTop)
          .border(0.8.dp, CatanColors.brassGold.copy(alpha = 0.7f), cardTop),
        contentScale = ContentScale.Crop)
    Spacer(modifier = Modifier.height(2.dp))
    // One line with ellipsis stops long names from growing the chip's height.
    Text(text = label, color = CatanColors.inkDark,
        style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis,
        maxLines = 1)
    // Remembered so recompositions reuse one spec. Offsets are a third of the content height: a
    // 30px number enters from -10px and leaves toward +10px.
    val countTransition = remember<AnimatedContentTransitionScope<Int>.() -> ContentTransform> {
      { (fadeIn(animationSpec = tween(180),
              initialAlpha = 0f) + slideInVertically(
          initialOffsetY = { -it / 3 })) togetherWith (fadeOut(
          animationSpec = tween(150),
          targetAlpha = 0f) + slideOutVertically(
          targetOffsetY = { it / 3 })) }
    }
    // Content is keyed by the count value, so setting an unchanged count plays no animation.
    AnimatedContent(targetState = count,
        transitionSpec = countTransition,
        label = "resCount") { target ->
      Text(text = GameTextFormatter.num(context, target),
          color = if (target > 0)
              CatanColors.walnutDark
          else
              CatanColors.inkMuted, style = MaterialTheme.typography.titleMedium,
          fontWeight = FontWeight.Bold)
    }
  }
}
