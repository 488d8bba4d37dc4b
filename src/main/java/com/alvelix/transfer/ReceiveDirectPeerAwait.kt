/*
 * Suspends until the peer's candidate list is completed elsewhere, then returns it.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Cand
import kotlinx.coroutines.CompletableDeferred

internal class ReceiveDirectPeerAwait(private val cands: CompletableDeferred<List<Cand>>) {
    suspend operator fun invoke(): List<Cand> = cands.await()
}
