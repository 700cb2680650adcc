// Stand-in for the scale SDK (not to be had here): the controller the app loads for PeripheralTorre,
// whose data listener and measuring go through its device manager.
package com.norveto.ppscale.device.PeripheralTorre

import com.norveto.ppscale.device.PPBlutoothPeripheralBaseController
import com.norveto.ppscale.device.TorreDeviceManager

class PPBlutoothPeripheralTorreController : PPBlutoothPeripheralBaseController() {
    private val manager = TorreDeviceManager(this)

    fun getTorreDeviceManager(): TorreDeviceManager = manager

    override fun deliver(reading: Any): Boolean = manager.measuring && super.deliver(reading)
}
