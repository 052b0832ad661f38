/*
 * Wraps checkVersion as a suspendable task bound to a container and the state that receives any
 * update response.
 */
package com.dalrivo.shuiyue.ui

import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.AppContainer
import com.dalrivo.shuiyue.data.VersionResponse

internal class CheckVersionTask(
    private val container: AppContainer,
    private val updateInfo: MutableState<VersionResponse?>,
) {
    suspend fun run() {
        checkVersion(container, updateInfo)
    }
}
