/*
 * LinearLayoutManager whose canScrollVertically always returns false, so the list never scrolls
 * vertically by itself.
 */
package co.sytario.work.app.views.dashboard

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class NonScrollingLinearLayoutManager(context: Context?): LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean {
        return false
    }
}
