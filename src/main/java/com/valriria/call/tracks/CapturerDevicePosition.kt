/*
 * Camera facing that a camera capturer uses or requests.
 */
package com.valriria.call.tracks

enum class CapturerDevicePosition {
    Front, Back
}
