/*
 * Holds one shared instance for each composable function object. Each field wraps its object
 * through composableLambdaInstance with a fixed integer key and tracked set to false, then narrows
 * the result to the exact Function type. All fields are built once, when the object is first
 * initialized, and every later read returns that same instance. Callers therefore pass an
 * unchanged lambda across recompositions.
 */
package com.dalrivo.shuiyue.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the moderation pages.
object `ComposableSingletons$AdminPagesModerationKt` {
    /**
     * Fields 1 to 3 take a LazyItemScope receiver. Fields 4, 5, 8, 9 and 12 take a RowScope
     * receiver. Fields 6, 7, 10 and 11 take only the Composer and the change flags.
     */
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(501618481, false, `ComposableSingletons$AdminPagesModerationKt$1`)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1671532463, false, `ComposableSingletons$AdminPagesModerationKt$5`)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_3: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1339691466, false, `ComposableSingletons$AdminPagesModerationKt$6`)
            as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2132363624, false, `ComposableSingletons$AdminPagesModerationKt$7`)
            as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1604969574, false, `ComposableSingletons$AdminPagesModerationKt$8`)
            as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(552289439, false, `ComposableSingletons$AdminPagesModerationKt$9`)
            as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(815986464, false, `ComposableSingletons$AdminPagesModerationKt$10`)
            as Function2<Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1238312783, false, `ComposableSingletons$AdminPagesModerationKt$11`)
            as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1218771661, false, `ComposableSingletons$AdminPagesModerationKt$12`)
            as Function3<RowScope, Composer, Int, Unit>

    /**
     * Field numbers do not follow the wrapped objects' suffixes: lambda_2 to lambda_9 wrap $5 to
     * $12, and lambda_10 to lambda_12 wrap $2 to $4. Match a field to its content by the object it
     * references, not by its position.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1732903160, false, `ComposableSingletons$AdminPagesModerationKt$2`)
            as Function2<Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1742673721, false, `ComposableSingletons$AdminPagesModerationKt$3`)
            as Function2<Composer, Int, Unit>

    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1551925528, false, `ComposableSingletons$AdminPagesModerationKt$4`)
            as Function3<RowScope, Composer, Int, Unit>
}
