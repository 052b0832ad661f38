package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that forwards its captured states unchanged to MatchScreenSeven.onAction;
 * the argument order in invoke must match that function's parameters.
 */
public class MatchScreenLambda2(
  private val scope: CoroutineScope,
  private val firstState: MutableState<*>,
  private val secondState: MutableState<*>,
  private val thirdState: MutableState<*>,
  private val repo: SocialRepository,
  private val fourthState: MutableState<*>,
  private val listState: LazyListState,
  private val fifthState: MutableState<*>,
  private val sixthState: MutableState<*>,
) : Function0<Any?> {
  override fun invoke(): Any? = MatchScreenSeven.onAction(scope, firstState, secondState, thirdState, repo, fourthState, listState, fifthState, sixthState)
}
