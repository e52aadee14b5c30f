// Stand-in for Google Maps (play-services-maps), which needs Google Play services and can't run here.
// It draws nothing: it keeps what the app tells the map, so that a run can read it.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class SupportMapFragment : Fragment() {
    val map = GoogleMap()

    /**
     * Returns a blank View, where the real SupportMapFragment shows a map view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class CameraUpdate(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap {
    var isTrafficEnabled = false
    var mapType = MAP_TYPE_NORMAL
    var cameraTarget: LatLng? = null
    var cameraZoom = 0f
    val markers = ArrayList<Marker>()
    val polylines = ArrayList<List<LatLng>>()
    var mapClickListener: OnMapClickListener? = null
    var markerClickListener: OnMarkerClickListener? = null
    var cameraMoveStartedListener: OnCameraMoveStartedListener? = null

    fun setOnMapClickListener(listener: OnMapClickListener) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener) {
        markerClickListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        cameraMoveStartedListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker? =
        Marker(options.markerPosition, options.markerIcon).also { markers.add(it) }

    fun addPolyline(options: PolylineOptions) {
        polylines.add(ArrayList(options.points))
    }

    /**
     * Here the camera jumps to the target and zoom at once and no camera listener is called; the
     * real animateCamera moves the camera over time and reports the start of the move to
     * OnCameraMoveStartedListener.
     */
    fun animateCamera(update: CameraUpdate) {
        cameraTarget = update.target
        update.zoom?.let { cameraZoom = it }
    }

    interface OnMapClickListener {
        fun onMapClick(point: LatLng?)
    }

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    interface OnCameraMoveListener {
        fun onCameraMove()
    }

    interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_API_ANIMATION = 2
        }
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_HYBRID = 4
    }
}
