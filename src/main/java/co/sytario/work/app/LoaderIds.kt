/*
 * Integer loader IDs, one distinct value per screen or list. The value 7 is skipped, and the main
 * loaders continue the same numbering from 9.
 */
package co.sytario.work.app

// Misc. Loader
const val LOADER_ID_PLACE_HOLDER_FRAGMENT = 0
const val LOADER_ID_LOADING_FRAGMENT = 1
const val LOADER_ID_STARTUP_FRAGMENT = 2
const val LOADER_ID_LOGIN_FRAGMENT = 3
const val LOADER_ID_REMOTE_CONFIG_OVERRIDE_FRAGMENT = 4
const val LOADER_ID_AVAILABLE_SHIFT_LIST = 5
const val LOADER_ID_SHIFT_DETAIL_FRAGMENT = 6
// 7 - unused id
const val LOADER_ID_DASHBOARD = 8
// main loaders
const val LOADER_ID_MAIN_ACTIVITY = 9
const val LOADER_ID_PROFILE = 10
const val LOADER_ID_SHIFT_HISTORY = 11
const val LOADER_ID_ACCOUNT = 12
const val LOADER_ID_ONBOARDING_ACTIVITY = 13
const val LOADER_ID_STRIKE_ACTIVITY = 14
const val LOADER_ID_STRIKE_FRAGMENT = 15
const val LOADER_ID_SHIFT_HISTORY_DETAIL = 16
