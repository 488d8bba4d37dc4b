package com.alvelix.transfer

import android.net.Uri

import com.alvelix.transfer.core.OutFile

import kotlinx.coroutines.CoroutineScope

/** Send-folder task — reads the picked folder tree into files to send; an empty list if reading fails. */
class SendFolderFilesTask(
  private val model: BeamViewModel,
  private val tree: Uri,
) {
  /**
   * A failed or null read and an empty folder both give an empty list.
   */
  suspend operator fun invoke(scope: CoroutineScope): List<OutFile> =
    runCatching { model.readTree(tree) }.getOrNull() ?: emptyList()
}
