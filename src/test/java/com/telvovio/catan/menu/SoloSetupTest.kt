/*
 * One Compose test of the solo setup screen. It checks the default summary line and that picking 3
 * players and Beginner both selects them and rewrites the summary. It also flips the two robber
 * toggles. Finally, with the only human seat turned into a bot, it checks that a warning appears
 * and Start game is disabled.
 */
package com.telvovio.catan.menu

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SoloSetupTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun optionsChangeAndAnAllBotTableCannotStart() {
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("Quick play").performClick()
        rule.onNodeWithText("4 players · Random balanced").assertIsDisplayed()
        // performClick returns the same node, so assertIsSelected checks the option that was just
        // clicked.
        listOf("3 players", "Beginner").forEach { rule.onNodeWithText(it).performClick().assertIsSelected() }
        rule.onNodeWithText("4 players").assertIsNotSelected()
        rule.onNodeWithText("3 players · Beginner").assertIsDisplayed()
        rule.onNodeWithText("Friendly robber").performScrollTo().performClick().assertIsOn()
        rule.onNodeWithText("Robber deals").performScrollTo().performClick().assertIsOff()
        // With 3 players chosen, no row for a third bot seat is left.
        rule.onNodeWithText("Bot 3").assertDoesNotExist()

        // This is the first node whose text is exactly "Bot"; clicking it leaves the table without
        // a human seat.
        rule.onAllNodesWithText("Bot")[0].performScrollTo().performClick()
        rule.onNodeWithText("At least one seat must be a human player.").assertIsDisplayed()
        // Clicking the disabled button must do nothing, so the setup title is still shown
        // afterwards.
        rule.onNodeWithText("Start game").assertIsNotEnabled().performClick()
        rule.onNodeWithText("Solo game").assertIsDisplayed()
    }
}
