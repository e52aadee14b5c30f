/*
 * Shows one tracked vehicle on a Google Map by polling a car-info HTTP endpoint every four
 * seconds, drawing its path and gliding its marker to each new fix. Volley delivers each response
 * on the main thread, and getCarInfo parses the response and compares each fix with oldLoc. The
 * first handled fix creates the start and car markers. Every changed fix extends the shared
 * polyline and posts a delayed move that rotates the car marker and runs animateMarkerNew. The
 * map's camera follows the marker only while camAuto is true. Map gestures and taps clear camAuto,
 * and the my-car button sets it again. The map must be ready before any marker work can succeed,
 * and onDestroy cancels both handlers and stops the request queue.
 */
package com.zalsatix.ewecheck.fragments

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalsatix.ewecheck.R
import com.zalsatix.ewecheck.ewehelper.Helper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sign
import kotlin.math.sin

/**
 * Serves as its own map callback and as the listener for map clicks, marker clicks and camera-move
 * starts, so map events update this fragment's fields directly.
 */
class MapFragment : Fragment(),
    OnMapReadyCallback,
    GoogleMap.OnMapClickListener,
    OnMarkerClickListener,
    OnCameraMoveListener,
    OnCameraMoveStartedListener {

    /**
     * Holds 1 for the normal map type and 2 for the hybrid type, and the style button flips
     * between the two.
     */
    private var mapStyle = 1
    private var isTraffic = false
    private lateinit var mMap: GoogleMap
    private var scroll_rev = 0

    private var deviceID = 0
    /**
     * Stays true until a fix has been handled after the map was ready, and that first fix creates
     * both markers.
     */
    private var isStart = true;
    /**
     * Holds the last handled fix, and a new fix is animated only when it differs from this value.
     */
    var oldLoc :LatLng = LatLng(0.0,0.0);
    private var listener: OnFragmentInteractionListener? = null
    private var lastLocation: Location? = null

    private lateinit var carMarker: Marker
    private lateinit var startMarker: Marker
    /**
     * Holds the latest fix as "lat,lng", for example "30.1,31.2", which the navigation button
     * passes as the destination.
     */
    private var mCarLoc = ""

    /**
     * While true, every animation frame pans the camera to the car marker.
     */
    var camAuto = true
    /**
     * Both handlers post to the main looper, so polling and marker moves run on the UI thread, and
     * onDestroy clears them.
     */
    private var handlerUpdate = Handler(Looper.getMainLooper())
    private var handlerMarker = Handler(Looper.getMainLooper())
    private lateinit var queue: RequestQueue

    /**
     * Collects every fix for the whole life of the fragment, and each addPolyline call draws a new
     * line through all the points gathered so far.
     */
    val polyline = PolylineOptions()
        .color(Color.BLUE)
        .geodesic(true)
        .width(8f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here and stopped in onDestroy, so every request from getCarInfo belongs to this
        // fragment's lifetime.
        queue = Volley.newRequestQueue(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_map, container, false)

        val map: SupportMapFragment? =
            childFragmentManager.findFragmentById(R.id.fr_map) as SupportMapFragment?
        map?.getMapAsync(this)


        // Must be read before the first getCarInfo call, because the device ID is built into the
        // request URL.
        deviceID =
            requireActivity().getSharedPreferences("EWE_PRE", Context.MODE_PRIVATE).getInt(
                "DeviceID",
                0
            )

        // Polls once at once, and scheduleCarUpdates then repeats the poll every 4000 ms.
        getCarInfo()
        scheduleCarUpdates()

        // Traffic
        val ivTraffic = view.findViewById<ImageView>(R.id.ivTraffic)
        // Keeps isTraffic, the icon and the map's traffic layer in step on each tap.
        ivTraffic.setOnClickListener {
            if (!isTraffic) {
                isTraffic = true
                ivTraffic.setImageResource(R.drawable.ic_traffic)
                mMap.isTrafficEnabled = true
            } else {
                isTraffic = false
                ivTraffic.setImageResource(R.drawable.ic_no_traffic)
                mMap.isTrafficEnabled = false

            }
        }

        // Style Map
        val ivMapStyle = view.findViewById<ImageView>(R.id.ivMapStyle)
        ivMapStyle.setOnClickListener {

            // Switches between the normal and hybrid map types and shows the matching icon.
            if (mapStyle == 1) {
                mapStyle = 2
                ivMapStyle.setImageResource(R.drawable.ic_map_hyderabad)
                mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            } else {
                mapStyle = 1
                ivMapStyle.setImageResource(R.drawable.ic_map_normal)
                mMap.mapType = GoogleMap.MAP_TYPE_NORMAL

            }
        }


        // Go direction to car
        view.findViewById<ImageView>(R.id.ivGoLoc).setOnClickListener {
            try {
                // Starts turn-by-turn navigation to mCarLoc in Google Maps, and the catch swallows
                // the error if no app can handle the intent.
                val gmmIntentUri = Uri.parse("google.navigation:q=$mCarLoc")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                startActivity(mapIntent)

            } catch (e: Exception) {

            }
        }

        // Show my car
        view.findViewById<ImageView>(R.id.ivMyCar).setOnClickListener {
            try {
                // Centres the camera on the car and turns following back on, and the catch covers
                // taps made before carMarker exists.
                mMap.animateCamera(CameraUpdateFactory.newLatLng(carMarker.position))

                camAuto = true

            } catch (e: Exception) {

            }


        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireActivity().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
    }

    /**
     * Sets mMap, which every marker, camera and polyline call in the fragment depends on.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.setOnMarkerClickListener(this)
        mMap.setOnMapClickListener(this)
        mMap.setOnCameraMoveStartedListener(this)

    }


    override fun onCameraMove() {
    }

    override fun onMapClick(p0: LatLng?) {

        camAuto = false


    }

    override fun onCameraMoveStarted(reason: Int) {
        // Stops automatic following when the camera moves because of a user gesture or an API
        // animation.
        if (reason == OnCameraMoveStartedListener.REASON_GESTURE) {
            camAuto = false

        } else if (reason == OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            camAuto = false
        }
    }


    private fun scheduleCarUpdates() {
        try {
            // Posts a Runnable that fetches the car info and then posts itself again, giving a
            // poll every 4000 ms until onDestroy removes it.
            handlerUpdate.postDelayed(object : Runnable {
                override fun run() {
                    getCarInfo()
                    handlerUpdate.postDelayed(this, 4000)
                }
            }, 4000)
        } catch (e: Exception) {
        }
    }

    private fun getCarInfo() {
        // Reads the host from the ewe.mainHost system property and uses the fallback literal when
        // the property is not set.
        val url = "http://${System.getProperty("ewe.mainHost", "203.0.113.10")}//EweMobile/api/car/v1/GetCarInfoByDevice?DeviceID=$deviceID&lang=ar"
        val getRequest = StringRequest(Request.Method.GET, url,
            Response.Listener { response ->
                try {

                    // Strip the surrounding quotes and escape characters from the JSON payload
                    var json = response.replaceFirst("\"", "")
                    // Removes the closing quote and then every backslash, so a body like
                    // "[{\"DeviceID\":5}]" becomes [{"DeviceID":5}].
                    json = json.substring(0, json.length - 1)
                    json = json.replace("\\\\".toRegex(), "")

                    // An empty or malformed body throws here or in the substring call above, and
                    // the outer catch drops that poll without any change to the map.
                    val arr = JSONArray(json)

                    val countCar = arr.length()

                    for (index in 0 until countCar) {
                        val jsonObject: JSONObject = arr.getJSONObject(index)
                        // A missing or non-numeric field throws and ends the loop, so entries
                        // after it are skipped, but changes from earlier entries stay on the map.
                        val DeviceID = jsonObject["DeviceID"].toString().toInt()
                        val Lat = jsonObject["Latitude"].toString().toDouble()
                        val Lng = jsonObject["Longitude"].toString().toDouble()
                        val GPSDate = jsonObject["GPSDate"].toString()
                        val GPSDateWithSecond = jsonObject["GPSDateWithSecond"].toString()
                        val Ignition = jsonObject["Ignition"].toString().toBoolean()
                        val IsOnLine = jsonObject["IsOnLine"].toString().toBoolean()
                        val Satellite = jsonObject["Satellite"].toString().toInt()
                        val Speed = jsonObject["Speed"].toString().toInt()
                        val DeviceName = jsonObject["DeviceName"].toString()
                        val PlateNumber = jsonObject["PlateNumber"].toString()
                        val GroupID = jsonObject["GroupID"].toString().toInt()
                        val LastUpdatesInMinuts = jsonObject["LastUpdatesInMinuts"].toString().toInt()
                        val DriverName = jsonObject["DriverName"].toString()

                        val markerPos = LatLng(Lat, Lng);
                        mCarLoc = "$Lat,$Lng"

                        // All entries update the same carMarker and polyline. If a response
                        // arrives before onMapReady, mMap throws here and isStart stays true, so a
                        // later poll creates the markers.
                        if (isStart) {
                            // Start marker
                             startMarker = mMap.addMarker(
                                MarkerOptions()
                                    .position(markerPos)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start_marker))
                            )!!
                            startMarker.isFlat=true
                            startMarker.setAnchor(0.5f,0.5f)

                            //car marker
                            val iconCar = Helper.getIconCarMap(Ignition, LastUpdatesInMinuts)

                            carMarker = mMap.addMarker(
                                MarkerOptions()
                                    .position(markerPos)
                                    .icon(BitmapDescriptorFactory.fromResource(iconCar))
                            )!!
                            carMarker.setAnchor(0.5f, 0.5f)
                            carMarker.isFlat = true
                            carMarker.zIndex = 9f

                            // Zooms to level 14 only on creation, and later moves only pan the
                            // camera.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker.position, 14f))

                            polyline.add(markerPos)
                        }

                        // On the first fix oldLoc is still (0,0), so a real position also passes
                        // this check and the path is drawn at once.
                        if(markerPos != oldLoc) {
                            polyline.add(markerPos)
                            mMap.addPolyline(polyline)
                            handlerMarker.postDelayed({

                                // This runs after 3000 ms, when oldLoc has already been set to
                                // markerPos below (unless a later response replaced it), so the
                                // bearing points from the marker toward the new fix.
                                carMarker.rotation = bearingBetweenLocations(carMarker.position, oldLoc).toFloat()
                                carMarker.setAnchor(0.5f, 0.5f)
                                animateMarkerNew(markerPos, carMarker, 3000, false)
                                // Clears every other move still queued on handlerMarker, so moves
                                // posted during this delay do not run afterwards.
                                handlerMarker.removeCallbacksAndMessages(null);
                                handlerMarker.removeCallbacks(null);
                            }, 3000)
                        }
                        isStart=false;
                        // Records this fix so the next poll moves the marker only if the position
                        // has changed.
                        oldLoc = markerPos;

                    }

                } catch (e: Exception) {

                }
            },
            Response.ErrorListener { // error
            })
        // Sets a 90-second timeout with one retry and a backoff multiplier of 1.
        getRequest.retryPolicy = DefaultRetryPolicy(90000, 1, 1f)
        // call request
        queue.add(getRequest)
    }


    /**
     * Moves the marker from its current position to the destination over time milliseconds, and
     * does nothing when the marker is null.
     */
    fun animateMarkerNew(destination: LatLng, marker: Marker?, time: Long, isUpdateAngle : Boolean) {
        if (marker != null) {
            val startPosition = marker.position
            val latLngInterpolator: LatLngInterpolatorNew = LatLngInterpolatorNew.LinearFixed()
            val valueAnimator = ValueAnimator.ofFloat(0F, 1F)
            valueAnimator.duration = time
            valueAnimator.interpolator = LinearInterpolator()
            // The animated fraction runs linearly from 0 to 1, and each frame places the marker at
            // that share of the way from startPosition to the destination.
            valueAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
                try {
                    val v = animation.animatedFraction
                    val newPosition = latLngInterpolator.interpolate(v, startPosition, destination)
                    marker.position = newPosition

                    // Check to stop camera animation
                    try {
                        // Checks camAuto on every frame, so a gesture in the middle of an
                        // animation stops the camera from following right away.
                        if (camAuto)
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(carMarker.position))
                    } catch (e: Exception) {
                    }

                    // When true, this sets the marker to the heading from the start of the
                    // animation to its end, so the marker points along the segment.
                    if (isUpdateAngle) {
                        marker.rotation = bearingBetweenLocations(startPosition, destination).toFloat();
                        marker.setAnchor(0.5F,0.5F)
                    }
                } catch (ex: Exception) {
                }
            })
            valueAnimator.addListener(object : AnimatorListenerAdapter() {
            })
            valueAnimator.start()
        }
    }


    private interface LatLngInterpolatorNew {
        fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng
        class LinearFixed : LatLngInterpolatorNew {
            override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
                // Latitude is interpolated as a plain straight line between the two end values.
                val lat = (b.latitude - a.latitude) * fraction + a.latitude
                var lngDelta = b.longitude - a.longitude
                // Take the shortest path across the 180th meridian.
                if (abs(lngDelta) > 180) {
                    // With a.longitude 179 and b.longitude -179, lngDelta is -358, which becomes
                    // +2, so at fraction 0.5 the longitude is 180 and not 0.
                    lngDelta -= sign(lngDelta) * 360
                }
                val lng = lngDelta * fraction + a.longitude
                return LatLng(lat, lng)
            }

        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops the polling loop and any pending marker move, and then stops the queue, so no
        // callback touches the map after the fragment is destroyed.
        handlerUpdate.removeCallbacksAndMessages(null);
        handlerUpdate.removeCallbacks(null);

        handlerMarker.removeCallbacksAndMessages(null);
        handlerMarker.removeCallbacks(null);
        queue.stop()
    }


    override fun onMarkerClick(p0: Marker?): Boolean {
        // Returning false keeps the map's default marker-click behaviour.
        return false
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the listener so that onButtonPressed makes no calls while the fragment is
        // detached.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

    fun bearingBetweenLocations(latLng1: LatLng, latLng2: LatLng): Double {
        val PI = 3.14159
        val lat1 = latLng1.latitude * PI / 180
        val long1 = latLng1.longitude * PI / 180
        val lat2 = latLng2.latitude * PI / 180
        val long2 = latLng2.longitude * PI / 180
        val dLon = long2 - long1
        val y = sin(dLon) * cos(lat2)
        val x =
            cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // Uses the initial-bearing formula for a great circle. For two points on the equator with
        // the second to the east, y is sin(dLon), x is 0, and atan2 gives 90 degrees.
        var brng = atan2(y, x)
        brng = Math.toDegrees(brng)
        // atan2 gives degrees in the range -180 to 180, and this maps them into 0 to 360, so -90
        // becomes 270.
        brng = (brng + 360) % 360
        return brng
    }
}
