/*
 * General helpers for activities, views and Rx streams. They cover hiding the soft keyboard,
 * merging any number of Observables, text-change callbacks, dp conversion and opening URLs in a
 * Custom Tab. Others format phone numbers, cap event keys and values to fixed lengths, and show or
 * dismiss Snackbars only when needed.
 */
package co.sytario.work.app.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.browser.customtabs.CustomTabsIntent

import com.google.android.material.snackbar.Snackbar

import io.reactivex.Observable

import kotlin.math.min

/**
 * Reading this on a when expression makes it an expression, so a missing branch for a sealed type
 * fails compilation.
 */
val Any?.exhaustive
    get() = Unit

/**
 * When nothing has focus, the helper falls back to a new unattached View, whose window token is
 * null.
 */
fun Activity.hideKeyboard() {
    (getSystemService(Activity.INPUT_METHOD_SERVICE)
            as InputMethodManager).hideSoftInputFromWindow((currentFocus
            ?: View(this)).windowToken, 0)
}

fun <T : Any> merge(vararg sources: Observable<T>): Observable<T> {
    // Starting from never() means an empty argument list gives a stream that never emits. The
    // merged result also never completes, even after every source completes.
    var merged: Observable<T> = Observable.never()
    for (source in sources) {
        merged = Observable.merge(merged, source)
    }

    return merged
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

fun Context.dpToPixels(dp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}

fun Context.launchCustomTab(url: String) {
    val customTabsIntent = CustomTabsIntent.Builder().build()
    // NEW_TASK lets this launch from a non-activity Context such as the application.
    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    customTabsIntent.launchUrl(this, Uri.parse(url))
}

fun String.formatAsPhoneNumber(): String {
    val digits = this.toCharArray()
    return when (digits.size) {
        // Counts characters, not digits: "5551234" becomes 555-1234, and a 10-character string
        // becomes (555) 123-4567. Any other length is returned unchanged.
        7 -> substring(0, 3) + '-' + substring(3)
        10 -> "(" + substring(0, 3) + ") " + substring(3, 6) + '-' + substring(6)
        else -> this
    }
}

fun String.toEventKey(): String {
    return try {
        // Keeps at most 39 characters, so a 50-character string is cut to 39 and shorter strings
        // pass through whole.
        substring(0, min(this.length, 39))
    } catch (e: Exception) {
        Log.d("toEventKey", "unable to set eventKey")
        this
    }
}

fun String.toEventValue(): String {
    return try {
        // Caps the value at 99 characters, so a 120-character value keeps its first 99.
        substring(0, min(this.length, 99))
    } catch (e: Exception) {
        Log.d("toEventValue", "unable to set eventValue")
        this
    }
}

fun Snackbar.showIfNot() {
    // Skips show when the Snackbar is already visible or queued, so repeated calls don't stack.
    if (!this.isShownOrQueued) {
        this.show()
    }
}

fun Snackbar.dismissIfShown() {
    // Dismisses only a Snackbar that is currently on screen.
    if (this.isShown) {
        this.dismiss()
    }
}
