/*
 * Lists the seven tutorial steps in order, each index matching its declaration position.
 */
package com.telvovio.catan.tutorial

enum class TutorialStep(val index: Int) {
    WELCOME(0),
    PLACE_SETTLEMENT(1),
    PLACE_ROAD(2),
    ROLL_DICE(3),
    TRADE(4),
    BUILD(5),
    COMPLETE(6);
}
