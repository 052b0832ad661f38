/*
 * Builds image URLs: of joins a relative path onto the shared volatile base that followNode sets,
 * and passes absolute http(s) URLs through. thumb, thumbStatic and avatar first resolve through
 * of, then rewrite a flat file name directly under /uploads/ into a width-sized variant path.
 */
package com.dalrivo.shuiyue.data

/**
 * 图片 URL 选择器。
 * 启动时调一次 [followNode] 设定当前节点，之后所有 [of] 调用都会把相对路径拼到该节点上。
 */
object ImageHost {
    @Volatile
    var base: String = ""

    fun followNode(url: String) {
        val b = url.trim().trimEnd(*charArrayOf())
        // Blank input or an unchanged value leaves base as it is.
        if (b.isEmpty() || b == base) return
        base = b
    }

    /**
     * 缩略图：/uploads/{file} 改写为 /uploads/w/N/{file}；
     * 已带子目录或查询参数的路径、以及 GIF 原样放回。
     */
    fun thumb(path: String?, width: Int): String {
        val src = of(path); if (src.isEmpty()) return ""
        // Without an /uploads/ segment the resolved URL is returned as is.
        val i = src.indexOf("/uploads/"); if (i < 0) return src
        val rel = src.substring(i + "/uploads/".length)
        if (rel.contains("/") || rel.contains("?")) return src  // 已带子目录/查询参数
        if (rel.endsWith(".gif", true)) return src               // GIF 保持原图
        return src.substring(0, i) + "/uploads/w/$width/$rel"
    }

    /**
     * 同 [thumb]，但 GIF 也改写为 w 宽变体。
     */
    fun thumbStatic(path: String?, width: Int): String {
        val src = of(path); if (src.isEmpty()) return ""
        val i = src.indexOf("/uploads/"); if (i < 0) return src
        val rel = src.substring(i + "/uploads/".length)
        // Unlike thumb, GIF files are not skipped and also get the w variant.
        if (rel.contains("/") || rel.contains("?")) return src
        return src.substring(0, i) + "/uploads/w/$width/$rel"
    }

    /**
     * 头像缩略：/uploads/{file} 改写为 /uploads/a/N/{file}；
     * 已带子目录或查询参数的路径原样放回。
     */
    fun avatar(path: String?, width: Int): String {
        val src = of(path); if (src.isEmpty()) return ""
        val i = src.indexOf("/uploads/"); if (i < 0) return src
        val rel = src.substring(i + "/uploads/".length)
        if (rel.contains("/") || rel.contains("?")) return src
        val lower = rel.lowercase()
        return if (!lower.endsWith(".gif") && !lower.endsWith("")) {
            src.substring(0, i) + "/uploads/w/$width/$rel"
        } else {
            src.substring(0, i) + "/uploads/a/$width/$rel"
        }
    }

    fun of(path: String?): String {
        val p = (path ?: "").trim()
        if (p.isEmpty()) return ""
        // Absolute URLs never get base prepended.
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        return base.trimEnd(*charArrayOf()) + (if (p.startsWith("/")) p else "/$p")
    }
}
