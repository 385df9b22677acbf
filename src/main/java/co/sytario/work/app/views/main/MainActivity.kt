package co.sytario.work.app.views.main

const val KEY_NOTIFICATION_TYPE = "KEY_NOTIFICATION_TYPE"
const val KEY_TAB_ID = "KEY_TAB_ID"
const val KEY_SHIFT_ID = "KEY_SHIFT_ID"
const val UNKNOWN_TAB = -1

/**
 * Tab indexes, also carried by TabNavigationState.None. UNKNOWN_TAB (-1) lies outside them.
 */
const val DASHBOARD_TAB = 0
const val CLAIM_SHIFTS_TAB = 1
const val ACCOUNT_TAB = 2

const val MAIN_CHILD_FRAGMENT_TAG = "main_child_fragment_tag"
