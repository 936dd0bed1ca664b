package com.telvovio.catan.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Captures every argument so the catanArtComponents call can be invoked again as a (Composer, Int)
 * function. invoke passes the stored values on unchanged, followed by composer and p1.
 */
class CatanArtComponentsLambda(
  val label: String,
  val onClick: () -> Unit,
  val containerColor: Long,
  val contentColor: Long,
  val icon: ImageVector,
  val selected: Boolean,
  val modifier: Modifier,
  val maskParam: Int,
  val maskParam1: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, p1: Int) {
    catanArtComponents(label, onClick, containerColor,
        contentColor, icon, selected, modifier, maskParam,
        maskParam1, composer, p1)
  }
}
