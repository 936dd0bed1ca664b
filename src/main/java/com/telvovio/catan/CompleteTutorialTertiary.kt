package com.telvovio.catan

/**
 * Persists tutorial completion; suspends, so call it from a coroutine.
 */
internal suspend fun completeTutorialTertiary(activity: MainActivity) {
    activity.container.settingsRepository.markTutorialCompleted()
}
