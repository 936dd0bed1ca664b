/*
 * Plays a whole local game with three bot seats and no human, then checks that it ends with a
 * winner and that the save is cleared.
 */
package com.telvovio.catan.game

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.engine.BoardGenerator
import com.telvovio.catan.model.BotDifficulty
import com.telvovio.catan.model.GameConfig
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerSetupSpec
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.persistence.GameSaveRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class BotGameTest {
    @Test
    fun threeBotsPlayALocalGameToTheEnd() = runBlocking<Unit> {
        // Seats b0, b1 and b2 take the first three colours in enum order, with a MEDIUM bot seated
        // between two HARD ones.
        val bots = listOf(BotDifficulty.HARD, BotDifficulty.MEDIUM, BotDifficulty.HARD).mapIndexed { i, level ->
            PlayerSetupSpec("b$i", "Bot $i", PlayerColor.entries[i], isBot = true, botDifficulty = level)
        }
        val repository = GameSaveRepository(ApplicationProvider.getApplicationContext())
        // botDelayMs = 0 lets each bot act as soon as the last one finishes, and board and session
        // each get their own Random(3).
        val session = LocalGameSession(
            BoardGenerator.createNewGame("bots", GameConfig(bots), Random(3)), repository, botDelayMs = 0, rng = Random(3),
        )
        try {
            // Collects views until the first GAME_OVER one arrives, so a stalled game fails with a
            // timeout after 90 seconds instead of hanging.
            val end = withTimeout(90_000) { session.playerView.first { it.phase == TurnPhase.GAME_OVER } }
            assertNotNull(end.winnerId)
            // A finished game leaves no save behind.
            withTimeout(5_000) { repository.hasSavedGame.first { !it } }
        } finally {
            // Placed in finally so the session is closed even when a wait times out or an
            // assertion fails.
            session.close()
        }
    }
}
