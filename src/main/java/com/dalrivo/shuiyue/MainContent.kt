package com.dalrivo.shuiyue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** The root of the app's screens (its NavHost comes with the sign-in screen). */
@Composable
fun MainContent(container: AppContainer, activity: MainActivity, themeMode: MutableState<String>, fontScale: MutableFloatState) {
}
