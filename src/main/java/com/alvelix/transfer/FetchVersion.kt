package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import org.json.JSONObject

/** 检查更新用的版本信息。 */
internal suspend fun BeamViewModel.fetchVersion(): JSONObject = Api.version()
