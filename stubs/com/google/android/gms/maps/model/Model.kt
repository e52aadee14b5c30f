// Stand-in for Google Maps' model classes (play-services-maps), which can't run here: plain values that the map keeps.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor(val resourceId: Int)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}

class MarkerOptions {
    var markerPosition = LatLng(0.0, 0.0)
    var markerIcon: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { markerPosition = latLng }
    fun icon(icon: BitmapDescriptor) = apply { markerIcon = icon }
}

class Marker(var position: LatLng, val icon: BitmapDescriptor?) {
    var rotation = 0f
    var isFlat = false
    var zIndex = 0f
    var anchor = Pair(0.5f, 1f)

    fun setAnchor(u: Float, v: Float) {
        anchor = Pair(u, v)
    }
}

class PolylineOptions {
    val points = ArrayList<LatLng>()

    /**
     * color, geodesic and width ignore their argument here; the real PolylineOptions keeps each
     * for drawing.
     */
    fun color(color: Int) = this
    fun geodesic(geodesic: Boolean) = this
    fun width(width: Float) = this
    fun add(point: LatLng) = apply { points.add(point) }
}
