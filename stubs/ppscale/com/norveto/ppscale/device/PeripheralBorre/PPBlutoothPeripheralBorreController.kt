// Stand-in for the scale SDK (not to be had here): the controller the app loads for PeripheralBorre.
package com.norveto.ppscale.device.PeripheralBorre

import com.norveto.ppscale.device.PPBlutoothPeripheralDirectController

class PPBlutoothPeripheralBorreController : PPBlutoothPeripheralDirectController()
