package com.alvelix.transfer

import com.alvelix.transfer.core.SignalClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONArray

private class StartReceiveWanFallback(
    private val cloud: JSONArray,
    private val paired: Ref.BooleanRef,
    private val refused: Ref.BooleanRef,
    private val model: BeamViewModel,
    private val my: Int,
    private val scope: CoroutineScope,
    private val code: String,
    private val cloudComplete: Boolean,
    private val sig: SignalClient
) {
    suspend fun run() {
        // Waits 25 seconds, then passes the same paired and refused holders to fallbackCloud, so
        // it sees any values set during the wait.
        delay(25_000)
        fallbackCloud(cloud, paired, refused, model, my, scope, code, cloudComplete, sig)
    }
}
