package com.telvovio.catan.menu

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

private class HomeActionCardIcon(@DrawableRes private val iconRes: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Decorative image with no description; Crop fills bounds, trimming overflow.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
