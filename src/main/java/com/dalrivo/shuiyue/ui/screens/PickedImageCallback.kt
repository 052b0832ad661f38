/*
 * Adapts onPickedImage to a (String) -> Unit object. It captures the photo, name, bio and
 * uploading states, the pick launcher, context, scope and repository. It also captures the filter
 * states, list state and page counter, then forwards them all with the picked string on each
 * invoke. The star-projected launcher type lets it hold any launcher, and only onPickedImage
 * decides how it is used.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CoroutineScope

/** 把选取结果转交给 onPickedImage 的回调类。 */
class PickedImageCallback(
    private val photoState: MutableState<String>,
    private val context: Context,
    private val pickLauncher: ManagedActivityResultLauncher<*, *>,
    private val nameState: MutableState<String>,
    private val bioState: MutableState<String>,
    private val scope: CoroutineScope,
    private val uploadingState: MutableState<Boolean>,
    private val repository: SocialRepository,
    private val cityState: MutableState<String>,
    private val genderState: MutableState<String>,
    private val ageState: MutableState<Int?>,
    private val distanceState: MutableState<List<String>>,
    private val keywordState: MutableState<String>,
    private val listState: LazyListState,
    private val pageState: MutableIntState,
) : (String) -> Unit {
    /**
     * raw is passed last and untouched, so any checking of empty or malformed input happens in
     * onPickedImage, and anything it throws leaves invoke.
     */
    override fun invoke(raw: String) =
        onPickedImage(
            photoState,
            context,
            pickLauncher,
            nameState,
            bioState,
            scope,
            uploadingState,
            repository,
            cityState,
            genderState,
            ageState,
            distanceState,
            keywordState,
            listState,
            pageState,
            raw,
        )
}
