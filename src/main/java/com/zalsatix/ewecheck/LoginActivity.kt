/*
 * Shows a login form and sends the typed username and password to a server by form POST. When the
 * server returns a user_id above zero, the activity stores that id and the credentials in the
 * EWE_PRE shared preferences and opens SearchActivity. On a later launch, onCreate finds the
 * stored id and goes straight to SearchActivity. The Volley queue made in onCreate serves
 * loginUser and is stopped in onDestroy.
 */
package com.zalsatix.ewecheck

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * Built in onCreate before the button listener exists, so loginUser always finds it set.
     */
    private lateinit var queue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        queue = Volley.newRequestQueue(this)

        val sPref = getSharedPreferences("EWE_PRE", Context.MODE_PRIVATE)
        // With no stored id the default 0 keeps the user on the form; any id of 1 or more counts
        // as logged in.
        val user_id: Int = sPref.getInt("user_id", 0)
        // A stored user skips the login screen
        if (user_id >= 1) {
            intent = Intent(this, SearchActivity::class.java)
            startActivity(intent)
            // finish takes the login screen off the back stack, so Back from SearchActivity does
            // not return here.
            finish()
        }

        findViewById<Button>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each check runs on its own, so two empty fields both show an error at once.
                if (etUsername.text.length == 0)
                    etUsername.setError("Enter Username!")
                if (etPassword.text.length == 0)
                    etPassword.setError("Enter Password!")

                if (etUsername.text.length > 0 && etPassword.text.length > 0) {
                    // The username is lowercased, so "Tech" and "tech" send the same value; the
                    // password is kept as typed.
                    var username = etUsername.text.toString().toLowerCase()
                    var password = etPassword.text.toString()

                    loginUser(username, password)
                }
            }
        })

    }

    private fun loginUser(username: String, password: String) {
        // The host comes from the ewe.mainHost system property, or the fixed default address when
        // that property is unset.
        val url = "http://${System.getProperty("ewe.mainHost", "203.0.113.10")}/office/InstallationTechnicianl/loginTechnicial"


        val stringRequest: StringRequest =
            object : StringRequest(Request.Method.POST, url, Response.Listener { response ->
                var objdata = JSONObject(response)

                // user_id is read as text and parsed; an id of 0 or less leaves the form open with
                // no message.
                var user_id = objdata.getString("user_id")
                if (Integer.parseInt(user_id) > 0) {
                    val sPref = getSharedPreferences("EWE_PRE", Context.MODE_PRIVATE)
                    val ed = sPref.edit()

                    // This int is the value onCreate checks on the next launch.
                    ed.putInt("user_id", objdata.getInt("user_id"))
                    ed.putString("user_name", username)
                    ed.putString("user_pass", password)
                    // commit writes synchronously, so the id is saved before SearchActivity
                    // starts.
                    ed.commit()

                    val intent = Intent(this, SearchActivity::class.java)
                    startActivity(intent)
                    finish()
                }

            }, Response.ErrorListener { e ->
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }) {
                // Volley sends these pairs form-encoded as the POST body.
                override fun getParams(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    params.put("username", username)
                    params.put("password", password)
                    return params
                }
            }

        queue.add(stringRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue halts its dispatch threads when the activity goes away.
        queue.stop()
    }
}
