// Stand-in for the scale SDK (not to be had here): a scale found by the search.
package com.lefu.ppbase

class PPDeviceModel(val deviceMac: String, val deviceName: String) {
    /** Unset for a device that is no scale: reading it then throws. */
    lateinit var devicePeripheralType: PPScaleDefine.PPDevicePeripheralType
    var deviceAccuracyType = PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01G
    var deviceCalculateType: Int = 0
}
