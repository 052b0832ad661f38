package com.dalrivo.shuiyue.ui.admin

/** 小药丸语义类型 —— ok / warn / err / info / plain。 */
enum class PillKind {
    /**
     * Five kinds, declared in the same order as the lowercase names above.
     */
    OK, WARN, ERR, INFO, PLAIN,
}
