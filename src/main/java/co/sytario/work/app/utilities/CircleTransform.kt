/*
 * Crops a bitmap to its centered square and redraws it as a circle on a white disc inside a
 * stroked ring in borderColor, as a Picasso transformation.
 */
package co.sytario.work.app.utilities

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

class CircleTransform(
        private val borderColor: Int = Color.WHITE,
        private val borderRadiusInPixels: Float) : Transformation {

    private var xOffset: Int = 0
    private var yOffset: Int = 0

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)

        // For a 300x200 source, size is 200, xOffset is 50 and yOffset is 0, which cuts out the
        // middle square.
        this.xOffset = (source.width - size) / 2
        this.yOffset = (source.height - size) / 2

        var squaredBitmap = Bitmap.createBitmap(source, xOffset, yOffset, size, size)
        if (squaredBitmap != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, squaredBitmap.config)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        val radius = size / 2f
        val background = Paint()
        background.color = Color.WHITE
        background.isAntiAlias = true

        val circle = Paint()
        circle.color = borderColor
        circle.isAntiAlias = true

        circle.style = Paint.Style.STROKE
        circle.strokeWidth = borderRadiusInPixels

        canvas.drawCircle(radius, radius, radius, background)
        // The stroke is centered on its radius, so with radius 100 and width 4 the ring covers 96
        // to 100 and meets the image circle drawn next at 96.
        canvas.drawCircle(radius, radius, radius - borderRadiusInPixels / 2, circle)
        canvas.drawCircle(radius, radius, radius - borderRadiusInPixels, paint)

        squaredBitmap.recycle()

        return bitmap
    }

    /**
     * The key includes the color and the width, so results with different borders are cached
     * apart.
     */
    override fun key(): String {
        return "CircleTransform(c=$borderColor,b=$borderRadiusInPixels)"
    }
}
