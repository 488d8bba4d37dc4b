/*
 * Returns the installed-app list by delegating to the model's loadApps.
 */
package com.alvelix.transfer

internal class BeamViewModelOpenAppPickerList(
    private val model: BeamViewModel,
) {
    suspend operator fun invoke(): List<InstalledApp> = model.loadApps()
}
