/*
 * Provides LAN-sharing constants and helpers that read network interfaces and build properties.
 * Both interface scans skip interfaces that are down or loopback. localIpv4 returns the first
 * site-local IPv4 address in enumeration order, while broadcastTargets gathers every subnet
 * broadcast address without duplicates.
 */
package com.alvelix.transfer.core

import android.os.Build
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

/** 局域网共享常量与工具 */
object Net {
    const val DISCOVERY_PORT = 45230      // UDP 发现

    /** 每块最大字节数 */
    const val CHUNK = 512 * 1024

    /** 本机在局域网的 IPv4 地址（取第一个可用的） */
    fun localIpv4(): String? {
        for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp || nif.isLoopback) continue
            for (addr in Collections.list(nif.inetAddresses)) {
                // Site-local means the private ranges 10/8, 172.16/12 and 192.168/16, so public
                // addresses are skipped.
                if (addr is Inet4Address && addr.isSiteLocalAddress) return addr.hostAddress
            }
        }
        return null
    }

    /** 所有网卡的子网广播地址，用于发现数据包 */
    fun broadcastTargets(): List<InetAddress> {
        val out = mutableListOf<InetAddress>()
        for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp || nif.isLoopback) continue
            // An interface whose address list throws is skipped instead of aborting the whole
            // scan.
            runCatching {
                for (ia in nif.interfaceAddresses) {
                    // IPv6 entries have no broadcast address, so only IPv4 subnets contribute.
                    ia.broadcast?.let { out.add(it) }
                }
            }
        }
        return out.distinct()
    }

    /** 展示用的设备名（取型号） */
    fun deviceName(): String = Build.MODEL ?: "Android"

    /** 厂商 + 型号（型号已以厂商名开头时不重复拼接） */
    fun deviceModel(): String {
        val brand = (Build.BRAND ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        return when {
            brand.isEmpty() -> model.ifEmpty { "Android" }
            // Brand "Xiaomi" with model "xiaomi 13" returns "xiaomi 13". Brand "Google" with model
            // "Pixel 7" falls through to "Google Pixel 7".
            model.startsWith(brand, ignoreCase = true) -> model
            else -> "$brand $model".trim()
        }
    }
}
