/*
 * Drives LoginActivity against EweServer. A stored user_id skips the form, and empty fields are
 * flagged. A wrong pair leaves the screen in place. A right pair saves user_id and user_pass and
 * opens SearchActivity. A stopped server shows up as a toast.
 */
package com.zalsatix.ewecheck

import android.content.ComponentName
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {
    @Test
    fun storedUserSkipsLogin() {
        // A non-zero user_id is enough: setup alone starts SearchActivity and finishes the login
        // screen.
        prefs.edit().putInt("user_id", 7).commit()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(ComponentName(activity, SearchActivity::class.java), shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logsInWithGoodPairOnly() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val etUsername = activity.findViewById<EditText>(R.id.etUsername)
        val etPassword = activity.findViewById<EditText>(R.id.etPassword)
        val btnLogin = activity.findViewById<Button>(R.id.btnLogin)
        // With both fields empty, each field gets its own error, checked right after the click.
        btnLogin.performClick()
        assertEquals("Enter Username!", etUsername.error)
        assertEquals("Enter Password!", etPassword.error)

        etUsername.setText("Ahmed")
        etPassword.setText("wrong")
        btnLogin.performClick()
        // For a wrong pair EweServer answers user_id 0, so settle lets that answer arrive and
        // nothing may be started or stored.
        settle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(0, prefs.getInt("user_id", 0))

        etPassword.setText("ewe2026")
        btnLogin.performClick()
        waitFor { activity.isFinishing }
        assertEquals(ComponentName(activity, SearchActivity::class.java), shadowOf(activity).nextStartedActivity.component)
        // The stored 7 and password come from the server's reply for the matching technician.
        assertEquals(7, prefs.getInt("user_id", 0))
        assertEquals("ewe2026", prefs.getString("user_pass", null))
    }

    @Test
    fun unreachableServerShowsToast() {
        // With the server stopped before the click, the request cannot connect and the toast text
        // carries the NoConnectionError name.
        server.stop()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText("ahmed")
        activity.findViewById<EditText>(R.id.etPassword).setText("ewe2026")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NoConnectionError"))
    }
}
