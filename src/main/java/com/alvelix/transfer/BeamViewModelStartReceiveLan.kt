/*
 * Starts a LAN receive and routes its callbacks into the model: the route, each file's name and
 * position, and byte progress.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.LanReceiver
import kotlinx.coroutines.flow.update

internal fun receiveLan(
    model: BeamViewModel,
    lanReceiver: LanReceiver,
    ip: String,
    port: Int,
    code: String,
): String {
    return lanReceiver.receive(
        ip = ip,
        port = port,
        code = code,
        onPath = { p -> model._ui.update { it.copy(route = p) } },
        onFile = { name, i, total ->
            model.received.add(name)
            model._ui.update {
                // Only the latest file shows in state, while received keeps every name.
                it.copy(fileName = name, fileTotal = total, fileIndex = i)
            }
        },
        onProgress = { cur, total ->
            model.publish(cur, total)
        },
    )
}
