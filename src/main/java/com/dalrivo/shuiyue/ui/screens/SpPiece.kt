package com.dalrivo.shuiyue.ui.screens

// 一小段文字，name 为该段所属的名字，可以为空
internal data class SpPiece(val name: String?, val text: String)
