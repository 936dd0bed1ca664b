package com.telvovio.catan.game

import androidx.compose.runtime.MutableState
import com.telvovio.catan.board.BoardAnimationEffects
import kotlinx.coroutines.delay

// Drops the finished building pop animation once it has played.
internal class BuildingPopRemoval(private val boardEffects: MutableState<BoardAnimationEffects>, private val animId: Long) {
    public final suspend fun invoke() {
        delay(800)
        // Re-reads the current effects and drops only this id, so building pops started during the
        // delay stay.
        boardEffects.value = boardEffects.value.copy(buildingPops = boardEffects.value.buildingPops.filterNot { it.id == animId })
    }
}
