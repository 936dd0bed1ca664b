/*
 * Lists the build tools the game screen can hold active; GameUiState starts at NONE.
 */
package com.telvovio.catan.game

enum class ActiveBuildTool { NONE, ROAD, SETTLEMENT, CITY }
