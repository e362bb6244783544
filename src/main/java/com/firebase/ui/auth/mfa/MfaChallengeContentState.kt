package com.firebase.ui.auth.mfa

import com.firebase.ui.auth.configuration.MfaFactor

/**
 * What the MFA challenge shows and the actions it offers, handed to the default or a custom
 * content.
 *
 * @param maskedPhoneNumber The phone number that the SMS code goes to, masked; null for TOTP
 * @param resendTimerSeconds Seconds left before a new code can be sent
 * @param onResend Sends a new SMS code; null when the factor has no resend
 */
data class MfaChallengeContentState(
    val factorType: MfaFactor,
    val maskedPhoneNumber: String?,
    val isLoading: Boolean = false,
    val error: String? = null,
    val code: String = "",
    val resendTimerSeconds: Int = 0,
    val onCodeChange: (String) -> Unit = {},
    val onVerify: () -> Unit = {},
    val onResend: (() -> Unit)? = null,
    val onCancel: () -> Unit = {}
)
