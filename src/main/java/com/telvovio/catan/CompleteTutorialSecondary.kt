package com.telvovio.catan

/**
 * Persists tutorial completion; suspends, so call it from a coroutine.
 */
internal suspend fun completeTutorialSecondary(activity: MainActivity) {
    activity.container.settingsRepository.markTutorialCompleted()
}
