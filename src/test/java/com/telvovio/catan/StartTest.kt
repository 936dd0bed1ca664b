/*
 * Checks Home after launch: the splash shows first and then gives way to the menu, and the Resume
 * entry appears only once the save repository holds a game. Both tests advance the test clock 3 s
 * past the splash before they look at Home.
 */
package com.telvovio.catan

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.engine.BoardGenerator
import com.telvovio.catan.model.GameConfig
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerSetupSpec
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun passSplash() {
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("Quick play").assertIsDisplayed()
    }

    @Test
    fun splashGivesWayToHomeWithoutResume() {
        // The splash flag is process-wide, so it is cleared and the activity recreated to make the
        // splash show again.
        hasShownStudioSplash = false
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Telvovio").assertIsDisplayed()
        passSplash()
        rule.onNodeWithText("Telvovio").assertDoesNotExist()
        listOf("Play online", "Tutorial", "Rules", "Settings").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Resume").assertDoesNotExist()
    }

    @Test
    fun resumeShowsOnceAGameIsSaved() {
        passSplash()
        // Three players from the first three colours, each colour's name serving as both id and
        // display name.
        val config = GameConfig(PlayerColor.entries.take(3).map { PlayerSetupSpec(it.name, it.name, it) })
        runBlocking { rule.activity.container.gameSaveRepository.saveGame(BoardGenerator.createNewGame("g", config)) }
        rule.onNodeWithText("Resume").assertIsDisplayed()
    }
}
