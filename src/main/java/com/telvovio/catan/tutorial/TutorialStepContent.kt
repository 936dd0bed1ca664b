package com.telvovio.catan.tutorial

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovio.catan.R
import com.telvovio.catan.engine.LegalMoves
import com.telvovio.catan.model.ResourceType
import com.telvovio.catan.ui.theme.CatanColors

/**
 * Shows the coach text for one tutorial step: the title, the body, and the resource or cost row
 * for the steps that have one.
 */
@Composable
internal fun TutorialStepContent(
    animatedContentScope: AnimatedContentScope,
    step: TutorialStep,
    context: Context
) {
    // Title and body both come from stepCopy, so every step needs an entry there even when it
    // shows no extra content below.
    val copy = stepCopy(step)
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(copy.titleRes),
            style = MaterialTheme.typography.titleSmall,
            color = CatanColors.brassLight,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = stringResource(copy.bodyRes),
            style = MaterialTheme.typography.bodySmall,
            color = CatanColors.parchmentCream.copy(alpha = 0.94f)
        )
        // Extra content only for the welcome and build steps
        when (step) {
            TutorialStep.WELCOME -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every ResourceType entry gets an equal-width tile from weight(1f), and the Row
                // never wraps. Each added enum entry makes every tile narrower.
                ResourceType.entries.forEach { res ->
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        color = CatanColors.walnutMid,
                        border = BorderStroke(
                            1.dp,
                            CatanColors.brassGold.copy(alpha = 0.45f)
                        )
                    ) {
                        ResourceLabel(res, context)
                    }
                }
            }
            TutorialStep.BUILD -> Column(
                modifier = Modifier.padding(top = 2.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The costs are read from the LegalMoves constants instead of being written out
                // here, so this row follows whatever those constants hold.
                BuildCostCoachRow(
                    stringResource(R.string.road),
                    LegalMoves.ROAD_COST
                )
                BuildCostCoachRow(
                    stringResource(R.string.settlement),
                    LegalMoves.SETTLEMENT_COST
                )
            }
            else -> Unit
        }
    }
}
