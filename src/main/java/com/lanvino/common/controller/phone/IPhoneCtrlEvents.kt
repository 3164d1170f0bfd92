/*
 * Phone states; PhoneController reports eInCall while any call exists.
 */
package com.lanvino.common.controller.phone

interface IPhoneCtrlEvents {
    enum class EPhoneState {
        eIdle,
        eInCall,
    }
}
