/*
 * Base for the Robolectric tests that talk to the app over HTTP. Before each test a fresh
 * EweServer starts and its host:port goes into the ewe.mainHost and ewe.deviceHost system
 * properties, and after each test the server stops. Subclasses read the app's shared preferences
 * through prefs. They move the main looper with waitFor, which polls a condition, or settle, which
 * only waits.
 */
package com.zalsatix.ewecheck

import android.content.Context
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import server.EweServer

// Starts the stand-in server for each test and points the app's host settings at it
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: EweServer
    /**
     * A getter, so each read fetches the EWE_PRE preferences from the application of the test that
     * is running.
     */
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("EWE_PRE", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        server = EweServer()
        System.setProperty("ewe.mainHost", server.address)
        System.setProperty("ewe.deviceHost", server.address)
    }

    @After
    fun stopServer() = server.stop()

    // Runs the main looper until the app has taken the server's answers
    // (TimeUnit, not Thread.sleep, which Robolectric turns into moving the app's clock)
    fun waitFor(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // 500 rounds with a 20 ms sleep each give a condition at least ten seconds of real time
        // before the AssertionError.
        repeat(500) {
            looper.idle()
            if (done()) return
            // a view change holds what is posted after it until its frame: let that frame come, as on a device
            if (looper.isIdle && !Looper.getMainLooper().queue.isIdle) looper.idleFor(ShadowChoreographer.getFrameDelay())
            TimeUnit.MILLISECONDS.sleep(20)
        }
        throw AssertionError("timed out")
    }

    // Gives the app time to take an answer that should change nothing
    fun settle() = repeat(25) {
        shadowOf(Looper.getMainLooper()).idle()
        TimeUnit.MILLISECONDS.sleep(20)
    }
}
