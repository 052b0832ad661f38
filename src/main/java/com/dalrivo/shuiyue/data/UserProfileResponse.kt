/*
 * Holds a user, stats and relation; any field missing from the payload decodes to a
 * default-constructed instance.
 */
package com.dalrivo.shuiyue.data

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileResponse(
    val user: SocialUser = SocialUser(),
    val stats: SocialStats = SocialStats(),
    val relation: SocialRelation = SocialRelation(),
)
