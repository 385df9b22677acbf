/*
 * Wraps a nullable option list, so null and empty are separate cases.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

data class FlexStartOptionsViewModel(
    val options: List<FlexStartOptionViewModel>?
)
