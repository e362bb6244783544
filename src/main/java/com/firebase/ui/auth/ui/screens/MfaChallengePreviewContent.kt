/*
 * Supplies preview content that renders the default MFA challenge screen for an SMS factor with a
 * partly masked phone number.
 */
@file:Suppress("ktlint")

package com.firebase.ui.auth.ui.screens

import androidx.compose.runtime.Composable
import com.firebase.ui.auth.configuration.MfaFactor
import com.firebase.ui.auth.mfa.MfaChallengeContentState

internal val mfaChallengePreviewContent: @Composable () -> Unit = {
    val state = MfaChallengeContentState(
        MfaFactor.Sms,
        "+1\u2022\u2022\u2022\u2022\u2022\u2022890",
    )
    DefaultMfaChallengeContent(state)
}
