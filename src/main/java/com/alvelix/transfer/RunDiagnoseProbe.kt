package com.alvelix.transfer

import com.alvelix.transfer.core.BeamServer
import com.alvelix.transfer.core.NatProbe
import com.alvelix.transfer.core.NatReport

/**
 * 用给定端口对服务器做 NAT 探测。
 */
suspend fun runDiagnoseProbe(port: Int): NatReport =
    NatProbe.detect(BeamServer.HOST, port)
