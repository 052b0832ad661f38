/*
 * Follows the peer of a match session through the repository, then shows a confirmation toast on
 * success or an error toast, flagged true, when the call throws.
 */
package com.dalrivo.shuiyue.ui.screens

import com.dalrivo.shuiyue.data.FollowResponse
import com.dalrivo.shuiyue.data.MatchSession
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.ui.components.ToastCenter

public suspend fun followPeer(repo: SocialRepository, session: MatchSession): Unit {
  val result: Result<FollowResponse> = runCatching {
    repo.matchFollow(session.id)
  }
  if (result.isSuccess) {
    ToastCenter.show("已关注对方")
  }
  if (result.isFailure) {
    ToastCenter.show("关注失败", true)
  }
}
