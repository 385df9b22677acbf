/*
 * Update config stages: in progress, fetch complete, success or failure.
 */
package co.sytario.work.app.views.startup.models

sealed class UpdateConfigState {
    class InProgress: UpdateConfigState()
    class FetchComplete: UpdateConfigState()
    class Success: UpdateConfigState()
    class Failure: UpdateConfigState()
}
