/*
 * Picasso transformation that paints the source bitmap through a clamped BitmapShader onto a
 * same-size bitmap with rounded corners, then recycles the source and returns the new bitmap.
 */
package com.brivalin

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class RoundCornersTransform(private var radiusInPx: Float = 32f) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // The radius is recomputed from each bitmap's width, so a square image comes out as a
        // circle.
        radiusInPx = (source.width / 2).toFloat()
        val output = Bitmap.createBitmap(source.width, source.height, source.config)

        val canvas = Canvas(output)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(
            RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()),
            radiusInPx,
            radiusInPx,
            paint
        )

        source.recycle()
        return output
    }

    /**
     * Picasso uses this string to tell cached transformed images apart.
     */
    override fun key(): String {
        return "round_corners"
    }
}
