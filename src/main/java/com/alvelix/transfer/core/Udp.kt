/*
 * Moves files between two peers over a direct UDP path. A caller binds a socket with bind, gathers
 * its own addresses with localCandidates and stun, then opens the path with punch; these three
 * call receive on the socket themselves. After that, sendFiles on one side and receiveFiles on the
 * other exchange packets with a 16-byte header through a Chan, whose background thread does all
 * the reading until it is closed. Each file goes through META/META_ACK, then windowed DATA with a
 * cumulative ACK plus a bitmap and timed retransmits, then FIN. The FIN carries a SHA-256 that the
 * receiver checks before it renames its .part file to the target name.
 */
package com.alvelix.transfer.core

import android.content.ContentResolver
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Collections
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// 跨网直连通道（UDP）：本端候选地址收集、STUN 查询公网映射、打洞以及文件数据收发。
object Udp {
  const val PS = 1200        // 单包载荷上限
  /**
   * Counts the packets still tracked in sentAt, not bytes. Packets reported in an ACK bitmap leave
   * that count early, so new packets can be sent before the cumulative ACK moves.
   */
  const val WINDOW = 96      // 在途包窗口
  private const val MAGIC_B: Byte = 0x42  // 'B'
  private const val MAGIC_M: Byte = 0x4D  // 'M'
  /**
   * Type codes go into header byte 2 and are matched by Chan and by the when in receiveFiles.
   */
  private const val T_META = 1
  private const val T_META_ACK = 2
  private const val T_DATA = 3
  private const val T_ACK = 4
  private const val T_FIN = 5
  private const val T_FIN_ACK = 6
  private const val T_ABORT = 7

  // 绑定一个高缓冲的 UDP socket。
  fun bind(): DatagramSocket {
    // Port 0 lets the system pick a free port. The 400 ms timeout makes stun and punch get control
    // back between probes.
    val s = DatagramSocket(0)
    s.soTimeout = 400
    // The platform may refuse or clamp these sizes; a failure is ignored and the defaults stay.
    try { s.sendBufferSize = 1048576 } catch (_: Throwable) {}
    try { s.receiveBufferSize = 1048576 } catch (_: Throwable) {}
    return s
  }

  // 收集本机候选地址：局域网 ipv4、非链路本地 ipv6（%zone 裁掉）。
  fun localCandidates(port: Int): List<Cand> {
    val out = ArrayList<Cand>()
    for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
      // Interfaces that are down or loopback are skipped, and only two kinds of address are kept.
      // Public IPv4 addresses are not collected here; stun reports the mapped one.
      if (!nif.isUp || nif.isLoopback) continue
      for (a in Collections.list(nif.inetAddresses)) {
        if (a.isLoopbackAddress) continue
        if (a is Inet6Address) {
          if (!a.isLinkLocalAddress) {
            val raw = a.hostAddress ?: continue
            // Cuts off the "%zone" suffix so the peer can resolve the text as a plain address.
            out.add(Cand("ipv6", raw.substringBefore('%'), port))
          }
        } else if (a is Inet4Address) {
          if (a.isSiteLocalAddress) {
            val host = a.hostAddress ?: continue
            out.add(Cand("host", host, port))
          }
        }
      }
    }
    return out
  }

  // STUN 取自身公网映射地址。
  fun stun(socket: DatagramSocket, serverPort: Int = 13095, timeoutMs: Long = 2500L): Cand? {
    if (!BeamServer.configured) return null
    // Name resolution failures give null instead of throwing.
    val target = runCatching { InetSocketAddress(InetAddress.getByName(BeamServer.HOST), serverPort) }.getOrNull() ?: return null
    val probe = "BM?".toByteArray()
    val deadline = System.currentTimeMillis() + timeoutMs
    // Each round sends one probe, then waits up to 400 ms for a reply. Replies that are not JSON,
    // such as a peer's probe, are ignored and the loop goes on until the deadline.
    while (System.currentTimeMillis() < deadline) {
      runCatching { socket.send(DatagramPacket(probe, probe.size, target)) }
      val buf = ByteArray(256)
      val pkt = DatagramPacket(buf, buf.size)
      val got = runCatching { socket.soTimeout = 400; socket.receive(pkt); true }.getOrDefault(false)
      if (got) {
        val txt = String(buf, 0, pkt.length)
        if (txt.startsWith("{")) {
          val o = runCatching { JSONObject(txt) }.getOrNull()
          val ip = o?.optString("ip") ?: ""
          val port = o?.optInt("port") ?: 0
          // Only a reply with a non-empty ip and a positive port counts. Otherwise the loop keeps
          // probing.
          if (ip.isNotEmpty() && port > 0) return Cand("stun", ip, port)
        }
      }
    }
    return null
  }

  // 向对端候选发送 BM? 探测，端口依次加 0~3；收到 BM? 或 BM! 即判定打通，回 BM! 后返回对端地址。
  fun punch(socket: DatagramSocket, targets: List<Cand>, timeoutMs: Long): InetSocketAddress? {
    val base = targets.mapNotNull { runCatching { InetSocketAddress(InetAddress.getByName(it.ip), it.port) }.getOrNull() }.distinct()
    if (base.isEmpty()) return null
    // Each candidate is also probed on its next three ports; for port 5000 that is 5000 to 5003.
    // Near 65535 the invalid ports throw and are dropped by mapNotNull.
    val addrs = base.flatMap { a ->
      (0..3).mapNotNull { d -> runCatching { InetSocketAddress(a.address, a.port + d) }.getOrNull() }
    }.distinct()
    val probe = "BM?".toByteArray()
    val ack = "BM!".toByteArray()
    var lastSend = 0L
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
      val now = System.currentTimeMillis()
      // Probes go out to every address in a burst at most every 250 ms, while each receive waits
      // only 200 ms.
      if (now - lastSend > 250) {
        lastSend = now
        for (a in addrs) runCatching { socket.send(DatagramPacket(probe, probe.size, a)) }
      }
      val buf = ByteArray(64)
      val pkt = DatagramPacket(buf, buf.size)
      val got = runCatching { socket.soTimeout = 200; socket.receive(pkt); true }.getOrDefault(false)
      if (got) {
        val txt = String(buf, 0, pkt.length)
        val from = pkt.socketAddress as? InetSocketAddress
        if (from != null && (txt.startsWith("BM?") || txt.startsWith("BM!"))) {
          runCatching { socket.send(DatagramPacket(ack, ack.size, from)) }
          // Returns the real source of the first probe or ack heard, which may differ from every
          // candidate, after sending BM! once so the other side can finish too.
          return from
        }
      }
    }
    return null
  }

  // 构造单个 UDP 包的字节序列。
  private fun packet(type: Int, seq: Int, ack: Int, payload: ByteArray): ByteArray {
    // Header layout, big-endian: magic B M, type, a zero byte, seq, ack, payload length as a
    // short, and two zero bytes. Chan parses the same 16 bytes.
    val buf = ByteBuffer.allocate(16 + payload.size)
    buf.put(MAGIC_B); buf.put(MAGIC_M)
    buf.put(type.toByte()); buf.put(0)
    buf.putInt(seq); buf.putInt(ack)
    buf.putShort(payload.size.toShort()); buf.putShort(0)
    buf.put(payload)
    return buf.array()
  }

  // 通过 UDP 发送文件列表。
  fun sendFiles(
    socket: DatagramSocket,
    peer: InetSocketAddress,
    resolver: ContentResolver,
    files: List<OutFile>,
    onPath: (String) -> Unit,
    onProgress: (sent: Long, total: Long) -> Unit
  ): String {
    // done counts the bytes of files already finished, so the progress sent to the caller covers
    // the whole list.
    val total = files.sumOf { it.size }
    var done = 0L
    val ch = Chan(socket)
    try {
      onPath("跨网直连")
      files.forEachIndexed { index, f ->
        sendOne(ch, socket, peer, resolver, f, index, files.size) { cur -> onProgress(done + cur, total) }
        done += f.size
      }
    } finally {
      // Stops the reader thread even when a file fails. The IOException still reaches the caller.
      ch.close()
    }
    return "传输完成"
  }

  private fun sendOne(
    ch: Chan,
    socket: DatagramSocket,
    peer: InetSocketAddress,
    resolver: ContentResolver,
    f: OutFile,
    index: Int,
    total: Int,
    onProgress: (Long) -> Unit
  ) {
    // 元信息交换：反复发 META 直到收到 META_ACK 给出的起始偏移。
    val meta = JSONObject().put("name", f.name).put("size", f.size).put("index", index).put("total", total).toString().toByteArray()
    var offset = 0L
    var handshook = false
    val hsDeadline = System.currentTimeMillis() + 12000
    while (!handshook && System.currentTimeMillis() < hsDeadline) {
      // META is resent about every 400 ms (the poll timeout) for up to 12 s. A missing or
      // unreadable offset falls back to 0.
      runCatching { socket.send(DatagramPacket(packet(T_META, 0, 0, meta), meta.size + 16, peer)) }
      val p = ch.poll(400)
      if (p != null && p.type == T_META_ACK) {
        offset = runCatching { JSONObject(String(p.payload)).optLong("offset", 0) }.getOrDefault(0L)
        handshook = true
      }
    }
    if (!handshook) throw IOException("对方未响应，直连不通")

    // Rounds up. For example, 2500 bytes gives (2500+1199)/1200 = 3 packets of 1200, 1200 and 100
    // bytes. A 0-byte file gives 0 packets and goes straight to FIN.
    val totalPkts = ((f.size + PS - 1) / PS).toInt()
    // The offset is turned into a packet number, so resuming starts on a packet boundary.
    var ackBase = (offset / PS).toInt()
    var next = ackBase
    val sentAt = HashMap<Int, Long>()
    val cache = HashMap<Int, ByteArray>()
    val tries = HashMap<Int, Int>()
    val digest = MessageDigest.getInstance("SHA-256")

    val input = resolver.openInputStream(f.uri) ?: throw IOException("无法读取 ${f.name}")
    input.use { ins ->
      var skipped = 0L
      while (skipped < offset) {
        val n = ins.skip(offset - skipped)
        if (n <= 0) break
        skipped += n
      }
      var lastAck = System.currentTimeMillis()
      var lastProgress = ackBase
      onProgress(minOf(f.size, ackBase.toLong() * PS))

      while (true) {
        // The loop ends only when the cumulative ACK covers every packet.
        if (ackBase >= totalPkts) break

        // 发送新包直到填满窗口。
        while (next < totalPkts && sentAt.size < WINDOW) {
          val seq = next
          val buf = ByteArray(PS)
          var got = 0
          // Fills a whole packet unless the stream ends. Only the last packet may be short.
          while (got < PS) {
            val rd = ins.read(buf, got, PS - got)
            if (rd < 0) break
            got += rd
          }
          // Nothing was read while packets were still due, so the stream is shorter than the
          // declared size.
          if (got <= 0) throw IOException("文件大小已变化，请重新选择")
          val data = if (got == PS) buf else buf.copyOf(got)
          // The hash covers only a transfer that starts at byte 0. With a resume offset no sha is
          // sent.
          if (offset == 0L) digest.update(data)
          runCatching { socket.send(DatagramPacket(packet(T_DATA, seq, 0, data), data.size + 16, peer)) }
          sentAt[seq] = System.currentTimeMillis()
          cache[seq] = data
          tries[seq] = 1
          next++
        }

        // 收 ACK 并推进。
        val p = ch.poll(25)
        if (p != null && p.type == T_ACK) {
          if (p.ack > ackBase) {
            ackBase = p.ack
            // Everything below the new cumulative ACK is dropped from all three maps so it is
            // never retransmitted.
            sentAt.keys.removeAll { it < ackBase }
            cache.keys.removeAll { it < ackBase }
            tries.keys.removeAll { it < ackBase }
            lastAck = System.currentTimeMillis()
          }
          if (p.payload.size >= 8) {
            var bits = 0L
            // The first 8 payload bytes form a big-endian bitmap. Bit k (counted from the most
            // significant) means packet ack+k has arrived. For example, ack 10 with bit 2 set
            // removes packet 12 from tracking.
            for (i in 0 until 8) bits = (bits shl 8) or (p.payload[i].toLong() and 0xff)
            for (bit in 0 until 64) {
              if (((bits shr (63 - bit)) and 1L) == 1L) {
                val s = p.ack + bit
                if (s >= ackBase) {
                  sentAt.remove(s); cache.remove(s); tries.remove(s)
                }
              }
            }
          }
        }
        if (ackBase != lastProgress) {
          lastProgress = ackBase
          lastAck = System.currentTimeMillis()
          onProgress(minOf(f.size, ackBase.toLong() * PS))
        }
        val now = System.currentTimeMillis()
        // 20 s without the cumulative ACK moving ends the transfer.
        if (now - lastAck > 20000) throw IOException("直连链路中断")
        // 重传超时的包；同一包超过 10 次则放弃直连。
        for ((seq, t) in sentAt.entries.toList()) {
          // A packet is resent if it was last sent 320 ms or more ago. Its 11th attempt throws.
          if (now - t < 320) continue
          val n = (tries[seq] ?: 0) + 1
          if (n > 10) throw IOException("丢包过多，放弃直连")
          tries[seq] = n
          sentAt[seq] = now
          val data = cache[seq] ?: continue
          runCatching { socket.send(DatagramPacket(packet(T_DATA, seq, 0, data), data.size + 16, peer)) }
        }
      }
    }
    // FIN 交换 + 校验摘要。
    val expected = if (offset == 0L) digest.digest().toHex() else ""
    val fin = JSONObject().put("sha", expected).put("size", f.size).put("index", index).toString().toByteArray()
    val finDeadline = System.currentTimeMillis() + 25000
    var lastFinSend = 0L
    while (System.currentTimeMillis() < finDeadline) {
      val now = System.currentTimeMillis()
      // FIN is resent every 400 ms for up to 25 s until a FIN_ACK for this index arrives. A
      // FIN_ACK without ok counts as success.
      if (now - lastFinSend > 400) {
        lastFinSend = now
        runCatching { socket.send(DatagramPacket(packet(T_FIN, 0, 0, fin), fin.size + 16, peer)) }
      }
      val p = ch.poll(300)
      if (p != null && p.type == T_FIN_ACK) {
        val o = runCatching { JSONObject(String(p.payload)) }.getOrDefault(JSONObject())
        if (o.optInt("index", index) == index) {
          if (!o.optBoolean("ok", true)) throw IOException(o.optString("msg", "对端校验失败"))
          return
        }
      }
    }
    throw IOException("等待对端确认超时")
  }

  // 接收一组文件，直到最后一个文件确认完成。
  fun receiveFiles(
    socket: DatagramSocket,
    dir: File,
    onPath: (String) -> Unit,
    onFile: (name: String, index: Int, total: Int) -> Unit,
    onProgress: (received: Long, total: Long) -> Unit,
    isCancelled: () -> Boolean = { false }
  ): String {
    // A directory that neither exists nor can be created stops the transfer before any packet is
    // read.
    if (!dir.exists() && !dir.mkdirs()) throw IOException("无法创建接收目录")
    val ch = Chan(socket)
    var current: Recv? = null
    // Taken from the first file's META and used to decide when the last file is done.
    var expectedTotal = 1
    var lastCompleted = -1
    var lastFinIndex = -1
    var lastFinBytes: ByteArray? = null
    var lastFinTo: InetSocketAddress? = null
    var lastFinSend = 0L
    // Nonzero once the last file is confirmed. It holds the time at which the linger period ends.
    var finishAt = 0L
    var lastPacket = System.currentTimeMillis()
    // Start of the current wait for a file. If 30 s pass with no file open, the transfer fails.
    var noData = lastPacket
    var ackPending = 0
    var lastAckSend = 0L
    var peer: InetSocketAddress? = null
    try {
      while (true) {
        if (isCancelled()) throw IOException("已取消")
        val now = System.currentTimeMillis()
        // 最后一个文件完成后，在收尾期内每 300ms 重发一次 FIN_ACK。
        val fb = lastFinBytes
        val ft = lastFinTo
        // Keeps repeating the last FIN_ACK until finishAt, in case the sender lost it and is still
        // sending FIN.
        if (finishAt > 0 && fb != null && ft != null && now - lastFinSend >= 300 && now < finishAt) {
          runCatching { socket.send(DatagramPacket(fb, fb.size, ft)) }
          lastFinSend = now
        }
        if (finishAt > 0 && now >= finishAt) {
          current?.close(); current?.part?.delete()
          ch.close()
          return "传输完成"
        }
        val p = ch.poll(300)
        val heard = System.currentTimeMillis()
        if (p == null) {
          // Each timeout applies only in its own state: before or between files, or during a file.
          if (current == null && finishAt == 0L && heard - noData > 30000) throw IOException("没有建立直连")
          if (current != null && heard - lastPacket > 20000) throw IOException("直连中断")
          continue
        }
        // 会话已与首个发送方绑定后，只处理来自该地址的包。
        val src = peer
        // InetSocketAddress equality compares address and port, so a packet from another port of
        // the same host is dropped too.
        if (src != null && p.from != src) continue
        lastPacket = heard
        when (p.type) {
          T_META -> {
            val o = JSONObject(String(p.payload))
            val name = o.optString("name", "file")
            val size = o.optLong("size").coerceAtLeast(0)
            val index = o.optInt("index")
            val total = o.optInt("total", 1).coerceAtLeast(1)
            if (index < 0 || index >= total) throw IOException("文件序号无效")
            val cur = current
            if (cur == null) {
              // A resent META for a file already saved is ignored. Skipping ahead throws.
              if (index <= lastCompleted) continue
              if (index != lastCompleted + 1) throw IOException("文件序号不连续")
              expectedTotal = total
            } else {
              if (cur.index != index) {
                if (index > lastCompleted) throw IOException("文件序号不连续")
                continue
              }
              // A repeated META for the file in progress gets the current resume offset again, in
              // case the first META_ACK was lost.
              sendMetaAck(socket, p, cur.expected.toLong() * PS)
              lastAckSend = heard
              continue
            }
            // peer is fixed by the first accepted META. Later files must come from that same
            // address.
            val opened = Recv.open(dir, name, size, index)
            if (peer == null) peer = p.from
            current = opened
            onFile(opened.target.name, index, total)
            onPath("跨网直连"); noData = heard
            // 回 META_ACK，带上已收到的偏移。
            sendMetaAck(socket, p, opened.expected.toLong() * PS)
            lastAckSend = heard
          }
          T_DATA -> {
            val r = current ?: continue
            val seq = p.seq
            // Packets below expected are duplicates. They are not written, but they still count
            // toward sending an ACK.
            if (seq >= r.expected) {
              if (seq == r.expected) {
                r.write(p.payload); r.expected++
                // 把缓存中紧接着的块依次写入。
                var nxt = r.buffer.remove(r.expected)
                while (nxt != null) { r.write(nxt); r.expected++; nxt = r.buffer.remove(r.expected) }
              } else if (r.buffer.size < 4096) {
                r.buffer[seq] = p.payload
              }
            }
            ackPending++
            if (ackPending >= 8 || heard - lastAckSend > 15) {
              ackPending = 0; lastAckSend = heard
              sendAck(socket, p, r)
            }
            val received = minOf(r.size, r.expected.toLong() * PS)
            // Stops at size-1 bytes, so 100% is reported only after the FIN check and the rename.
            onProgress(if (r.size > 0) minOf(received, r.size - 1) else 0L, r.size)
          }
          T_FIN -> {
            val o = runCatching { JSONObject(String(p.payload)) }.getOrDefault(JSONObject())
            // A FIN without an index is taken to belong to the open file, or else to the last
            // finished one.
            val index = o.optInt("index", current?.index ?: lastFinIndex)
            val r = current
            if (r == null || index != r.index) {
              // 已完成的文件重复 FIN：重放确认，别重新落盘。
              val bytes = lastFinBytes
              if (index == lastFinIndex && bytes != null) {
                runCatching { socket.send(DatagramPacket(bytes, bytes.size, p.from)) }
                lastFinSend = heard
              }
              continue
            }
            val totalPkts = ((r.size + PS - 1) / PS).toInt()
            // Data is still missing, so the ACK shows the sender which packets to resend. The FIN
            // is answered only once the file is complete.
            if (r.expected < totalPkts) {
              // 块未收全：补发 ACK，等重传。
              sendAck(socket, p, r); continue
            }
            sendAck(socket, p, r)
            val sha = o.optString("sha", "")
            var ok = true
            var msg = "传输完成"
            if (sha.isNotEmpty()) {
              val digest = r.digest.digest().toHex()
              if (digest != sha) { ok = false; msg = "校验失败" }
            }
            r.close()
            if (ok) {
              // Files.move without options fails if the target exists. That is reported as a save
              // failure and the .part file is deleted.
              val moved = runCatching { Files.move(r.part.toPath(), r.target.toPath()) }.isSuccess
              if (!moved) { ok = false; msg = "保存失败"; r.part.delete() }
            } else r.part.delete()
            current = null
            // The reply is kept in lastFinBytes so that a repeated FIN or the linger loop can send
            // it again.
            val resp = packet(T_FIN_ACK, 0, 0, JSONObject().put("ok", ok && msg == "传输完成").put("msg", msg).put("index", r.index).toString().toByteArray())
            runCatching { socket.send(DatagramPacket(resp, resp.size, p.from)) }
            lastFinIndex = r.index; lastFinBytes = resp; lastFinTo = p.from; lastFinSend = heard
            if (ok) onProgress(r.size, r.size)
            if (!ok) throw IOException(msg)
            lastCompleted = r.index
            // For example, with total 3 the file with index 2 starts a 2 s linger. Earlier files
            // restart the 30 s wait for the next META.
            if (r.index + 1 >= expectedTotal) finishAt = heard + 2000
            else { noData = heard }
          }
          T_ABORT -> throw IOException("对方中止了传输")
        }
      }
    } catch (e: Throwable) {
      // On any failure, including cancel, the partial .part file is deleted and the reader thread
      // is stopped.
      current?.close(); current?.part?.delete()
      ch.close()
      throw e
    }
  }

  private fun sendAck(socket: DatagramSocket, p: Packet, r: Recv) {
    var bits = 0L
    // Bit i, from 1 to 63, marks packet expected+i as buffered. Bit 0 is never set, because
    // expected itself is the missing packet.
    for (i in 1 until 64) {
      if (r.buffer.containsKey(r.expected + i)) bits = bits or (1L shl (63 - i))
    }
    val b = ByteArray(8)
    // Writes the bitmap big-endian, which is the order sendOne reads it in.
    for (i in 0 until 8) b[i] = ((bits shr (56 - i * 8)) and 0xff).toByte()
    val data = packet(T_ACK, 0, r.expected, b)
    runCatching { socket.send(DatagramPacket(data, data.size, p.from)) }
  }

  private fun sendMetaAck(socket: DatagramSocket, p: Packet, offset: Long) {
    val data = packet(T_META_ACK, 0, 0, JSONObject().put("offset", offset).toString().toByteArray())
    runCatching { socket.send(DatagramPacket(data, data.size, p.from)) }
  }

  private class Packet(val type: Int, val seq: Int, val ack: Int, val payload: ByteArray, val from: InetSocketAddress)

  // 单个文件的接收状态：目标文件、临时 .part、SHA-256 摘要与乱序缓冲。
  private class Recv(
    val name: String, val size: Long, val index: Int,
    val target: File, val part: File,
    val startOffset: Long
  ) {
    var expected = 0
    val buffer = TreeMap<Int, ByteArray>()
    val digest = MessageDigest.getInstance("SHA-256")
    /**
     * Opened (and truncated) as soon as the Recv is created, so the .part file exists before any
     * data arrives.
     */
    private var os: FileOutputStream? = FileOutputStream(part, false)

    fun write(data: ByteArray) {
      os?.write(data)
      // 仅从头接收时累计摘要。
      if (startOffset == 0L) digest.update(data)
    }
    fun close() {
      runCatching { os?.flush() }
      runCatching { os?.close() }
      os = null
    }

    companion object {
      fun open(dir: File, name: String, size: Long, index: Int): Recv {
        // Replaces path separators and other characters Windows forbids in names with "_".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        var target = File(dir, safe)
        if (target.exists()) {
          val dot = safe.lastIndexOf('.')
          val base = if (dot > 0) safe.substring(0, dot) else safe
          val ext = if (dot > 0) safe.substring(dot) else ""
          var i = 2
          // For "a.txt" tries "a (2).txt", "a (3).txt" and so on. A name whose only dot is at the
          // start is treated as having no extension.
          while (target.exists()) { target = File(dir, "$base ($i)$ext"); i++ }
        }
        // A random UUID keeps parallel or repeated receives of the same name from sharing a temp
        // file.
        val part = File(dir, target.name + "." + UUID.randomUUID() + ".part")
        return Recv(name, size, index, target, part, 0L)
      }
    }
  }

  // 后台线程读取 UDP 包，解析后放入队列，供带超时的 poll 取用。
  private class Chan(private val socket: DatagramSocket) : AutoCloseable {
    private val q = LinkedBlockingQueue<Packet>()
    @Volatile private var running = true
    private val t = Thread {
      // One buffer is reused for every packet. copyOfRange copies the payload out before the next
      // receive, so queued packets are not overwritten.
      val buf = ByteArray(65535)
      while (running) {
        try {
          val pkt = DatagramPacket(buf, buf.size)
          // The 300 ms timeout lets the loop check running regularly, so the thread stops soon
          // after close.
          socket.soTimeout = 300
          socket.receive(pkt)
          if (pkt.length < 16 || buf[0] != MAGIC_B || buf[1] != MAGIC_M) continue
          val bb = ByteBuffer.wrap(buf, 0, pkt.length)
          bb.position(2)
          val type = bb.get().toInt(); bb.get()
          val seq = bb.int; val ack = bb.int
          val len = bb.short.toInt(); bb.short
          // Drops packets whose declared length is negative (a short above 32767) or longer than
          // the bytes that arrived.
          if (len < 0 || len > pkt.length - 16) continue
          val payload = buf.copyOfRange(16, 16 + len)
          val from = pkt.socketAddress as? InetSocketAddress ?: continue
          q.offer(Packet(type, seq, ack, payload, from))
        } catch (_: Exception) {
          // soTimeout / closed: 跳过
        }
      }
    }.apply { isDaemon = true; start() }

    /**
     * Returns null if no packet arrives within ms.
     */
    fun poll(ms: Long): Packet? = q.poll(ms, TimeUnit.MILLISECONDS)

    override fun close() {
      // Only flags the thread to stop. The socket stays open for the caller.
      running = false
    }
  }
}
