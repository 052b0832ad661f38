/*
 * Snapshot of an in-progress stream: its parsed segments, options, reasoning and raw text, and its
 * start time.
 */
package com.dalrivo.shuiyue.ui.vm

data class StreamingUi(
  val active: Boolean = false,
  val segments: List<StreamSegment> = emptyList(),
  val options: List<String> = emptyList(),
  val reasoning: String = "",
  val raw: String = "",
  val startedAt: Long = 0L
)
