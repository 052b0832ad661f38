/*
 * One piece of streamed output, which is narration with an empty speaker, gender and tone unless
 * given.
 */
package com.dalrivo.shuiyue.ui.vm

data class StreamSegment(val kind: String = "narration", val speaker: String = "", val text: String = "", val gender: String = "", val tone: String = "")
