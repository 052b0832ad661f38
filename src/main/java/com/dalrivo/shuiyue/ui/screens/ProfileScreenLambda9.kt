package com.dalrivo.shuiyue.ui.screens
