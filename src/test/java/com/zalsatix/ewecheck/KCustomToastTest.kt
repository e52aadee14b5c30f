/*
 * Checks the two KCustomToast entry points under Robolectric. toastMsg gives a plain long toast.
 * infoToast gives a toast with a custom view whose message, colour, typeface, icon, gravity and
 * offset are read back through ShadowToast.
 */
package com.zalsatix.ewecheck

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zalsatix.ewecheck.ewehelper.KCustomToast
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KCustomToastTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own fully
     * set-up Activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun toastMsgShowsLongPlainToast() {
        KCustomToast.toastMsg(activity, "Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun infoToastWithFontAtBottom() {
        KCustomToast.infoToast(activity, "Hello", KCustomToast.GRAVITY_BOTTOM, Typeface.MONOSPACE)
        val toast = ShadowToast.getLatestToast()
        // infoToast sets a custom view on the toast, so view is expected to be non-null here.
        val message = toast.view!!.findViewById<TextView>(R.id.custom_toast_message)
        assertEquals("Hello", message.text.toString())
        assertEquals(Color.WHITE, message.currentTextColor)
        assertEquals(Typeface.MONOSPACE, message.typeface)
        assertEquals(R.drawable.ic_info, shadowOf(toast.view!!.findViewById<ImageView>(R.id.custom_toast_image).drawable).createdFromResId)
        assertEquals(Gravity.BOTTOM, toast.gravity)
        // GRAVITY_BOTTOM puts the toast at Gravity.BOTTOM with a y offset of 20.
        assertEquals(20, toast.yOffset)
    }
}
