// Stand-in for the scale SDK (not to be had here): the controller the app loads for PeripheralApple.
package com.norveto.ppscale.device.PeripheralApple

import com.norveto.ppscale.device.PPBlutoothPeripheralDirectController

class PPBlutoothPeripheralAppleController : PPBlutoothPeripheralDirectController()
