/*
 * Lists the two special awards, each tying a card drawable to its title, requirement and
 * description string resources.
 */
package com.telvovio.catan.ui.components

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.telvovio.catan.R

enum class SpecialAwardType(
    @DrawableRes val drawableRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val requirementRes: Int,
    @StringRes val descriptionRes: Int
) {
    LONGEST_ROAD(
        drawableRes = R.drawable.card_longest_road,
        titleRes = R.string.longest_road,
        requirementRes = R.string.award_longest_road_req,
        descriptionRes = R.string.award_longest_road_desc
    ),
    LARGEST_ARMY(
        drawableRes = R.drawable.card_largest_army,
        titleRes = R.string.largest_army,
        requirementRes = R.string.award_largest_army_req,
        descriptionRes = R.string.award_largest_army_desc
    )
}
