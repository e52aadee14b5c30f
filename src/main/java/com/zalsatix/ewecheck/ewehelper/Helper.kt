/*
 * Maps vehicle status values to drawable resource IDs for the car, satellite and map icons. Each
 * function starts from a fallback icon and overwrites it when a condition matches, so input
 * outside every branch keeps the fallback.
 */
package com.zalsatix.ewecheck.ewehelper

import com.zalsatix.ewecheck.R

object Helper {
    fun getCarIconOnOff(isOnLine: Boolean): Int {

        var imageIcon = R.drawable.ic_car_gray
        if (isOnLine) {
            imageIcon = R.drawable.ic_car_green
        }
        return imageIcon
    }

    /**
     * Counts 10 to 16 give ic_gps_12 and 3 to 8 give ic_gps_6. Every other count, such as 9 or 20,
     * keeps ic_gps_0.
     */
    fun getCarSatelliteCount(count: Int): Int {
        var imageIcon = R.drawable.ic_gps_0

        if ((count in 11..16) || (count in 10..12)) {
            imageIcon = R.drawable.ic_gps_12
        } else if ((count in 6..8) || (count in 3..5)) {
            imageIcon = R.drawable.ic_gps_6
        }
        return imageIcon
    }

    /**
     * Example: ignition on and 25 minutes gives yellow. Red covers ignition on for 1440 or more
     * minutes, or ignition off for 2880 or more.
     */
    fun getIconCar(ignition: Boolean, lastUpdates: Int): Int {

        var imageIcon = R.drawable.ic_car_red
        if (ignition && lastUpdates < 10) {
            imageIcon = R.drawable.ic_car_green
        } else if ((ignition && lastUpdates >= 10 && lastUpdates < 1440)) {
            imageIcon = R.drawable.ic_car_yellow
        } else if ((!ignition && lastUpdates < 2880)) {
            imageIcon = R.drawable.ic_car_gray
        }
        return imageIcon
    }

    /**
     * There is no yellow here: ignition on for under 1440 minutes is green.
     */
    fun getIconCarMap(ignition: Boolean, lastUpdates: Int): Int {

        var imageIcon = R.drawable.ic_car_map_red
        if ((ignition && lastUpdates < 10) || (ignition && lastUpdates >= 10 && lastUpdates < 1440)) {
            imageIcon = R.drawable.ic_car_map_green
        } else if ((!ignition && lastUpdates < 2880)) {
            imageIcon = R.drawable.ic_car_map_gray
        }
        return imageIcon
    }
}
