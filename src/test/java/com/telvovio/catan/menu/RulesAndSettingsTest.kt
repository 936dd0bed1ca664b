/*
 * Robolectric UI tests that drive MainActivity through a Compose rule: the rules screen's
 * sections, settings that persist after a save and give the player's seat its name, and a switch
 * to Persian and back. Each test reaches a screen through open, which first moves the Compose
 * clock on before looking for a home menu item. The settings store outlives a test, so
 * restoreDefaults writes known values back after each one. The language test has to apply the
 * stored app locale itself before it looks for translated labels.
 */
package com.telvovio.catan.menu

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.MainActivity
import com.telvovio.catan.i18n.AppLanguage
import com.telvovio.catan.i18n.LocaleManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class RulesAndSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Moves the Compose clock 3,000 ms forward before looking up the item, then scrolls it into
     * view first, because the item may sit below the visible part of the home list.
     */
    private fun open(item: String) {
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText(item).performScrollTo().performClick()
    }

    /**
     * Returns as soon as at least one node carries the text, and fails with a timeout after 5,000
     * ms.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The settings store outlives a test; put the defaults back for the next one. */
    @After
    fun restoreDefaults() = runBlocking {
        // Runs under runBlocking because the update is a suspend call. The values follow the
        // repository's own parameter order, so check its signature before changing any of them.
        rule.activity.container.settingsRepository.updateProfileAndPreferences("Player", true, true, false, true)
    }

    @Test
    fun rulesShowItsSections() {
        open("Rules")
        // The rules list is the node with a scroll action. Each heading is scrolled into the
        // list's view before the display check, since later sections start off screen.
        val list = rule.onNode(hasScrollAction())
        listOf("Objective", "Setup", "Development cards", "Harbors", "Special cards").forEach {
            list.performScrollToNode(hasText(it))
            rule.onNodeWithText(it).assertIsDisplayed()
        }
    }

    @Test
    fun settingsAreKeptAndTheNameTakesTheHumanSeat() {
        open("Settings")
        rule.onNodeWithText("Display name").performTextReplacement("Ada")
        listOf("Sound effects", "Background music", "Haptic feedback", "Fast").forEach {
            rule.onNodeWithText(it).performScrollTo().performClick()
        }
        rule.onNodeWithText("Save").performClick()
        waitFor("Settings saved")
        // Settings is reopened directly rather than through open, because the clock was already
        // moved on at the start.
        pressBack()
        rule.onNodeWithText("Settings").performScrollTo().performClick()
        rule.onNodeWithText("Display name").assert(hasText("Ada"))
        listOf("Sound effects", "Background music", "Haptic feedback").forEach {
            // Each switch was clicked once, so reading off here needs it to have been on before.
            // That depends on the values restoreDefaults writes.
            rule.onNodeWithText(it).performScrollTo().assertIsOff()
        }
        rule.onNodeWithText("Fast").performScrollTo().assertIsSelected()
        pressBack()
        rule.onNodeWithText("Quick play").performClick()
        // The saved display name shows up on the Quick play screen, which is the seat the test
        // name refers to.
        rule.onNodeWithText("Ada").assertExists()
    }

    /** Robolectric stores the per-app locale but, unlike the system, doesn't reconfigure: do its part. */
    private fun systemAppliesAppLocale() {
        // The leading "+" adds the language tags to the current qualifiers instead of replacing
        // them. recreate then rebuilds the activity so its resources load for that locale.
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags())
        rule.activityRule.scenario.recreate()
    }

    @Test
    fun persianSwitchRelocalizesTheApp() {
        open("Settings")
        rule.onNodeWithText("Persian").performClick()
        // The click alone has already stored the language, which is checked here before the UI is
        // relocalized.
        assertEquals(AppLanguage.PERSIAN, LocaleManager.currentLanguage())
        systemAppliesAppLocale()
        // From here the labels are looked up by their Persian text, because the recreated activity
        // shows them in that locale.
        rule.onNodeWithText("فارسی").assertIsSelected()
        pressBack()
        rule.onNodeWithText("بازی سریع").assertIsDisplayed()
        rule.onNodeWithText("تنظیمات").performScrollTo().performClick()
        rule.onNodeWithText("انگلیسی").performClick()
        // Switching back stores English, but the UI only changes after the locale is applied and
        // the activity is recreated a second time.
        systemAppliesAppLocale()
        pressBack()
        rule.onNodeWithText("Quick play").assertIsDisplayed()
    }
}
