package com.dalrivo.shuiyue.ui.components

/**
 * QQ 表情 ID 与 Unicode PUA 字符（从 U+E000 起）之间的映射。
 * 表情 ID 100..159 依次对应 U+E000..U+E03B。
 */
object ChatEmoji {
    /** 可用的 QQ 表情 ID 列表 */
    val codes: List<Int> = (100..159).toList()

    private const val BASE = 0xE000

    /** 反向：PUA 字符 → QQ 表情 ID，不是表情则返回 null。 */
    fun codeOf(ch: Char): Int? {
        // The end is exclusive: U+E000..U+E03B map to 100..159, e.g. U+E005 gives 105.
        return if (ch in '\uE000' until '\uE03C') ch.code - BASE + 100 else null
    }

    /** 把文本中的 PUA 表情字符还原为 [qq:eN] */
    fun toText(raw: String): String {
        // PUA 表情字符反向还原成 [qq:eN]，其余字符原样保留
        val sb = StringBuilder()
        for (ch in raw) {
            val code = codeOf(ch)
            if (code != null) sb.append("[qq:e").append(code).append(']') else sb.append(ch)
        }
        return sb.toString()
    }

    /** 把 QQ 表情 ID 转成 PUA 字符 */
    fun char(code: Int): Char = (code + BASE - 100).toChar()
}
