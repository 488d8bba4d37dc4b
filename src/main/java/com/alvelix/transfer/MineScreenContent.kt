/*
 * Chooses between two layouts from ui.account.signedIn and owns no state itself: every
 * MutableState is hoisted from the caller, and the composable only reads or writes it. The
 * signed-in path reads ui.account and ui.stats and writes draft and editing when the edit button
 * is tapped. The signed-out path writes nameInput, passInput and registerMode as the user types or
 * toggles, and hands their current values to vm.signIn. Recomposition after vm updates ui is what
 * swaps one layout for the other.
 */
package com.alvelix.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Account card of the "mine" screen: the signed-in profile with its stats,
 * or the sign-in / register form when no account is signed in.
 */
@Composable
internal fun MineScreenContent(
    ui: UiState,
    draft: MutableState<String>,
    since: String,
    editing: MutableState<Boolean>,
    vm: BeamViewModel,
    registerMode: MutableState<Boolean>,
    nameInput: MutableState<String>,
    passInput: MutableState<String>
) {
    if (ui.account.signedIn) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Box stacks its children in order, so the 70dp glow is drawn first, under the
                // 58dp tile, and shows as a 6dp ring around it.
                RotatingGlow(Modifier.size(70.dp), ui.account.signedIn)
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .clip(RoundedCornerShape(19.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(BeamCyan.copy(alpha = 0.28f), BeamViolet.copy(alpha = 0.28f))
                            )
                        )
                        .border(1.dp, BeamCyan.copy(alpha = 0.3f), RoundedCornerShape(19.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // take(1) yields the first character, or an empty string for an empty name,
                    // which ifEmpty replaces with "B"; a name "Xy" shows "X".
                    Text(
                        ui.account.name.take(1).ifEmpty { "B" },
                        color = Color(0xFFEAF7FF),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column all the width left over, so the edit button at the
            // row's end keeps its natural size.
            Column(Modifier.weight(1f)) {
                // An empty name shows a fixed placeholder string instead of a blank line.
                Text(
                    ui.account.name.ifEmpty { "\u672a\u547d\u540d" },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                // The account id is concatenated after a fixed prefix with no formatting of its
                // own.
                Text("\u8d26\u53f7 #" + ui.account.id, color = BeamCyan, fontSize = 11.sp)
                Spacer(Modifier.height(2.dp))
                // since is inserted verbatim ahead of the fixed text, so the caller must pass it
                // already formatted.
                Text(
                    since + " \u6ce8\u518c \u00b7 \u6362\u624b\u673a\u767b\u5f55\u4e5f\u80fd\u770b\u5230\u6211\u7684\u53d1\u5e03",
                    color = Color(0xFF9FB6C6),
                    fontSize = 10.5.sp
                )
                // Copying ui.stats into a local lets Kotlin smart-cast it; when it is null the
                // stats row and its spacer are left out entirely.
                val st = ui.stats
                if (st != null) {
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Each count is shown as its plain toString form above a fixed label.
                        MiniStat(st.posts.toString(), "\u53d1\u5e03")
                        MiniStat(st.approved.toString(), "\u5df2\u4e0a\u67b6")
                        MiniStat(st.downloads.toString(), "\u88ab\u4e0b\u8f7d")
                    }
                }
            }
            // Start editing with the current name prefilled
            TextButton(onClick = {
                draft.value = ui.account.name
                editing.value = true
            }) {
                Text("\u4fee\u6539")
            }
        }
    } else {
        Column(Modifier.padding(16.dp)) {
            // registerMode drives both this title and the submit button label, so the two always
            // agree.
            Text(
                if (registerMode.value) "\u6ce8\u518c Beam \u8d26\u53f7" else "\u767b\u5f55 Beam \u8d26\u53f7",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "\u4e0a\u4f20\u793e\u533a\u7684\u6587\u4ef6\u5f52\u5230\u8fd9\u4e2a\u8d26\u53f7\uff1b\u6362\u624b\u673a\u767b\u5f55\u4e5f\u80fd\u770b\u5230\u3001\u80fd\u4e0b\u67b6\u3001\u80fd\u5220\u9664\u3002",
                color = Color(0xFF9FB6C6),
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(14.dp))
            // A change longer than 16 characters is dropped rather than truncated, so pasting 20
            // characters leaves the previous value. No minimum length is checked here.
            AuthField(nameInput.value, "\u6635\u79f0\uff082\u201316 \u4e2a\u5b57\uff09", false) {
                if (it.length <= 16) nameInput.value = it
            }
            Spacer(Modifier.height(10.dp))
            // Same rule as the name field, with a 64-character cap; the third argument differs
            // from the name field's false.
            AuthField(passInput.value, "\u5bc6\u7801\uff08\u81f3\u5c11 6 \u4f4d\uff09", true) {
                if (it.length <= 64) passInput.value = it
            }
            Spacer(Modifier.height(16.dp))
            // The button is disabled while ui.accountBusy is true, so repeated taps cannot call
            // signIn again until the state clears it.
            GradientButton(
                if (registerMode.value) "\u6ce8\u518c\u5e76\u767b\u5f55" else "\u767b\u5f55",
                Modifier.fillMaxWidth(),
                !ui.accountBusy
            ) {
                // The raw inputs go to the view model unchanged, and the registerMode flag selects
                // between registering and signing in.
                vm.signIn(nameInput.value, passInput.value, registerMode.value)
            }
            Spacer(Modifier.height(10.dp))
            // Toggling the mode also clears the typed password
            Text(
                if (registerMode.value) "\u5df2\u6709\u8d26\u53f7\uff1f\u70b9\u8fd9\u91cc\u767b\u5f55"
                else "\u8fd8\u6ca1\u6709\u8d26\u53f7\uff1f\u70b9\u8fd9\u91cc\u6ce8\u518c",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The flip takes effect on the next recomposition, swapping the title,
                        // button label and this link's text together.
                        registerMode.value = !registerMode.value
                        passInput.value = ""
                    },
                color = BeamCyan,
                fontSize = 11.5.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
