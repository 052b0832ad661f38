package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Repository

/**
 * 上传头像图片，返回 URL。
 */
internal suspend fun uploadAvatarUrl(repo: Repository, ext: String, b64: String): String? {
    // ext is appended as is, so ".png" gives "agent.png".
    return repo.uploadImage("agent${ext}", b64)
}
