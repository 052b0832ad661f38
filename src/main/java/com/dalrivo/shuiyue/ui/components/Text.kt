/*
 * Routes text drawing through the app's own Text and AppText, which call material3 Text and add no
 * behaviour of their own. The String overload passes on every parameter it takes. The
 * AnnotatedString overload passes only modifier, colour, inline content and style, so every other
 * setting stays at its material3 default. AppText calls the String overload and leaves fontSize,
 * textAlign and lineHeight unspecified, so those come from style.
 */
package com.dalrivo.shuiyue.ui.components

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/** 全应用共用的文本：参数与 material3 Text 一致，原样转交。 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    // The first four arguments are positional and follow material3's order of text, modifier,
    // color and fontSize. The rest are named because material3 puts fontStyle and others between
    // them.
    androidx.compose.material3.Text(
        text,
        modifier,
        color,
        fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        maxLines = maxLines,
        style = style,
    )
}

/** 富文本版本：inlineContent 用于在文字中嵌入表情图片等内容。 */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    inlineContent: Map<String, InlineTextContent> = mapOf(),
    style: TextStyle = LocalTextStyle.current,
) {
    // Keys in inlineContent match the ids added with appendInlineContent in text. With the default
    // empty map, only the text is drawn.
    androidx.compose.material3.Text(
        text,
        modifier,
        color,
        inlineContent = inlineContent,
        style = style,
    )
}

/** 与 [Text] 相同的文本，部分页面沿用这个名字。 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    // Resolves to the String overload. Font size, alignment and line height fall back to style.
    Text(text, modifier, color, fontWeight = fontWeight, overflow = overflow, maxLines = maxLines, style = style)
}
