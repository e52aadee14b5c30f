/*
 * Pins the drawable that Helper picks for ignition, satellite count and minutes since the last
 * update, checking the values on either side of each boundary.
 */
package com.zalsatix.ewecheck

import com.zalsatix.ewecheck.ewehelper.Helper
import org.junit.Assert.assertEquals
import org.junit.Test

class HelperTest {
    @Test
    fun iconRules() {
        assertEquals(R.drawable.ic_car_green, Helper.getCarIconOnOff(true))
        assertEquals(R.drawable.ic_car_gray, Helper.getCarIconOnOff(false))

        // Edges as tested: 2 and 17 give ic_gps_0, 3 and 8 give ic_gps_6, and 10 and 16 give
        // ic_gps_12; 9 is not checked here.
        assertEquals(R.drawable.ic_gps_0, Helper.getCarSatelliteCount(2))
        assertEquals(R.drawable.ic_gps_6, Helper.getCarSatelliteCount(3))
        assertEquals(R.drawable.ic_gps_6, Helper.getCarSatelliteCount(8))
        assertEquals(R.drawable.ic_gps_12, Helper.getCarSatelliteCount(10))
        assertEquals(R.drawable.ic_gps_12, Helper.getCarSatelliteCount(16))
        assertEquals(R.drawable.ic_gps_0, Helper.getCarSatelliteCount(17))

        // With ignition on, 9 minutes is green, 10 is yellow and 1440 is red; with it off, 2879 is
        // still gray and 2880 turns red.
        assertEquals(R.drawable.ic_car_green, Helper.getIconCar(true, 9))
        assertEquals(R.drawable.ic_car_yellow, Helper.getIconCar(true, 10))
        assertEquals(R.drawable.ic_car_red, Helper.getIconCar(true, 1440))
        assertEquals(R.drawable.ic_car_gray, Helper.getIconCar(false, 2879))
        assertEquals(R.drawable.ic_car_red, Helper.getIconCar(false, 2880))

        // The map icon has no yellow step: with ignition on it stays green up to 1439 minutes and
        // is red from 1440.
        assertEquals(R.drawable.ic_car_map_green, Helper.getIconCarMap(true, 1439))
        assertEquals(R.drawable.ic_car_map_red, Helper.getIconCarMap(true, 1440))
        assertEquals(R.drawable.ic_car_map_gray, Helper.getIconCarMap(false, 2879))
        assertEquals(R.drawable.ic_car_map_red, Helper.getIconCarMap(false, 2880))
    }
}
