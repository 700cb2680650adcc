// Stand-in for the scale SDK (not to be had here): its enums.
package com.lefu.ppbase

class PPScaleDefine {
    /** type is the index in values(). */
    enum class PPDeviceAccuracyType(val type: Int) {
        PPDeviceAccuracyType1G(0),
        PPDeviceAccuracyTypePoint01G(1)
    }

    enum class PPDevicePeripheralType {
        PeripheralApple, PeripheralCoconut, PeripheralIce, PeripheralBorre, PeripheralDorre, PeripheralForre, PeripheralTorre
    }
}
