package com.telvovio.catan.persistence

import android.content.Context
import com.telvovio.catan.model.GameState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.File

/** The one saved game, kept as JSON in the app's files. */
class GameSaveRepository(context: Context) {

    private val file = File(context.filesDir, "saved_game.json")
    private val mutex = Mutex()
    private val _hasSavedGame = MutableStateFlow(file.exists())

    /** Whether a saved game exists, for Home's Resume. */
    val hasSavedGame: StateFlow<Boolean> = _hasSavedGame.asStateFlow()

    suspend fun saveGame(state: GameState) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(GameState.serializer(), state))
            tmp.renameTo(file)
            _hasSavedGame.value = true
        }
    }

    /** The saved game, or null when there is none or it can't be read. */
    suspend fun loadGame(): GameState? = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!file.exists()) return@withLock null
            try {
                json.decodeFromString(GameState.serializer(), file.readText())
            } catch (e: SerializationException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    suspend fun clearSavedGame() = withContext(Dispatchers.IO) {
        mutex.withLock {
            file.delete()
            _hasSavedGame.value = false
        }
    }

    private companion object {
        // GameState has maps keyed by classes (HexCoord, VertexId, EdgeId).
        val json = Json { allowStructuredMapKeys = true; ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
