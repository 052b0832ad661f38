package com.dalrivo.shuiyue.data

import kotlinx.serialization.json.JsonObject

/** 把后台 session 对象解析为 [MatchSession]。 */
private fun parseMatchSession(obj: JsonObject): MatchSession {
    // When no peer object is found, peer stays null rather than a MatchPeer with blank fields;
    // callers must handle a session without a peer.
    val peerObj = obj(obj, "peer")
    return MatchSession(
        id = num(obj, "id"),
        status = str(obj, "status"),
        createdAt = num(obj, "createdAt"),
        endedAt = num(obj, "endedAt"),
        lastMessage = str(obj, "lastMessage"),
        lastAt = num(obj, "lastAt"),
        peer = peerObj?.let {
            MatchPeer(
                id = num(it, "id"),
                username = str(it, "username"),
                nickname = str(it, "nickname"),
                avatarUrl = str(it, "avatarUrl"),
                avatarColor = str(it, "avatarColor"),
                uid = str(it, "uid"),
                gender = str(it, "gender"),
                genderLabel = str(it, "genderLabel"),
            )
        },
    )
}
