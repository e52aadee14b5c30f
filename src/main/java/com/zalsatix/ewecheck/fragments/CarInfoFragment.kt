/*
 * Shows one vehicle's live status: name, driver, speed, plate, ignition and satellite icons, plus
 * load weight and voltage. onCreate builds the Volley queue. onCreateView then reads the device ID
 * and IMEI from the EWE_PRE preferences, fetches both endpoints once and starts a main-thread loop
 * that refetches them every 7 seconds. Response listeners write straight into the fragment's view
 * through requireView. onDestroyView ends the loop and cancels in-flight requests, and onDestroy
 * stops the queue.
 */
package com.zalsatix.ewecheck.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalsatix.ewecheck.R
import com.zalsatix.ewecheck.ewehelper.Helper

import org.json.JSONArray
import org.json.JSONObject

class CarInfoFragment : Fragment() {
    /**
     * Bound to the main looper, so the polling runnable and the view updates it triggers run on
     * the UI thread.
     */
    private var handlerUpdate = Handler(Looper.getMainLooper())
    /**
     * Stays 0 until onCreateView reads the preferences. A missing DeviceID key also yields 0,
     * which is still sent in both URLs.
     */
    private var deviceID = 0
    private var deviceIMEI = "0"
    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onCreateView, so the first
     * fetches there find it initialised.
     */
    private lateinit var queue: RequestQueue

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_car_info, container, false)
        val crd_loading = root.findViewById<CardView>(R.id.crd_loading)
        // Stays shown until a car info response contains at least one item. An empty array or a
        // failed request leaves it visible.
        crd_loading.visibility = View.VISIBLE

        //EWE_PRE
        val sharedPreferences =
            requireActivity().getSharedPreferences("EWE_PRE", Context.MODE_PRIVATE)

        deviceID = sharedPreferences.getInt("DeviceID", 0)
        // A missing key falls back to the string "0", which is then sent as the Imei parameter.
        deviceIMEI =
            sharedPreferences.getString("DeviceIMEI", "0")!!


        // Fetches once immediately. scheduleCarUpdates waits 7 seconds before the first repeat, so
        // fetches happen at 0, 7, 14 seconds and so on.
        getCarInfo()
        scheduleCarUpdates()
        getWeightVehicle()
        return root
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creates one queue per fragment instance, which onDestroy stops.
        queue = Volley.newRequestQueue(requireContext())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val prefs = requireActivity().getSharedPreferences(
            "PREFERENCE_NAME",
            Context.MODE_PRIVATE
        )


    }

    private fun scheduleCarUpdates() {
        val delay = 7000L // 7 seconds
        try {

            // The runnable reposts itself after each run. Only removeCallbacksAndMessages in
            // onDestroyView or onDestroy ends the loop.
            handlerUpdate.postDelayed(object : Runnable {
                override fun run() {
                    // Failures from either fetch are caught here so the repost below still runs
                    // and polling continues.
                    try {

                        getWeightVehicle()
                        getCarInfo()
                    } catch (e: Exception) {
                    }

                    handlerUpdate.postDelayed(this, delay) // reschedule the handler
                }
            }, delay)

        } catch (e: Exception) {
        }
    }


    private fun getCarInfo() {
        try {
            // The host comes from the ewe.mainHost system property, or else the fallback address.
            // For device 42 the query is DeviceID=42&lang=ar.
            val url =
                "http://${System.getProperty("ewe.mainHost", "203.0.113.10")}//EweMobile/api/car/v1/GetCarInfoByDevice?DeviceID=" + deviceID + "&lang=ar"

            val stringRequest = StringRequest(
                Request.Method.GET, url,
                Response.Listener<String> { response ->
                    try {
                        // The body is a quoted JSON array string with escaped quotes
                        var json = response.replaceFirst("\"", "")
                        // With the first quote already gone, this drops the final character, and
                        // the next line strips every backslash. For example, "[{\"Speed\":5}]"
                        // becomes [{"Speed":5}]. Backslashes inside values are removed too. An
                        // empty body makes the end index -1 and throws, which the catch absorbs.
                        json = json.substring(0, json.length - 1)
                        json = json.replace("\\\\".toRegex(), "")
                        val jsonarray = JSONArray(json)
                        val sizeJsonArray = jsonarray.length()
                        // Every element writes to the same views, so with several items the last
                        // one is what stays on screen.
                        for (i in 0 until sizeJsonArray) {
                            requireView().findViewById<CardView>(R.id.crd_loading).visibility =
                                View.GONE
                            val jsonobject = jsonarray.getJSONObject(i)

                            // Each field is read through toString and then parsed. A missing key
                            // or a non-numeric value throws, and that stops updates for this and
                            // any later element.
                            val DeviceID = jsonobject["DeviceID"].toString().toInt()
                            val Latitude = jsonobject["Latitude"].toString().toDouble()
                            val Longitude = jsonobject["Longitude"].toString().toDouble()
                            val GPSDate = jsonobject["GPSDate"].toString()
                            val GPSDateWithSecond = jsonobject["GPSDateWithSecond"].toString()
                            // toBoolean is true only for the text true in any letter case, so 1 or
                            // null reads as false.
                            val Ignition = jsonobject["Ignition"].toString().toBoolean()
                            val IsOnLine = jsonobject["IsOnLine"].toString().toBoolean()
                            val Satellite = jsonobject["Satellite"].toString().toInt()
                            val Speed = jsonobject["Speed"].toString().toInt()
                            val DeviceName = jsonobject["DeviceName"].toString()
                            val PlateNumber = jsonobject["PlateNumber"].toString()
                            val GroupID = jsonobject["GroupID"].toString().toInt()
                            val LastUpdatesInMinuts =
                                jsonobject["LastUpdatesInMinuts"].toString().toInt()
                            val DriverName = jsonobject["DriverName"].toString()


                            requireView().findViewById<AppCompatTextView>(R.id.tvDeviceName).text =
                                DeviceName
                            requireView().findViewById<AppCompatTextView>(R.id.tvDriverName).text =
                                DriverName
                            requireView().findViewById<AppCompatTextView>(R.id.tvSpeed).text =
                                Speed.toString() + " KM/H"


                            requireView().findViewById<AppCompatTextView>(R.id.tvLastUpdate).text =
                                GPSDateWithSecond
                            requireView().findViewById<AppCompatTextView>(R.id.tvPlateNumber).text =
                                PlateNumber

                            // Example: ignition on and 25 minutes since the last update picks the
                            // yellow car icon.
                            val imageRsID = Helper.getIconCar(Ignition, LastUpdatesInMinuts)


                            requireView().findViewById<AppCompatImageView>(R.id.ivIgnition)
                                .setImageDrawable(
                                    ContextCompat.getDrawable(
                                        requireContext(),
                                        imageRsID
                                    )
                                )



                            if (Ignition) {
                                requireView().findViewById<AppCompatTextView>(R.id.tvIgnition).text =
                                    "ON"

                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.tvIgnition).text =
                                    "OFF"

                            }

                            //Car Satellite Count
                            val imageRsIDSatellite =
                                Helper.getCarSatelliteCount(Satellite)

                            // Example: 7 satellites shows ic_gps_6.
                            requireView().findViewById<AppCompatImageView>(R.id.ivSatellite)
                                .setImageDrawable(
                                    ContextCompat.getDrawable(
                                        requireContext(),
                                        imageRsIDSatellite
                                    )
                                )
                            requireView().findViewById<AppCompatTextView>(R.id.tvGPSDateWithSecond).text =
                                GPSDate
                        }
                    } catch (e: Exception) {

                    }

                }, Response.ErrorListener {

                    })

            // Sets a 90 second timeout with one retry. Volley adds the timeout times the 1.0
            // multiplier, so the retry waits 180 seconds. Polling adds a new request every 7
            // seconds, so several car info requests can be pending at once.
            stringRequest.retryPolicy =
                DefaultRetryPolicy(90000, 1, 1.0f)

            queue.add(stringRequest)
        } catch (e: Exception) {
        }
    }


    private fun getWeightVehicle() {
        try {
            // Uses a different service path from getCarInfo and sends both the device ID and the
            // IMEI as query parameters.
            val url =
                "http://${System.getProperty("ewe.mainHost", "203.0.113.10")}/EWEMobileService/api/car/v1/CarWeight?DeviceID=" + deviceID + "&Imei=" + deviceIMEI

            // An empty JSON object is sent as the body even though the method is GET.
            val jsonBody = JSONObject()
            val jsonObjectRequest: JsonObjectRequest = JsonObjectRequest(
                Request.Method.GET,
                url, jsonBody,
                Response.Listener<JSONObject> { response ->



                    val weight = response.getString("Weight")
                    weight.toInt()

                    // Weight is shown as the raw string. WeightVolt goes through toFloat, so 12
                    // displays as 12.0 Volt.
                    requireView().findViewById<AppCompatTextView>(R.id.tvWeight).text =
                        response.getString("Weight") + " KG "
                    requireView().findViewById<AppCompatTextView>(R.id.tvVolt).text =
                        response.getString("WeightVolt").toFloat().toString() + " Volt "


                },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    // On any Volley error, both readings show a dash instead of keeping their
                    // earlier values.
                    requireView().findViewById<AppCompatTextView>(R.id.tvWeight).text = "-"
                    requireView().findViewById<AppCompatTextView>(R.id.tvVolt).text = "-"

                })

            queue.add(jsonObjectRequest)
        } catch (e: Exception) {
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Stops polling as the view goes away, because every run reaches requireView in the
        // listeners.
        handlerUpdate.removeCallbacksAndMessages(null)
        // The always-true filter matches every queued request. Volley delivers no response or
        // error to the listeners of cancelled requests.
        queue.cancelAll(RequestQueue.RequestFilter { true })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the handler again and stops the queue created in onCreate, so its dispatcher
        // threads end.
        handlerUpdate.removeCallbacksAndMessages(null);
        handlerUpdate.removeCallbacks(null);
        queue.stop()


    }
}
