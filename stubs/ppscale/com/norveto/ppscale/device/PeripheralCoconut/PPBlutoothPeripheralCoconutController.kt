// Stand-in for the scale SDK (not to be had here): the controller the app loads for PeripheralCoconut.
package com.norveto.ppscale.device.PeripheralCoconut

import com.norveto.ppscale.device.PPBlutoothPeripheralDirectController

class PPBlutoothPeripheralCoconutController : PPBlutoothPeripheralDirectController()
