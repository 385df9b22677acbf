/*
 * Three states with no data; as plain classes they compare by identity, so match them with is.
 */
package co.sytario.work.app.views.main.models

sealed class BrandTrainingCheckState {
    class Hidden : BrandTrainingCheckState()
    class Unchecked : BrandTrainingCheckState()
    class Checked : BrandTrainingCheckState()
}
