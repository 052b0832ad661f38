package com.dalrivo.shuiyue.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MusicPlayerPickAudioAction(pickAudio: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    IconButton(
        onClick = { pickAudio.launch(arrayOf("audio/*")) },
        content = ComposableSingletons.MusicPlayerScreenKt.lambda3
    )
}
