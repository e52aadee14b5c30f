package com.zalsatix.ewecheck

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.tabs.TabLayout
import com.zalsatix.ewecheck.fragments.MapFragment
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

class ResultsActivityTest : AppTest() {
    @Before
    fun storeDevice() {
        // Every test starts with a stored device that EweServer knows; the car-info and weight
        // requests look it up by DeviceID, and the weight request also by DeviceIMEI.
        prefs.edit().putInt("DeviceID", 12).putString("DeviceIMEI", "356938035643809").commit()
    }

    /**
     * Uptime taken right after setup, used by until as time zero.
     */
    private var started = 0L

    // once the screen is laid out, frames run only as the test moves the clock, so the car can be seen between refreshes
    private fun start() = Robolectric.buildActivity(ResultsActivity::class.java).setup().get().also {
        started = SystemClock.uptimeMillis()
        ShadowChoreographer.setPostFrameCallbackDelay(16)
    }

    // Moves the clock a frame at a time to `millis` after the start, taking each 4 s map refresh as it comes
    private fun until(millis: Long, map: GoogleMap) {
        while (SystemClock.uptimeMillis() < started + millis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The first fix draws polyline 0 and each 4 s refresh adds one; at 8016 ms after start
            // this gives 2, so the wait needs at least 3 polylines.
            val refreshes = (SystemClock.uptimeMillis() - started) / 4000
            // The HTTP answer comes on a real thread, so stepping halts here until the refresh has
            // drawn; otherwise the virtual clock could run past later refreshes.
            waitFor { map.polylines.size > refreshes }
        }
    }

    /**
     * Reads the resource id that Robolectric records for a drawable, so icons compare as
     * R.drawable values.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    /**
     * single() fails the test unless exactly one MapFragment is attached.
     */
    private fun mapFragment(activity: ResultsActivity) = activity.supportFragmentManager.fragments.filterIsInstance<MapFragment>().single()

    private fun map(activity: ResultsActivity): GoogleMap {
        val map = (mapFragment(activity).childFragmentManager.findFragmentById(R.id.fr_map) as SupportMapFragment).map
        // Both markers appear only after the first position has been answered.
        waitFor { map.markers.size == 2 }
        return map
    }

    @Test
    fun showsTabsAndGoesBack() {
        val activity = start()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals("car info", tabs.getTabAt(0)!!.text)
        assertEquals("map", tabs.getTabAt(1)!!.text)
        assertEquals(R.drawable.ic_information, shadowOf(tabs.getTabAt(0)!!.icon).createdFromResId)
        assertEquals(R.drawable.ic_map, shadowOf(tabs.getTabAt(1)!!.icon).createdFromResId)
        // The Up button, reported as android.R.id.home, closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun carInfoShowsAndRefreshes() {
        val activity = start()
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
        // Weight and volt come from a separate CarWeight request, so the test waits for both the
        // loading card to go and the volt text to fill.
        waitFor { activity.findViewById<View>(R.id.crd_loading).visibility == View.GONE && text(R.id.tvVolt) != "" }
        // the map fragment walks the same track, so the first answer is its first or second position
        assertTrue(text(R.id.tvSpeed) in listOf("42 KM/H", "55 KM/H"))
        assertEquals("truck-01", text(R.id.tvDeviceName))
        assertEquals("Khalid", text(R.id.tvDriverName))
        assertEquals("ABC-1234", text(R.id.tvPlateNumber))
        assertEquals("ON", text(R.id.tvIgnition))
        // The server stamps times from the current clock minus the track's minutes, so only the
        // shape of these texts is checked.
        assertTrue(text(R.id.tvLastUpdate).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertTrue(text(R.id.tvGPSDateWithSecond).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
        assertEquals(R.drawable.ic_car_green, activity.findViewById<ImageView>(R.id.ivIgnition).resId())
        // ic_gps_12 is the 10 to 16 satellite band pinned in HelperTest.
        assertEquals(R.drawable.ic_gps_12, activity.findViewById<ImageView>(R.id.ivSatellite).resId())
        // The weight and volt texts end with a space.
        assertEquals("1250 KG ", text(R.id.tvWeight))
        assertEquals("12.6 Volt ", text(R.id.tvVolt))

        // the map takes the third position at 4 s, the car info the fourth at 7 s
        until(7500, map(activity))
        // The fourth position reports 0 KM/H and a satellite count in the ic_gps_6 band, 3 to 8.
        waitFor { text(R.id.tvSpeed) == "0 KM/H" }
        assertEquals(R.drawable.ic_gps_6, activity.findViewById<ImageView>(R.id.ivSatellite).resId())
    }

    // each fragment keeps one request queue for its refreshes; closing the screen drops the answers still out and stops the queues
    @Test
    fun refreshesReuseQueuesReleasedOnClose() {
        // a host that takes the requests and answers none until it goes away
        val slowHost = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Only ewe.mainHost moves to the silent socket; ewe.deviceHost still points at EweServer.
        System.setProperty("ewe.mainHost", "127.0.0.1:${slowHost.localPort}")
        val controller = Robolectric.buildActivity(ResultsActivity::class.java).setup()
        // Counts live Volley NetworkDispatcher threads in the whole JVM.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive } }
        // Baseline taken after setup, so it already includes the queues the screen opened.
        val open = dispatchers()
        // Seven virtual seconds cover the first refresh of each fragment; an unchanged count shows
        // the refreshes made no new queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(open, dispatchers())
        controller.pause().stop().destroy()
        slowHost.close()
        settle()
        // A Volley request queue starts four NetworkDispatcher threads by default, so the two
        // fragment queues stopping removes eight.
        waitFor { dispatchers() == open - 8 }
    }

    @Test
    fun weightErrorShowsDash() {
        // EweServer's weight lookup needs the IMEI to match, so "0" gets a 404 and both fields
        // fall back to "-".
        prefs.edit().putString("DeviceIMEI", "0").commit()
        val activity = start()
        waitFor { activity.findViewById<TextView>(R.id.tvWeight).text == "-" }
        assertEquals("-", activity.findViewById<TextView>(R.id.tvVolt).text)
    }

    @Test
    fun liveMapFollowsTheCar() {
        val activity = start()
        val fragment = mapFragment(activity)
        val map = map(activity)
        // Markers are listed in the order they were added: the start marker, then the car.
        val (startMarker, car) = map.markers
        val first = car.position
        assertEquals(first, startMarker.position)
        assertEquals(R.drawable.ic_start_marker, startMarker.icon!!.resourceId)
        assertEquals(R.drawable.ic_car_map_green, car.icon!!.resourceId)
        assertEquals(first, map.cameraTarget)
        // The first fix zooms the camera to 14.
        assertEquals(14f, map.cameraZoom)

        // each 4 s refresh extends the polyline; 3 s later the car turns to the new position and takes 3 s to get there
        val position = { refresh: Int -> map.polylines[refresh].last() }
        var held = first
        for (refresh in 1..3) {
            // For refresh 1 this stops at 7500 ms, after the turn at 7 s and before arrival at 10
            // s.
            until(4000L * refresh + 3500, map)
            assertEquals(fragment.bearingBetweenLocations(position(refresh - 1), position(refresh)).toFloat(), car.rotation, 1e-3f)
            // For refresh 1 this is 10500 ms, after the car has reached its new position.
            until(4000L * refresh + 6500, map)
            assertEquals(position(refresh).latitude, car.position.latitude, 1e-9)
            assertEquals(position(refresh).longitude, car.position.longitude, 1e-9)
            when (refresh) {
                1 -> {
                    assertEquals(car.position, map.cameraTarget)
                    // A click on the map stops the camera from following; held keeps where it was
                    // left.
                    map.mapClickListener!!.onMapClick(first)
                    held = map.cameraTarget!!
                }
                2 -> {
                    // After refresh 2 the car has moved but the camera is still where the click
                    // left it.
                    assertEquals(held, map.cameraTarget)
                    // ivMyCar brings the camera back to the car right away, and following resumes.
                    activity.findViewById<View>(R.id.ivMyCar).performClick()
                    assertEquals(car.position, map.cameraTarget)
                }
                else -> assertEquals(car.position, map.cameraTarget)
            }
        }
    }

    @Test
    fun mapControlsSwitchTrafficAndStyle() {
        val activity = start()
        val map = map(activity)
        val traffic = activity.findViewById<ImageView>(R.id.ivTraffic)
        val style = activity.findViewById<ImageView>(R.id.ivMapStyle)

        // Each click flips traffic and swaps the icon between ic_traffic and ic_no_traffic.
        traffic.performClick()
        assertTrue(map.isTrafficEnabled)
        assertEquals(R.drawable.ic_traffic, traffic.resId())
        traffic.performClick()
        assertEquals(false, map.isTrafficEnabled)
        assertEquals(R.drawable.ic_no_traffic, traffic.resId())

        // The style button switches between hybrid and normal, with the icon matching the current
        // type.
        style.performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        assertEquals(R.drawable.ic_map_hyderabad, style.resId())
        style.performClick()
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
        assertEquals(R.drawable.ic_map_normal, style.resId())
    }

    @Test
    fun goLocNavigatesToTheCar() {
        val activity = start()
        // markers[1] is the car, so navigation must target its current position.
        val car = map(activity).markers[1].position
        activity.findViewById<View>(R.id.ivGoLoc).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("google.navigation:q=${car.latitude},${car.longitude}", intent.data.toString())
        // The package pins the intent to the Google Maps app instead of any handler of the URI.
        assertEquals("com.google.android.apps.maps", intent.`package`)
    }
}
