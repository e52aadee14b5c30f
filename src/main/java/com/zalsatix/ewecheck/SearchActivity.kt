/*
 * Lets a logged-in user look up a device by name on a server. When the reply has a positive
 * DeviceID, the activity stores the device id, name, IMEI, driver and plate number in the EWE_PRE
 * preferences and opens ResultsActivity. Logout asks for confirmation first. It then clears every
 * key in EWE_PRE, including the user_id that LoginActivity checks, and returns to the login
 * screen. The Volley queue is created in onCreate, used by searchByDevice and stopped in
 * onDestroy.
 */
package com.zalsatix.ewecheck

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.zalsatix.ewecheck.ewehelper.KCustomToast
import kotlinx.android.synthetic.main.activity_search.*
import org.json.JSONObject

class SearchActivity : AppCompatActivity() {
    private lateinit var queue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        queue = Volley.newRequestQueue(this)

        findViewById<Button>(R.id.btnSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var deviceName: String = etDeviceName.text.toString()
                // Trimming and lowercasing mean " Truck1 " and "truck1" search the same name.
                deviceName = deviceName.trim().toLowerCase()
                searchByDevice(deviceName)
            }
        })

        findViewById<Button>(R.id.btnLogout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // let only makes the activity available as it, the context for the builder.
                val alertDialog: AlertDialog = this@SearchActivity.let {
                    val builder = AlertDialog.Builder(it)
                    builder.apply {
                        setMessage(resources.getString(R.string.msg_logout))
                            .setCancelable(false)
                            .setPositiveButton(
                                resources.getString(R.string.yes),
                                DialogInterface.OnClickListener { di, i ->
                                    val sPref =
                                        getSharedPreferences("EWE_PRE", Context.MODE_PRIVATE)
                                    val ed = sPref.edit()
                                    // clear removes the login keys and the device keys alike, so
                                    // LoginActivity's user_id falls back to 0 and shows the form.
                                    ed.clear()
                                    ed.commit()

                                    val intent = Intent(this@SearchActivity, LoginActivity::class.java)
                                    startActivity(intent)
                                    // finish keeps Back on the login screen from returning to this
                                    // screen after logout.
                                    finish()
                                })
                            .setNegativeButton(
                                resources.getString(R.string.no),
                                DialogInterface.OnClickListener { di, i ->
                                    di.cancel()
                                })
                    }
                    builder.create()
                }
                // The title is set on the built dialog just before it is shown.
                alertDialog.setTitle(resources.getString(R.string.Warning))
                alertDialog.show()
            }
        })
    }

    private fun searchByDevice(deviceName: String) {
        // The try covers only building and queueing the request; the listeners run later, outside
        // it.
        try {
            var pass = "YOUR_API_PASSWORD"
            // The device name is URI-encoded so spaces or & cannot break the query string; the
            // host comes from the ewe.deviceHost property or its default.
            val URL =
                "http://${System.getProperty("ewe.deviceHost", "203.0.113.13")}/Mobile/api/Device/v1/SearchDevice?password=" + pass + "&DeviceName=" + Uri.encode(deviceName)
            val reqBody = JSONObject()
            val jsonObjectReq = JsonObjectRequest(
                Request.Method.GET,
                URL,
                reqBody,
                Response.Listener { response ->
                    var device_id = response.getString("DeviceID")
                    // DeviceID arrives as text; a value of 0 or less opens nothing and shows no
                    // message.
                    if (Integer.parseInt(device_id) > 0) {
                        val sPref = getSharedPreferences("EWE_PRE", Context.MODE_PRIVATE)
                        val ed = sPref.edit()

                        // These keys are overwritten on every successful search, so only the last
                        // device found is kept.
                        ed.putInt("DeviceID", Integer.parseInt(response.getString("DeviceID")))
                        ed.putString(
                            "DeviceName",
                            response.getString("DeviceName")
                        )
                        ed.putString(
                            "DeviceIMEI",
                            response.getString("DeviceIMEI")
                        )
                        ed.putString(
                            "DriverName",
                            response.getString("DriverName")
                        )
                        ed.putString(
                            "PlateNumber",
                            response.getString("PlateNumber")
                        )
                        ed.commit()

                        val intent = Intent(this, ResultsActivity::class.java)
                        // No finish here, so this screen stays under ResultsActivity with the
                        // typed name.
                        startActivity(intent)
                    }
                },
                Response.ErrorListener {
                    // Network and HTTP errors, and replies Volley cannot parse as JSON, all end
                    // here and are reported as a wrong device name.
                    it.printStackTrace()
                    KCustomToast.infoToast(this, "Device Name Not Correct", 100)
                }
            )
            queue.add(jsonObjectReq)
        } catch (ex: Exception) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue halts its dispatch threads when the activity is destroyed.
        queue.stop()
    }
}
