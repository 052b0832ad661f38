/*
 * Turns onPermissionsResult into a (Map<String, Boolean>) -> Unit object. It holds the context,
 * scope, repository, list state and page counter. It also holds the permission flag, status, error
 * and filter states (city, gender, age, distance, keyword). Each invoke forwards them all with the
 * result map last, so one object can stand in wherever a plain function of that map is expected.
 */
package com.dalrivo.shuiyue.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalrivo.shuiyue.data.SocialRepository
import kotlinx.coroutines.CoroutineScope

/** 把结果 Map 转交给 onPermissionsResult 的回调类。 */
class PermissionsResultCallback(
    private val permissionGranted: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val statusState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val repository: SocialRepository,
    private val cityState: MutableState<String>,
    private val genderState: MutableState<String>,
    private val ageState: MutableState<Int?>,
    private val distanceState: MutableState<List<String>>,
    private val keywordState: MutableState<String>,
    private val listState: LazyListState,
    private val pageState: MutableIntState,
) : (Map<String, Boolean>) -> Unit {
    /**
     * An empty map or one with false values reaches onPermissionsResult as it is.
     */
    override fun invoke(result: Map<String, Boolean>) =
        onPermissionsResult(
            permissionGranted,
            context,
            scope,
            statusState,
            errorState,
            repository,
            cityState,
            genderState,
            ageState,
            distanceState,
            keywordState,
            listState,
            pageState,
            result,
        )
}
