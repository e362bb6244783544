/*
 * Draws the MFA challenge purely from an MfaChallengeContentState: every value it shows comes from
 * the state, and every button calls one of the state's callbacks, so whoever owns the state runs
 * the flow. The column stacks the factor's prompt, the code field, an optional error, a progress
 * indicator while loading, Verify, an SMS-only Resend and Cancel.
 */
package com.firebase.ui.auth.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.firebase.ui.auth.R
import com.firebase.ui.auth.configuration.MfaFactor
import com.firebase.ui.auth.mfa.MfaChallengeContentState
import com.firebase.ui.auth.ui.components.AuthTextField

/**
 * The MFA challenge's default UI: the prompt, the code field, the error, Verify, Resend for SMS
 * and Cancel.
 */
@Composable
fun DefaultMfaChallengeContent(state: MfaChallengeContentState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            if (state.factorType == MfaFactor.Sms) {
                // A null masked number becomes an empty string in the prompt.
                stringResource(R.string.auth_mfa_sms_prompt, state.maskedPhoneNumber.orEmpty())
            } else {
                stringResource(R.string.auth_mfa_totp_prompt)
            }
        )
        // The field shows state.code and reports edits through onCodeChange; like Verify, it is
        // disabled while loading.
        AuthTextField(
            value = state.code,
            onValueChange = state.onCodeChange,
            label = { Text(stringResource(R.string.auth_mfa_code_label)) },
            enabled = !state.isLoading,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.isLoading) {
            CircularProgressIndicator()
        }
        Button(onClick = state.onVerify, enabled = !state.isLoading) {
            Text(stringResource(R.string.auth_mfa_verify))
        }
        // Resend appears only for SMS with a resend callback, and reading onResend after the null
        // check lets it be passed as a non-null click handler.
        if (state.factorType == MfaFactor.Sms && state.onResend != null) {
            // Enabled only when the countdown is 0; while it runs, the label shows the seconds
            // left, for example "Resend code in 30 s" for 30.
            TextButton(onClick = state.onResend, enabled = state.resendTimerSeconds == 0) {
                Text(
                    if (state.resendTimerSeconds > 0) {
                        stringResource(R.string.auth_mfa_resend_in, state.resendTimerSeconds)
                    } else {
                        stringResource(R.string.auth_mfa_resend)
                    }
                )
            }
        }
        // Cancel stays enabled even while loading.
        TextButton(onClick = state.onCancel) {
            Text(stringResource(R.string.auth_mfa_cancel))
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewMfaChallengeContent() {
    mfaChallengePreviewContent()
}
