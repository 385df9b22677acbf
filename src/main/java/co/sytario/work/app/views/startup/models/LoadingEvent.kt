/*
 * Events from the startup loading view; GooglePlayServicesFixed is the only one.
 */
package co.sytario.work.app.views.startup.models

import com.coreyhorn.mvpiframework.MVIEvent

sealed class LoadingEvent : MVIEvent() {
    class GooglePlayServicesFixed : LoadingEvent()
}
