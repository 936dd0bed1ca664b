package com.telvovio.catan.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.telvovio.catan.model.PublicPlayerInfo

class SpecialAwardCardsKtExternalSyntheticLambda5(
    val info: PublicPlayerInfo,
    val index: Int,
    val otherInfo: PublicPlayerInfo,
    val otherIndex: Int,
    val callback: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * The other values are captured at construction. The casts throw unless the first argument is
     * a Composer and the second an Int.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return `$r8$lambda$6oPpoPBHFAGHHSYlQ5pChlnrs5E`(info, index, otherInfo, otherIndex, callback, modifier, changed, changed1, obj as Composer, obj2 as Int)
    }
}
