// Stand-in for the scale SDK (not to be had here): the helpers the app calls, and the search.
package com.norveto.ppscale.business.ble

import com.norveto.ppscale.business.ble.listener.PPSearchDeviceInfoInterface
import com.norveto.ppscale.device.ScaleStandIn

object PPScaleHelper {
    @JvmStatic
    fun isCalcute8(calculateType: Int): Boolean = calculateType == 8
}

/** Reports each device that [ScaleStandIn] has in range. */
class PPSearchManager {
    fun startSearchDeviceList(listener: PPSearchDeviceInfoInterface) {
        ScaleStandIn.inRange.forEach(listener::onSearchDevice)
    }

    fun stopSearch() {}
}
