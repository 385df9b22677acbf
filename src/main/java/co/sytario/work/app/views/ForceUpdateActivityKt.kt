@file:JvmName("ForceUpdateActivityKt")

package co.sytario.work.app.views

/**
 * These keys name both the intent extras and the fragment arguments, so both sides must use them.
 */
const val UPDATE_MESSAGE = "updateMessage"

const val UPDATE_REQUIRED = "updateRequired"
