package com.telvovio.catan.game

import androidx.compose.runtime.MutableState
import com.telvovio.catan.board.BoardAnimationEffects
import kotlinx.coroutines.delay

// Drops the finished road build animation once it has played.
internal suspend fun clearRoadBuildEffect(boardEffects: MutableState<BoardAnimationEffects>, animId: Long) {
    delay(700)
    // Re-reads the current effects and drops only this id, so road builds started during the
    // delay stay.
    boardEffects.value = boardEffects.value.copy(roadBuilds = boardEffects.value.roadBuilds.filterNot { it.id == animId })
}
