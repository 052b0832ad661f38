/*
 * Wraps the password-reset dialog content in a full-width, rounded, elevated Material 3 surface.
 * Instances hold the shared state holders and callbacks given at construction and, when invoked,
 * pass them straight to ResetDialogContent, which does all reading and writing of that state.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrivo.shuiyue.ui.vm.AuthViewModel

import kotlinx.serialization.json.JsonObject

class PasswordResetSurface(
    private val locked: Boolean,
    private val email: String,
    private val vm: AuthViewModel,
    private val emailInput: MutableState<String>,
    private val code: MutableState<String>,
    private val seconds: MutableIntState,
    private val pendingCaptchaAction: MutableState<((JsonObject) -> Unit)?>,
    private val showCaptcha: MutableState<Boolean>,
    private val newPassword: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSuccess: () -> Unit,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * PasswordResetSurface(...)(), from inside a composition.
     */
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 12.dp,
        ) {
            // Arguments are positional, so their order must match ResetDialogContent's parameters;
            // swapping same-typed states such as code and newPassword would still compile.
            ResetDialogContent(
                locked,
                email,
                vm,
                emailInput,
                code,
                seconds,
                pendingCaptchaAction,
                showCaptcha,
                newPassword,
                onDismiss,
                onSuccess,
            )
        }
    }
}
