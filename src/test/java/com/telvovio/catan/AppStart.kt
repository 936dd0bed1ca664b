/*
 * Launches the main activity through the Compose test rule, waits for the Home screen, then prints
 * every text node it finds. It asserts nothing beyond the wait.
 */
package com.telvovio.catan

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Starts the app (MainActivity under Robolectric) and prints what the screen shows once Home is up. */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Polls for up to 10 s; if "Quick play" never appears, waitUntil throws and the test
        // fails.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Quick play").fetchSemanticsNodes().isNotEmpty() }
        // Reads the unmerged tree, so texts merged into one button are still listed node by node.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("Home screen shows:\n  " + texts.joinToString("\n  "))
    }
}
