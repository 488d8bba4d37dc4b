package com.alvelix.transfer

import com.alvelix.transfer.core.BeamServer
import com.alvelix.transfer.core.NatProbe
import com.alvelix.transfer.core.NatReport

/** 对服务器做 NAT 探测；没有信令客户端时用默认 UDP 端口。 */
internal suspend fun BeamViewModel.detectNat(): NatReport = NatProbe.detect(BeamServer.HOST, signal?.udpPort ?: BeamServer.UDP_PORT)
