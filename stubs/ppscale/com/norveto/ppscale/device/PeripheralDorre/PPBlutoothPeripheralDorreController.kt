// Stand-in for the scale SDK (not to be had here): the controller the app loads for PeripheralDorre.
package com.norveto.ppscale.device.PeripheralDorre

import com.norveto.ppscale.device.PPBlutoothPeripheralDirectController

class PPBlutoothPeripheralDorreController : PPBlutoothPeripheralDirectController()
