package com.alvelix.transfer

import java.io.File
import kotlinx.coroutines.flow.update

/** 下载 APK，把进度写进 UiState.updateProgress。 */
internal suspend fun BeamViewModel.downloadUpdate(info: UpdateInfo): File =
    downloadApk(info) { done, total -> _ui.update { it.copy(updateProgress = UpdateProgress(done, total)) } }
