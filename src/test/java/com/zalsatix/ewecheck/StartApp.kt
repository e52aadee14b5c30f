/*
 * Renders the launcher screen with NATIVE graphics, so drawing gives real pixels, into a bitmap
 * the size of the laid-out decor view, and saves it as a PNG.
 */
package com.zalsatix.ewecheck

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.FileOutputStream
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

// The start (README): the stand-in server, then the launcher activity; its screen goes to target/screen.png
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val view = Robolectric.buildActivity(LoginActivity::class.java).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 is ignored; the target folder must already exist.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
