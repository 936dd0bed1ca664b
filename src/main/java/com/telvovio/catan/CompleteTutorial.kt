/*
 * Records in the settings repository that the tutorial has been finished.
 */
package com.telvovio.catan

internal suspend fun completeTutorial(activity: MainActivity) {
    activity.container.settingsRepository.markTutorialCompleted()
}
