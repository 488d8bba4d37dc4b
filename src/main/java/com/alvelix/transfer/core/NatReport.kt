package com.alvelix.transfer.core

/**
 * NAT 类型测定结果。
 * [kind] 为 `symmetric` / `cone` / `portrestricted` / `open` / `unreachable` / `partial`，
 * 标签、难度与建议均由 [kind] 推出。
 */
data class NatReport(
    /** "symmetric" / "cone" / "portrestricted" / "open" / "unreachable" / "partial" */
    val kind: String,
    val publicIp: String,
    val publicPort: Int,
    val probePort: Int,
    val rttMs: Long,
    val steps: List<String>,
) {
    /** 中文标签。 */
    val label: String get() = labelOf(kind)

    /** 难度 0 直连 · 1 易 · 2 较难 · 3 极难。 */
    val difficulty: Int get() = difficultyOf(kind)

    /** 面向用户的自然语言建议。 */
    val advice: String
        get() = when (kind) {
            "unreachable" -> "连不上服务器，请检查网络与服务器 UDP 端口"
            "partial" -> "服务器探测端口未放行，无法细分类型"
            "symmetric" -> "对称型 NAT，映射随目标变化，直连成功率低，系统会自动走云端中转"
            "cone" -> "宽松映射的锥型 NAT，与绝大多数网络都能打洞直连"
            "portrestricted" -> "端口受限型，与锥型/公网设备可直连，同为受限型时略难"
            "open" -> "设备就在公网上，双方都能直连，打洞必成"
            else -> "未检测"
        }

    /**
     * Both lookups accept any string. An unrecognised kind gets label "未知" and difficulty 2 and
     * never throws.
     */
    companion object {
        /** kind → 中文标签。 */
        fun labelOf(kind: String): String = when (kind) {
            "symmetric" -> "对称型 NAT"
            "cone" -> "锥型 NAT"
            "portrestricted" -> "端口受限锥型"
            "open" -> "公网直连（无 NAT）"
            "unreachable" -> "服务器不可达"
            "partial" -> "锥型/受限（未细分）"
            else -> "未知"
        }

        /** kind → 难度 0 直连/1 易/2 较难/3 极难。 */
        fun difficultyOf(kind: String): Int = when (kind) {
            "open" -> 0
            // 服务器不可达或未细分时保守按较难
            "unreachable", "partial" -> 2
            "cone" -> 1
            "portrestricted" -> 2
            "symmetric" -> 3
            else -> 2
        }

        /**
         * 预测两台设备能否 P2P 直连。
         * 返回 (裁决 Int, 说明)：
         *   0 = 双方都不是对称型 → 直连率高
         *   1 = 一侧对称型 → 直连看运气
         *   2 = 双方对称型 → 直连极难
         */
        fun predict(a: String, b: String): Pair<Int, String> {
            // Only "symmetric" reaches difficulty 3, so unknown, "unreachable" and "partial" kinds
            // count as non-symmetric here.
            val d1 = difficultyOf(a)
            val d2 = difficultyOf(b)
            // Example: ("symmetric", "cone") gives 3 and 1, which matches neither branch below, so
            // the verdict is 1.
            return when {
                d1 >= 3 && d2 >= 3 ->
                    2 to "双方对称型，直连极难"
                // Two "open" sides still yield verdict 0; only the message differs.
                d1 < 3 && d2 < 3 ->
                    if (d1 == 0 && d2 == 0) 0 to "双方公网，直连必成"
                    else 0 to "常规组合，直连率高"
                else ->
                    1 to "一侧对称型，直连看运气"
            }
        }
    }
}
