/*
 * Connects a receiver to the signal server, joins the room named by code, and handles the server's
 * events until the session changes, finishes or the event stream ends. If connecting fails, it
 * shows a notice and, when a cloud list exists, calls viewModel.startReceivePc instead. A "paired"
 * event launches viewModel.startReceiveWan, handing over a deferred that "cand" completes and a
 * channel that "relay" events feed. The local flags paired and refused are read by fallbackCloud,
 * which a 25-second timer and the loop's end both call, so the cloud hand-off happens only if
 * neither flag was set.
 */
package com.alvelix.transfer

import androidx.lifecycle.viewModelScope

import com.alvelix.transfer.core.Cand
import com.alvelix.transfer.core.SignalClient

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/** Receive WAN task — connects to the signal server and joins the code's room, with the cloud
 *  path as a fallback if the server can't be reached or no pairing happens. */
class ReceiveWanTask(
  private val my: Int,
  private val viewModel: BeamViewModel,
  private val code: String,
  private val cloud: JSONArray?,
  private val cloudComplete: Boolean,
) {
  suspend fun run(scope: CoroutineScope) {
    // runCatching catches a failure thrown by the constructor or by connect, so an unreachable
    // server becomes a notice rather than an exception.
    val connected = runCatching { SignalClient().apply { connect() } }
    val failure = connected.exceptionOrNull()
    if (failure != null) {
      if (my == viewModel.session) viewModel._ui.update {
        it.copy(
          notice = "连不上服务器：${failure.message}",
        )
      }
      if (cloud != null && my == viewModel.session)
        viewModel.startReceivePc(code, cloud, "app", cloudComplete)
      return
    }
    val sig = connected.getOrThrow()
    // A newer session may have started while connecting; the socket is closed so it isn't left
    // open unused.
    if (my != viewModel.session || viewModel.finished) {
      sig.close()
      return
    }
    viewModel.signal = sig
    viewModel.ensureNatProbe()
    sig.join(code)                 // join the room before listening for events
    val cands = CompletableDeferred<List<Cand>>()
    // Unlimited capacity means trySend succeeds while the channel is open, so relays arriving
    // before startReceiveWan reads them are kept.
    val relays = Channel<JSONObject>(Channel.UNLIMITED)
    var paired = false
    var refused = false

    // Switches to the cloud path unless pairing happened, was refused, or the session moved on
    fun fallbackCloud() {
      if (cloud != null && !paired && !refused && !viewModel.finished && my == viewModel.session) {
        runCatching { sig.close() }
        viewModel.startReceivePc(code, cloud, "app", cloudComplete)
      }
    }
    // Waits 25 seconds first, so pairing can still happen before the cloud path takes over.
    if (cloud != null) viewModel.viewModelScope.launch {
      delay(25_000)
      fallbackCloud()
    }
    for (m in sig.events) {
      if (my != viewModel.session || viewModel.finished) break
      when (m.optString("t")) {
        "join_wait" -> {
          viewModel._ui.update {
            it.copy(notice = "已提交申请，等待对方同意…")
          }
          BeamService.update(viewModel.ctx, "等待对方同意", "配对码 $code · 对方同意后自动开始")
        }
        "rejected" -> {
          refused = true; viewModel.finish(my, false, "对方拒绝了连接", "")
          relays.close()
        }
        "expired" -> {
          viewModel.finish(my, false, "配对已过期", "")
          relays.close()
        }
        "cand" -> {
          // A CompletableDeferred completes only once, so later "cand" events don't replace the
          // list already delivered.
          cands.complete(SignalClient.peers(m))
          viewModel._ui.update { it.copy(peerNatKind = SignalClient.natOf(m)) }
        }
        "paired" -> {
          paired = true
          viewModel._ui.update { it.copy(status = "等待数据…", notice = null) }
          BeamService.update(viewModel.ctx, "正在接收", "正在建立连接…")
          viewModel.viewModelScope.launch {
            viewModel.startReceiveWan(my, sig, code, cands, relays, cloud, cloudComplete)
          }
        }
        "relay" -> relays.trySend(m)
        "peer_left" -> {
          // Before pairing the peer leaving ends the session; after pairing it only shows a
          // notice.
          if (!paired) viewModel.finish(my, false, "对方已离开", "")
          else if (my == viewModel.session) viewModel._ui.update {
            it.copy(
              notice = "对方已离开",
            )
          }
          relays.close()
        }
        "err" -> {
          viewModel.finish(my, false, m.optString("err").ifEmpty { "连接失败" }, "")
          relays.close()
        }
        "result" -> relays.close()
        "connection_lost" -> {
          // After pairing a lost server connection finishes nothing here and leaves relays open.
          if (!paired) {
            viewModel.finish(my, false, "与服务器连接中断", "")
            relays.close()
          }
        }
      }
    }
    // Reached when the loop breaks or the event stream closes.
    fallbackCloud()
  }
}
