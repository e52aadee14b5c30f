/*
 * Checks SearchActivity's device lookup and logout against EweServer. search builds a fresh
 * activity, types a name and taps Search, and the test then waits for the outcome. A match stores
 * the device's fields in the prefs and opens ResultsActivity. A miss shows the custom info toast
 * and stores nothing. Logout asks first and clears every pref only on the positive button.
 */
package com.zalsatix.ewecheck

import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SearchActivityTest : AppTest() {
    private fun search(deviceName: String): SearchActivity {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etDeviceName).setText(deviceName)
        activity.findViewById<Button>(R.id.btnSearch).performClick()
        return activity
    }

    @Test
    fun findsDeviceAndOpensResults() {
        // EweServer compares names ignoring case but without trimming, so this passes only if the
        // spaces are gone before the request is sent.
        val activity = search("  Truck-01 ")
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity can still
        // read it below.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ComponentName(activity, ResultsActivity::class.java), shadowOf(activity).nextStartedActivity.component)
        assertEquals(12, prefs.getInt("DeviceID", 0))
        // The stored name is the server's spelling, not what was typed.
        assertEquals("truck-01", prefs.getString("DeviceName", null))
        assertEquals("356938035643809", prefs.getString("DeviceIMEI", null))
        assertEquals("Khalid", prefs.getString("DriverName", null))
        assertEquals("ABC-1234", prefs.getString("PlateNumber", null))
    }

    @Test
    fun unknownDeviceShowsInfoToast() {
        val activity = search("bus-99")
        waitFor { ShadowToast.getLatestToast() != null }
        val toast = ShadowToast.getLatestToast()
        assertEquals("Device Name Not Correct", toast.view!!.findViewById<TextView>(R.id.custom_toast_message).text.toString())
        assertEquals(100, toast.gravity)
        assertNull(shadowOf(activity).nextStartedActivity)
        // A failed search writes no DeviceID at all, rather than a zero.
        assertFalse(prefs.contains("DeviceID"))
    }

    @Test
    fun logoutAsksThenClearsPrefs() {
        // Seeds a logged-in user and a device, so the test can see whether Cancel keeps them and
        // OK removes them.
        prefs.edit().putInt("user_id", 7).putInt("DeviceID", 12).commit()
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val btnLogout = activity.findViewById<Button>(R.id.btnLogout)

        btnLogout.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Warning", shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.msg_logout), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Lets the dismissal posted by the button run before the dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(7, prefs.getInt("user_id", 0))
        assertNull(shadowOf(activity).nextStartedActivity)

        btnLogout.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button empties every pref, both user_id and the device keys, then returns
        // to LoginActivity and finishes.
        assertTrue(prefs.all.isEmpty())
        assertEquals(ComponentName(activity, LoginActivity::class.java), shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }
}
