/*
 * Connection states for a session, streamed by GameSession; GameUiState starts at OFFLINE_LOCAL.
 */
package com.telvovio.catan.game

enum class ConnectionStatus { OFFLINE_LOCAL, CONNECTING, CONNECTED, RECONNECTING }
