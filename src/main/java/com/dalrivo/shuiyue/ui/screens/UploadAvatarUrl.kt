/*
 * Uploads base64 image data through the repository and returns the resulting URL.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Repository

/**
 * 上传头像图片，返回 URL。
 */
internal suspend fun uploadImage(repo: Repository, ext: String, b64: String): String {
    // The remote name is "agent" followed by ext, for example "agent.png".
    return repo.uploadImage("agent${ext}", b64)
}

internal suspend fun uploadAvatarUrl(repo: Repository, ext: String, b64: String): String {
    // orEmpty turns a null result into "".
    return repo.uploadAvatar("avatar$ext", b64).orEmpty()
}
