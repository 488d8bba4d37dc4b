package com.alvelix.transfer.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DiscoveryListener(private val onChange: (List<NearbyPeer>) -> Unit) {
    private val peers = LinkedHashMap<String, NearbyPeer>()
    @Volatile private var running = false
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // Repeat calls while running are ignored.
        if (running) return
        running = true
        job = scope.launch(Dispatchers.IO) {
        }
    }

    fun stop() {
        running = false
        job?.cancel()
        job = null
        // Known peers are cleared under their own lock; onChange is not invoked.
        synchronized(peers) { peers.clear() }
    }
}
