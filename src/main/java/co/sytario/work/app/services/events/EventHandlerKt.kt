package co.sytario.work.app.services.events

/**
 * Event names and bundle keys sent to analytics; changing a value renames it there.
 */
const val EVENT_LOGGING_ERROR = "EventLoggingError"

const val NETWORK_FAILURE = "NetworkFailure"
const val PACTSAFE_FETCH_FAILURE = "PactSafeFetchFailure"

const val WEBVIEW_PAGE_LOADED = "Web_PageLoaded"
const val WEBVIEW_FINISH = "Web_Finish_Called"
const val WEBVIEW_ERROR = "Web_Error"
const val WEBVIEW_IMPRESSION = "Web_View"

const val WEBVIEW_URL = "webviewUrl"
const val WEBVIEW_TYPE = "webviewType"
const val WEBVIEW_ERROR_TEXT = "webviewErrorText"

const val NOTIFICATION_RECEIVED = "Push_Received"
const val NOTIFICATION_TYPE = "notificationType"
const val NOTIFICATION_SHIFT_ID = "shiftId"

const val REQUEST_URL = "requestUrl"
const val RESPONSE_CODE = "responseCode"
