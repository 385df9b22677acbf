package co.sytario.work.app.services.coordinators

import android.content.Intent

/**
 * The arguments of an onActivityResult call, passed on as one value.
 */
data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)
