// Stand-in for the scale SDK (not to be had here): the controller the app loads for PeripheralIce.
package com.norveto.ppscale.device.PeripheralIce

import com.norveto.ppscale.device.PPBlutoothPeripheralDirectController

class PPBlutoothPeripheralIceController : PPBlutoothPeripheralDirectController()
