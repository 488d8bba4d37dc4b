/*
 * Returns the local file list by delegating to the model's scanBeamFiles.
 */
package com.alvelix.transfer

internal class BeamViewModelOpenBeamPickerList(
    private val model: BeamViewModel,
) {
    suspend operator fun invoke(): List<LocalFile> = model.scanBeamFiles()
}
