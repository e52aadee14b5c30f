/*
 * Shows toasts in two forms. One is a plain system toast. The other is a custom toast inflated
 * from toast_layout_custom, with the info icon, a rounded background and white text. Both
 * infoToast overloads build that view the same way, and the second also applies an optional
 * typeface. Callers pass one of the GRAVITY_ constants as position, and the bottom value is the
 * only one that changes the vertical offset.
 */
package com.zalsatix.ewecheck.ewehelper

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.zalsatix.ewecheck.R

class KCustomToast {

    companion object {
        /**
         * These copy the platform Gravity values, so a position taken from here goes straight into
         * Toast.setGravity.
         */
        val GRAVITY_TOP: Int = Gravity.TOP
        val GRAVITY_CENTER: Int = Gravity.CENTER
        val GRAVITY_BOTTOM: Int = Gravity.BOTTOM

        /**
         * Uses the platform toast layout with LENGTH_LONG, unlike the custom toasts, which are
         * LENGTH_SHORT.
         */
        fun toastMsg(context: Context, msg: String) {
            val toast = Toast.makeText(
                context,
                msg,
                Toast.LENGTH_LONG
            )
            toast.show()
        }


        //Info
        fun infoToast(context: Activity, message: String, position: Int) {
            val layoutInflater = LayoutInflater.from(context)
            // The activity's custom_toast_layout view is passed as the inflation root, and it is
            // null when that activity's hierarchy has no such view.
            val view: View = layoutInflater.inflate(
                R.layout.toast_layout_custom,
                context.findViewById<ViewGroup>(R.id.custom_toast_layout)
            )
            val imageView = view.findViewById<AppCompatImageView>(R.id.custom_toast_image)
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_info
                )
            )

            // getDrawable may return null. In that case the safe call skips tinting and
            // view.background is set to null.
            val background: Drawable? =
                ContextCompat.getDrawable(context, R.drawable.toast_round_background)
            // MULTIPLY with white keeps every pixel's colour, so the background shows as drawn.
            background?.setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY
                )
            )

            view.background = background
            val text = view.findViewById<AppCompatTextView>(R.id.custom_toast_message)
            text.setTextColor(Color.WHITE)
            text.setText(message)

            val toast = Toast(context.applicationContext)
            // The duration is fixed at LENGTH_SHORT, so only the position varies per call.
            toast.setDuration(Toast.LENGTH_SHORT)

            // Only the bottom gravity gets a 20 px offset from the edge. Top, center or any other
            // value is applied with no offset.
            if (position == GRAVITY_BOTTOM) {
                toast.setGravity(position, 0, 20)
            } else {
                toast.setGravity(position, 0, 0)
            }
            toast.setView(view)
            toast.show()

        }


        /**
         * Follows the same steps as the three-argument infoToast and adds the optional typeface.
         */
        fun infoToast(context: Activity, message: String, position: Int, font: Typeface?) {
            val layoutInflater = LayoutInflater.from(context)
            val view: View = layoutInflater.inflate(
                R.layout.toast_layout_custom,
                context.findViewById<ViewGroup>(R.id.custom_toast_layout)
            )
            val imageView = view.findViewById<AppCompatImageView>(R.id.custom_toast_image)
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_info
                )
            )

            val background: Drawable? =
                ContextCompat.getDrawable(context, R.drawable.toast_round_background)
            background?.setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY
                )
            )

            view.background = background

            val text = view.findViewById<AppCompatTextView>(R.id.custom_toast_message)
            text.setTextColor(Color.WHITE)
            text.setText(message)


            // A null font leaves the typeface defined by the layout.
            if (font != null) {
                text.typeface = font
            }

            val toast = Toast(context.applicationContext)
            toast.setDuration(Toast.LENGTH_SHORT)

            if (position == GRAVITY_BOTTOM) {
                toast.setGravity(position, 0, 20)
            } else {
                toast.setGravity(position, 0, 0)
            }
            toast.setView(view)
            toast.show()

        }
    }
}
