package co.sytario.work.app.views.onboarding

/**
 * Where the onboarding host goes next. None is the idle value, set again once a navigation is done.
 */
sealed class NavState {
    class None : NavState()
    class Next : NavState()
    class Apply : NavState()
    class Exit : NavState()
    class FAQ : NavState()
}
