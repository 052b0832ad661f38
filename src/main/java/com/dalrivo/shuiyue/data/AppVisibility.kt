package com.dalrivo.shuiyue.data

/**
 * 进程级可见性标志。
 */
object AppVisibility {
    /**
     * Volatile so a write on one thread is seen by other threads without locking.
     */
    @Volatile var foreground: Boolean = false

    /** 用户当前正在查看的 DM 会话对面 id。 */
    @Volatile var activeDmPeer: Long = 0L
}
