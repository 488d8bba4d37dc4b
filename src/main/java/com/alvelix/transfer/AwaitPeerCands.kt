package com.alvelix.transfer

import com.alvelix.transfer.core.Cand
import kotlinx.coroutines.CompletableDeferred

/**
 * 等待对端候选地址。
 */
internal suspend fun awaitPeerCands(cands: CompletableDeferred<List<Cand>>): List<Cand> = cands.await()
