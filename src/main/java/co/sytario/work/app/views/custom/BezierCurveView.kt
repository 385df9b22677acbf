/*
 * Custom View that paints one curved band in a left-to-right color gradient on each draw. The
 * curve runs from the top-left corner, dips toward the bottom of the visible area and rises back
 * to the top-right corner. The filled shape is the area between that curve and the top edge.
 */
package co.sytario.work.app.views.custom

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import co.sytario.work.app.R

class BezierCurveView: View {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Reused on every draw to avoid allocating; refilled each time from the view's visible area.
     */
    private val visibleRect = Rect()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Fills visibleRect with the part of the view that is not clipped, in its own coordinates,
        // so the curve spans only what is on screen.
        this.getLocalVisibleRect(visibleRect)

        // A horizontal gradient from x = 0 to the full width blends the two theme colors from left
        // to right; MIRROR reflects it past either end.
        val gradient = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            0f,
            ContextCompat.getColor(context, R.color.gradation1Left),
            ContextCompat.getColor(context, R.color.gradation1Right),
            Shader.TileMode.MIRROR
        )
        paint.shader = gradient
        // Filling an open path closes it with a straight line from end back to start, giving the
        // area under the top edge.
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = 1f


        path.apply {
            // Each draw starts a new path, so earlier curves are not drawn again.
            reset()
            moveTo(0f, 0f)
            // The two control points sit near one third and two thirds of the width at the bottom
            // edge, pulling the curve down into a symmetric dip between the top corners.
            cubicTo(
                (visibleRect.right/3f),
                (visibleRect.bottom)*1f,
                ((visibleRect.right ) /3*2f),
                (visibleRect.bottom)*1f,
                (visibleRect.right)*1f,
                0f
            )
        }

        canvas.drawPath(path, paint)
    }
}
