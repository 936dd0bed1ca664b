/*
 * Robolectric tests of GameSaveRepository against the app's files directory. One saves a modified
 * game state and reads it back through a second repository instance, then clears it. The other
 * writes a malformed save file and expects it to be reported as present but to load as null.
 */
package com.telvovio.catan.persistence

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovio.catan.engine.BoardGenerator
import com.telvovio.catan.model.Building
import com.telvovio.catan.model.BuildingType
import com.telvovio.catan.model.EdgeDir
import com.telvovio.catan.model.EdgeId
import com.telvovio.catan.model.GameConfig
import com.telvovio.catan.model.PlayerColor
import com.telvovio.catan.model.PlayerSetupSpec
import com.telvovio.catan.model.TurnPhase
import com.telvovio.catan.model.VertexDir
import com.telvovio.catan.model.VertexId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class GameSaveRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedGameLoadsBackEqualAndClears() = runBlocking {
        val repository = GameSaveRepository(context)
        assertFalse(repository.hasSavedGame.value)
        // Three players with ids a, b and c take the first three colors in enum order.
        val players = listOf("a", "b", "c").mapIndexed { i, id -> PlayerSetupSpec(id, id, PlayerColor.entries[i]) }
        // Random(5) fixes the board. The copy sets a non-initial phase, map keys of structured
        // types and a pair, so the round trip has to carry all of them.
        val state = BoardGenerator.createNewGame("g", GameConfig(players), Random(5)).copy(
            phase = TurnPhase.MAIN_TURN,
            buildings = mapOf(VertexId(0, 0, VertexDir.N) to Building("a", BuildingType.CITY)),
            roads = mapOf(EdgeId(0, 0, EdgeDir.NE) to "a"),
            lastDiceRoll = 3 to 5,
        )
        repository.saveGame(state)
        assertTrue(repository.hasSavedGame.value)
        // A fresh instance must read the file itself, so equality shows the whole state was
        // written, not just what the first instance holds.
        assertEquals(state, GameSaveRepository(context).loadGame())
        repository.clearSavedGame()
        assertFalse(repository.hasSavedGame.value)
        assertNull(repository.loadGame())
    }

    @Test
    fun corruptSaveLoadsAsNull() = runBlocking {
        // The JSON is cut off, yet hasSavedGame is still true. This shows presence follows the
        // file existing, while loadGame turns the failed parse into null.
        File(context.filesDir, "saved_game.json").writeText("{\"gameId\": 1")
        val repository = GameSaveRepository(context)
        assertTrue(repository.hasSavedGame.value)
        assertNull(repository.loadGame())
    }
}
