// Stand-in for the scale SDK (not to be had here): the controller the app loads for PeripheralForre.
package com.norveto.ppscale.device.PeripheralForre

import com.norveto.ppscale.device.PPBlutoothPeripheralDirectController

class PPBlutoothPeripheralForreController : PPBlutoothPeripheralDirectController()
