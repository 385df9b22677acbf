/*
 * Top-level string constants used by the web view code: four short key names first, then type
 * names whose values match their own constant names, ending with WEB_UNKNOWN.
 */
package co.sytario.work.app.views.webview

const val WEB_VIEW_TYPE = "webViewType"
const val WEB_URL = "webUrl"
const val ID = "id"
const val EMAIL_ADDRESS = "emailAddress"
const val WEB_PROFILE = "WEB_PROFILE"
const val WEB_CONTACT_US = "WEB_CONTACT_US"
const val WEB_ONBOARDING = "WEB_ONBOARDING"
const val WEB_BRAND_TRAINING = "WEB_BRAND_TRAINING"
const val WEB_SUBMIT_HOURS = "WEB_SUBMIT_HOURS"
const val WEB_FORGOT_PASSWORD = "WEB_FORGOT_PASSWORD"
const val WEB_UPLOAD_DOCUMENT = "WEB_UPLOAD_DOCUMENT"
const val WEB_NO_SHOW = "WEB_NO_SHOW"
const val WEB_UNKNOWN = "WEB_UNKNOWN"
