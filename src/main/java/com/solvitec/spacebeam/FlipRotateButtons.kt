/*
 * Builds a row of three buttons and appends it to the given panel, each button changing one
 * orientation setting on the given source channel. The two flip buttons negate a sign multiplier,
 * and the rotate button toggles a boolean.
 */
package com.solvitec.spacebeam

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

fun addFlipRotateButtons(panel: LinearLayout, context: Context, channel: KaleidoscopeRenderer.SourceChannel) {
    val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        // Height is fixed at 110 px, and each 110 px wide button fills that height, so the buttons
        // come out square.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, 110
        ).apply { bottomMargin = 6; topMargin = 6; gravity = Gravity.CENTER_HORIZONTAL }
    }

    // offset shifts the glyph up by that many px to centre it optically
    fun mkBtn(s: String, offset: Int, onClick: () -> Unit) =
        FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#444444"))
                cornerRadius = 10f
                setStroke(1, Color.GRAY)
            }
            isClickable = true
            layoutParams = LinearLayout.LayoutParams(
                110, ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { setMargins(12, 0, 12, 0) }
            setOnClickListener { onClick() }
            // The glyph fills no full button, so its placement depends only on gravity and the
            // negative top margin below.
            addView(TextView(context).apply {
                text = s
                textSize = 26f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER_HORIZONTAL
                // Without the extra font padding, the offset alone sets how far the glyph sits
                // from centre.
                includeFontPadding = false
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER; topMargin = -offset }
            })
        }

    // Each tap negates the value, so two taps restore it.
    row.addView(mkBtn("↔", 14) { channel.userFlipX *= -1f })
    row.addView(mkBtn("↕", 4) { channel.userFlipY *= -1f })
    // Per-source 180° rotate toggle.
    row.addView(mkBtn("↻", 4) { channel.userRot180 = !channel.userRot180 })

    panel.addView(row)
}
