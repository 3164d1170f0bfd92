/*
 * Callbacks about one call, named by its SDK conversation handle.
 */
package com.lanvino.common.observers

interface ICallStateObserver {
    fun onCallStateChange(aCallId: Int)

    fun onTransferStatus(aCallId: Int, aReason: Int)
}
