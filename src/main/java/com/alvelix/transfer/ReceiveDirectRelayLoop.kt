/*
 * Drains relay messages from the channel, downloading each keyed file into dir under a unique name
 * while publishing progress, until the channel closes or the session changes. The shared refs
 * collect whether every message succeeded and how many files arrived.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class ReceiveDirectRelayLoop(
    private val relays: Channel<JSONObject>,
    private val my: Int,
    private val viewModel: BeamViewModel,
    private val anyOk: Ref.BooleanRef,
    private val dir: File,
    private val count: Ref.IntRef,
) {
    suspend operator fun invoke() {
        for (m in relays) {
            // Checked before each message, so a newer session stops the loop even while messages
            // remain queued.
            if (my != viewModel.session) return
            val key = m.optString("key"); val name = m.optString("name")
            if (key.isEmpty()) continue
            // A thrown lookup or null result clears anyOk and skips this message rather than
            // ending the loop.
            val url = runCatching { Api.relayUrl(key, name) }.getOrNull() ?: run { anyOk.element = false; null } ?: continue
            // Falls back to "beam-file" when the message carries no name.
            val safe = viewModel.uniqueReceiveName(dir, safeName(name.ifEmpty { "beam-file" }))
            viewModel._ui.update { it.copy(progress = Progress(0L, 0L, 0L), fileName = safe, route = "云端中转") }
            viewModel.resetSpeed()
            runCatching {
                Api.download(url, File(dir, safe), { r, t -> viewModel.publish(r, t) },
                    { my != viewModel.session })
                // Reached only when download returns without throwing; a failure clears anyOk but
                // the loop continues.
                viewModel.received += safe; count.element++
            }.onFailure { anyOk.element = false }
        }
    }
}
