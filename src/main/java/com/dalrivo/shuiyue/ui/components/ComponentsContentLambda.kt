package com.dalrivo.shuiyue.ui.components

import androidx.compose.runtime.Composable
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

/**
 * The restart step of [BlurImage]: the captured values are its eleven parameters in order
 * (model, contentDescription, modifier, contentScale, shape, showPulse, alignment, alpha,
 * fallbackModel, onSuccess, onError). count, columns and rows are the compiler's change and
 * default masks; BlurImage is re-run with every value given, so they are not needed.
 */
internal fun recomposeImage(
	target: Any?,
	description: String,
	modifier: Modifier,
	contentScale: ContentScale,
	shape: Shape,
	selected: Boolean,
	alignment: Alignment,
	elevation: Float,
	extra: Any?,
	onClick: ((Any?) -> Unit)?,
	onLongClick: ((Any?) -> Unit)?,
	count: Int,
	columns: Int,
	rows: Int,
	composer: Composer,
	changed: Int,
) {
	val content: @Composable () -> Unit = {
		BlurImage(target, description, modifier, contentScale, shape, selected, alignment, elevation, extra, onClick, onLongClick)
	}
	// A composable lambda is compiled to a (Composer, Int) function, so it can run in the given
	// composer.
	@Suppress("UNCHECKED_CAST")
	(content as (Composer, Int) -> Unit).invoke(composer, changed)
}
