/*
 * Holds a fixed set of arguments for createScreenContent in an object that can be called with a
 * Composer and an Int. It can then be passed wherever a function of those two parameters returning
 * Unit is expected.
 */
package com.dalrivo.shuiyue.ui.screens

import androidx.compose.runtime.Composer
import com.dalrivo.shuiyue.data.AppItem
import kotlinx.serialization.json.JsonObject

internal class CreateScreenContentLambda(
    private val item: AppItem,
    private val items: List<*>,
    private val checked: Boolean,
    private val json: JsonObject,
    private val enabled: Boolean,
    private val editable: Boolean,
    private val onValue: Function2<*, *, *>,
    private val onFieldChange: Function1<*, *>,
    private val onDismiss: Function0<*>,
    private val ratio: Double,
    private val onConfirm: Function2<*, *, *>,
    private val onCancel: Function2<*, *, *>,
    private val onDone: Function0<*>,
    private val onText: Function1<*, *>,
    private val count: Int,
    private val step: Int
) : Function2<Composer?, Int, Unit> {

    /**
     * Forwards all sixteen stored values in constructor order, followed by the received composer
     * and changed, without reading or altering any of them.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        createScreenContent(
            item, items, checked, json, enabled, editable, onValue, onFieldChange,
            onDismiss, ratio, onConfirm, onCancel, onDone, onText, count, step,
            composer, changed
        )
    }
}
