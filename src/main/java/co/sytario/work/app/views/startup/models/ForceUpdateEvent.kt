/*
 * Events from the force-update screen. Accept and dismiss carry the dialog state, so logging can
 * tell soft prompts from hard ones.
 */
package co.sytario.work.app.views.startup.models

import com.coreyhorn.mvpiframework.MVIEvent

sealed class ForceUpdateEvent : MVIEvent() {
    data class AcceptUpgrade(val dialogState: DialogState) : ForceUpdateEvent()
    class DismissUpgrade(val dialogState: DialogState) : ForceUpdateEvent()
    class CloseApplication : ForceUpdateEvent()
    class ReevaluateConditionsMet : ForceUpdateEvent()
}
