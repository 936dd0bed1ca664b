/*
 * End-to-end Compose tests of the tutorial on a fixed screen size. One follows the guide cards to
 * the end: it places the opening settlement and road by tapping the board, rolls, and then leaves.
 * The other skips the guide and leaves with back; both must end on the home screen showing
 * Completed. waitFor steps the main looper forward, because the session's bot moves are delayed
 * tasks there. After each test the preferences store is emptied so the next test starts
 * uncompleted.
 */
package com.telvovio.catan.tutorial

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.MainActivity
import com.telvovio.catan.persistence.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TutorialTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The settings store outlives a test; drop the completion mark for the next one. */
    @After
    fun restoreDefaults() = runBlocking<Unit> { rule.activity.dataStore.edit { it.clear() } }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The session paces its bots with delays on the main looper: move its clock on. */
    private fun waitFor(text: String) {
        // Up to 100 rounds of 200 ms looper time, about 20 s of simulated time, before the test
        // fails.
        repeat(100) {
            if (shows(text)) return
            // Runs the main-looper tasks due in the next 200 ms; waitForIdle then lets Compose
            // catch up before the next check.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            rule.waitForIdle()
        }
        fail("$text never showed")
    }

    private fun startTutorial() {
        rule.mainClock.advanceTimeBy(3_000)
        // Checked before the click, so the test stops at once if the home screen was not reached.
        rule.onNodeWithText("Learn the basics in a guided game").assertIsDisplayed()
        rule.onNodeWithText("Tutorial").performScrollTo().performClick()
        rule.onNodeWithText("Welcome, settler!").assertIsDisplayed()
    }

    /** Checks a step's title and text on the open card. */
    private fun step(title: String, text: String) {
        waitFor(title)
        // Matched as a substring, since the card's text goes on past the part given.
        rule.onNodeWithText(text, substring = true).assertIsDisplayed()
    }

    private fun next(title: String, text: String) {
        rule.onNodeWithText("Next").performClick()
        step(title, text)
    }

    /** With the card collapsed, taps the board on a grid until a legal spot is picked, confirms, reopens the card. */
    private fun placeOnBoard(nextTitle: String) {
        // Collapsing the card keeps it from covering the board while it is tapped.
        rule.onNodeWithContentDescription("Collapse").performClick()
        val board = rule.onNodeWithTag("game_board")
        // Rows from 22% to 75% of the height and columns from 5% to 95% in steps of 2 give 54 × 46
        // = 2,484 taps at most. The loop stops at the first tap that brings up Confirm; if none
        // does, the Confirm click below fails.
        grid@ for (y in 22..75) for (x in 5..95 step 2) {
            // width and height here are the board node's size in pixels; for example, x = 50 and y
            // = 50 taps its centre.
            board.performTouchInput { click(Offset(width * x / 100f, height * y / 100f)) }
            if (shows("Confirm")) break@grid
        }
        rule.onNodeWithText("Confirm").performClick()
        waitFor(nextTitle)
        rule.onNodeWithContentDescription("Expand").performClick()
    }

    @Test
    fun guidedStepsLeadToCompletionAndBackHome() {
        startTutorial()
        rule.onNodeWithText("Let's learn the basics", substring = true).assertIsDisplayed()
        next("Found a settlement", "Tap a glowing corner")
        placeOnBoard("Build a road")
        step("Build a road", "Tap an edge next to your settlement")
        placeOnBoard("Roll the dice")
        step("Roll the dice", "Each turn starts with a roll")
        // The roll itself moves the guide on, with no Next click in between.
        rule.onNodeWithText("Roll dice").performClick()
        step("Trade resources", "Missing something?")
        next("Build and grow", "Spend resources")
        next("You're ready!", "The first to 10 victory points wins")
        rule.onNodeWithText("Keep playing").assertIsDisplayed()
        rule.onNodeWithText("Back to home").performClick()
        waitFor("Quick play")
        // Completed is looked for only after home is back, since leaving the tutorial is what
        // records completion.
        waitFor("Completed")
    }

    @Test
    fun skipHidesTheGuideAndLeavingReturnsHomeCompleted() {
        startTutorial()
        rule.onNodeWithText("Skip").performClick()
        // Skip removes the guide card, but the game keeps running and still prompts for the first
        // settlement.
        rule.onNodeWithText("Welcome, settler!").assertDoesNotExist()
        rule.onNodeWithText("Place a settlement").assertIsDisplayed()
        pressBack()
        waitFor("Quick play")
        waitFor("Completed")
    }
}
