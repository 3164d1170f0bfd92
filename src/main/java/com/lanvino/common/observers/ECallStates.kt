/*
 * Call states that CallManager derives from the SDK conversation flags.
 */
package com.lanvino.common.observers

enum class ECallStates {
    STATE_CONFIRMED,
    STATE_ON_HOLD,
    STATE_DISCONNECTED,
}
