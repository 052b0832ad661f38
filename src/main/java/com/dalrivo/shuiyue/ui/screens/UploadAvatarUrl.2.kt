package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.Repository

/**
 * ext must carry its leading dot, e.g. ".png" gives "avatar.png".
 */
internal suspend fun uploadAvatarUrl(repo: Repository, ext: String, b64: String): String {
    return repo.uploadAvatar("avatar$ext", b64).orEmpty()
}
