package com.dalrivo.shuiyue.ui.admin
