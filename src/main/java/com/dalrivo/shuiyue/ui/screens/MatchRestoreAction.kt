package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that forwards its captured states unchanged to MatchStateRestore.restore;
 * the argument order in invoke must match that function's parameters.
 */
public class MatchRestoreAction(
  private val scope: CoroutineScope,
  private val session: MutableState<*>,
  private val peer: MutableState<*>,
  private val peerLeft: MutableState<*>,
  private val repo: SocialRepository,
  private val phase: MutableState<*>,
  private val listState: LazyListState,
  private val messages: MutableState<*>,
  private val error: MutableState<*>,
) : Function0<Any?> {
  override fun invoke(): Any? = MatchStateRestore.restore(scope, session, peer, peerLeft, repo, phase, listState, messages, error)
}
