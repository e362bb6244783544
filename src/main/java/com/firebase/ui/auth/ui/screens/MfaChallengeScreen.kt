/*
 * Runs a second-factor sign-in challenge in Compose. It takes the first hint from the
 * MultiFactorResolver, sends an SMS code through PhoneAuthProvider when that hint is a phone
 * factor, and finishes sign-in with a phone or TOTP assertion built from the entered code. The
 * verification callbacks, the verify and resend actions and a one-second countdown effect all
 * write to the same Compose state holders. Those values are packed into an
 * MfaChallengeContentState and passed to the caller's content lambda or to
 * DefaultMfaChallengeContent. Verifying an SMS code needs onCodeSent to have stored a verification
 * ID first.
 */
package com.firebase.ui.auth.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.firebase.ui.auth.configuration.MfaFactor
import com.firebase.ui.auth.mfa.MfaChallengeContentState
import com.firebase.ui.auth.mfa.maskPhoneNumber
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneMultiFactorGenerator
import com.google.firebase.auth.PhoneMultiFactorInfo
import com.google.firebase.auth.TotpMultiFactorGenerator
import com.google.firebase.auth.TotpMultiFactorInfo

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Main MFA challenge screen that handles multi-factor authentication.
 * 
 * This screen handles the complete MFA resolution flow:
 * 1. Sends a verification code when the first registered second factor is a phone factor
 * 2. For SMS: Shows code input field with resend option
 * 3. For TOTP: Shows code input field
 * 4. Completes sign-in once valid code is provided
 * 
 * @param resolver The MultiFactorResolver from a MultiFactorException during sign-in
 * @param auth The FirebaseAuth instance
 * @param onSuccess Called with the AuthResult after successful MFA verification
 * @param onCancel Called when user cancels MFA challenge
 * @param onError Called when an error occurs during MFA verification
 * @param content Optional custom content composable to replace the default UI.
 *                Provides access to all MFA state and actions through [MfaChallengeContentState].
 */
@Composable
fun MfaChallengeScreen(
    resolver: MultiFactorResolver,
    auth: FirebaseAuth,
    onSuccess: (AuthResult) -> Unit,
    onCancel: () -> Unit,
    onError: (Exception) -> Unit = {},
    content: @Composable ((MfaChallengeContentState) -> Unit)? = null
) {
    // This scope is tied to the composition, so coroutines launched from callbacks and actions are
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    
    // Held with remember, so it lasts only while the composition is retained, unlike code and
    // resendTimerSeconds, which are saved.
    var verificationId by remember { mutableStateOf<String?>(null) }
    var code by rememberSaveable { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Zero means a resend is allowed; each onCodeSent sets it to 30.
    var resendTimerSeconds by rememberSaveable { mutableIntStateOf(0) }
    
    // Timer for resend button
    LaunchedEffect(resendTimerSeconds) {
        // The decrement below changes the effect's key, so the effect restarts and counts down one
        // second per step, for example 30, 29, and so on until 0, where it stops.
        if (resendTimerSeconds > 0) {
            delay(1000)
            resendTimerSeconds--
        }
    }
    
    // Get the first enrolled factor from hints
    val firstHint = resolver.hints.firstOrNull()
    
    // Determine factor type and hint info from hint
    val factorType = remember {
        // Computed once, with no keys. A null hint or an unknown factor ID falls back to Sms; then
        // no SMS is sent because the hint is not a PhoneMultiFactorInfo, and onVerify fails on the
        // missing verification ID.
        when (firstHint?.factorId) {
            PhoneMultiFactorGenerator.FACTOR_ID -> MfaFactor.Sms
            TotpMultiFactorGenerator.FACTOR_ID -> MfaFactor.Totp
            else -> MfaFactor.Sms // Default to SMS
        }
    }
    
    // Get masked phone number if SMS factor
    val maskedPhoneNumber = remember {
        // Null for TOTP or unknown factors.
        if (firstHint is PhoneMultiFactorInfo) {
            maskPhoneNumber(firstHint.phoneNumber)
        } else {
            null
        }
    }
    
    // Send SMS code if the first hint is a phone factor
    LaunchedEffect(firstHint) {
        // Keyed on firstHint, so the send runs when the screen enters composition and again only
        // if the first hint changes. isLoading stays true until one of the callbacks resets it.
        if (firstHint is PhoneMultiFactorInfo) {
            isLoading = true
            
            try {
                val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // Called when the credential is obtained without the user typing a code.
                    // Sign-in is then resolved straight away, and isLoading stays true on success.
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                        scope.launch {
                            try {
                                val assertion = PhoneMultiFactorGenerator.getAssertion(credential)
                                val result = resolver.resolveSignIn(assertion).await()
                                onSuccess(result)
                            } catch (e: Exception) {
                                error = e.message
                                onError(e)
                                isLoading = false
                            }
                        }
                    }
                    
                    // Errors from the verification request are shown and also forwarded to the
                    // caller.
                    override fun onVerificationFailed(e: FirebaseException) {
                        error = e.message
                        onError(e)
                        isLoading = false
                    }
                    
                    override fun onCodeSent(
                        id: String,
                        token: PhoneAuthProvider.ForceResendingToken
                    ) {
                        // Stores the ID that onVerify needs to build the credential and starts the
                        // 30-second resend countdown.
                        verificationId = id
                        resendTimerSeconds = 30
                        isLoading = false
                    }
                }
                
                // The hint and the session tie the SMS to the pending sign-in rather than to a new
                // phone sign-in.
                val options = PhoneAuthOptions.newBuilder(auth)
                    .setMultiFactorHint(firstHint)
                    .setMultiFactorSession(resolver.session)
                    .setCallbacks(callbacks)
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .build()
                
                // Results arrive only through the callbacks, so the catch below covers only
                // failures thrown while building or starting the request.
                PhoneAuthProvider.verifyPhoneNumber(options)
            } catch (e: Exception) {
                error = e.message
                onError(e)
                isLoading = false
            }
        }
    }
    
    // Typing clears any error that is shown.
    val onCodeChange: (String) -> Unit = {
        code = it
        error = null
    }
    
    // Runs in the scope so that the awaited Task does not block composition.
    val onVerify: () -> Unit = {
        scope.launch {
            isLoading = true
            
            try {
                val assertion = when (factorType) {
                    MfaFactor.Sms -> {
                        // requireNotNull throws IllegalArgumentException, which the catch below
                        // turns into a shown error.
                        val vid = requireNotNull(verificationId) { "No verification ID available" }
                        val credential = PhoneAuthProvider.getCredential(vid, code)
                        PhoneMultiFactorGenerator.getAssertion(credential)
                    }
                    MfaFactor.Totp -> {
                        // TOTP has no sending step. The enrolled factor's uid plus the typed code
                        // form the assertion.
                        val totpFactorId = (firstHint as? TotpMultiFactorInfo)?.uid
                            ?: throw IllegalArgumentException("No TOTP info available")
                        TotpMultiFactorGenerator.getAssertionForSignIn(totpFactorId, code)
                    }
                }
                
                // await suspends until the Task completes and throws on failure, for example on a
                // wrong code.
                val result = resolver.resolveSignIn(assertion).await()
                onSuccess(result)
                // The error is cleared only after onSuccess returns.
                error = null
            } catch (e: Exception) {
                error = e.message
                onError(e)
            } finally {
                // Unlike the callback paths, finally resets loading after both success and
                // failure.
                isLoading = false
            }
        }
    }
    
    // onResend callback for SMS factor
    val onResend: (() -> Unit)? = if (factorType == MfaFactor.Sms && firstHint is PhoneMultiFactorInfo) {
        {
            // Taps during the countdown do nothing. For TOTP, onResend is null, so content can
            // tell there is no resend action.
            if (resendTimerSeconds == 0) {
                scope.launch {
                    isLoading = true
                    
                    try {
                        // Same callbacks as the first send, except that onCodeSent also clears any
                        // earlier error.
                        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                                scope.launch {
                                    try {
                                        val assertion = PhoneMultiFactorGenerator.getAssertion(credential)
                                        val result = resolver.resolveSignIn(assertion).await()
                                        onSuccess(result)
                                    } catch (e: Exception) {
                                        error = e.message
                                        onError(e)
                                        isLoading = false
                                    }
                                }
                            }
                            
                            override fun onVerificationFailed(e: FirebaseException) {
                                error = e.message
                                onError(e)
                                isLoading = false
                            }
                            
                            override fun onCodeSent(
                                id: String,
                                token: PhoneAuthProvider.ForceResendingToken
                            ) {
                                // The new ID replaces the old one, so onVerify builds its
                                // credential from the latest send.
                                verificationId = id
                                resendTimerSeconds = 30
                                error = null
                                isLoading = false
                            }
                        }
                        
                        val options = PhoneAuthOptions.newBuilder(auth)
                            .setMultiFactorHint(firstHint)
                            .setMultiFactorSession(resolver.session)
                            .setCallbacks(callbacks)
                            .setTimeout(60L, TimeUnit.SECONDS)
                            .build()
                        
                        PhoneAuthProvider.verifyPhoneNumber(options)
                    } catch (e: Exception) {
                        error = e.message
                        onError(e)
                        isLoading = false
                    }
                }
            }
        }
    } else {
        null
    }
    
    // Rebuilt on every recomposition, so the content always receives current values and actions.
    val state = MfaChallengeContentState(
        factorType = factorType,
        maskedPhoneNumber = maskedPhoneNumber,
        isLoading = isLoading,
        error = error,
        code = code,
        resendTimerSeconds = resendTimerSeconds,
        onCodeChange = onCodeChange,
        onVerify = onVerify,
        onResend = onResend,
        onCancel = onCancel
    )
    
    // A custom content lambda replaces the default UI entirely.
    if (content != null) {
        content(state)
    } else {
        DefaultMfaChallengeContent(state)
    }
}
