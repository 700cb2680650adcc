// Stand-in for the scale SDK (not to be had here): the weight units.
package com.lefu.ppbase.vo

enum class PPUnitType { Unit_KG, Unit_G, Unit_LB, Unit_OZ, Unit_LB_OZ }
