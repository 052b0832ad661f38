package com.dalrivo.shuiyue.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale

/**
 * Captures every argument so the Composer can re-run recomposeImage with the same values, without
 * the caller rebuilding them.
 */
class ComponentsContentLambda(
			private val target: Any?,
			private val description: String,
			private val modifier: Modifier,
			private val contentScale: ContentScale,
			private val shape: Shape,
			private val selected: Boolean,
			private val alignment: Alignment,
			private val elevation: Float,
			private val extra: Any?,
			private val onClick: ((Any?) -> Unit)?,
			private val onLongClick: ((Any?) -> Unit)?,
			private val count: Int,
			private val columns: Int,
			private val rows: Int,
) : (Composer, Int) -> Unit {
	override fun invoke(p1: Composer, p2: Int) {
		// The composer and p2 are passed through unchanged, after the captured arguments.
		recomposeImage(target, description, modifier, contentScale, shape, selected, alignment, elevation, extra, onClick, onLongClick, count, columns, rows, p1, p2)
	}
}
