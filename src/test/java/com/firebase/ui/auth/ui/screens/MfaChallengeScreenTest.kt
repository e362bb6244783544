/*
 * Tests MfaChallengeScreen against the auth classes in com.google.firebase.auth, which keep each
 * sent code per FirebaseAuth and deliver it to Phones. show builds a resolver with a fixed uid and
 * one factor, and the callbacks record sign-ins, errors and cancel. The tests cover an SMS sent on
 * entry, wrong codes and unsendable numbers, automatic verification, the resend countdown, TOTP,
 * cancel and custom content.
 */
package com.firebase.ui.auth.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.firebase.ui.auth.mfa.MfaChallengeContentState
import com.firebase.ui.auth.mfa.maskPhoneNumber
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.MultiFactorInfo
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.auth.PhoneMultiFactorInfo
import com.google.firebase.auth.Phones
import com.google.firebase.auth.TotpMultiFactorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MfaChallengeScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val phone = "+1234567890"
    private val signedIn = mutableListOf<String>()
    private val errors = mutableListOf<Exception>()
    private var cancelled = false

    /**
     * The same auth goes to the resolver and the screen, because the resolver checks SMS codes
     * against its own auth's sentCodes.
     */
    private fun show(
        hint: MultiFactorInfo,
        auth: FirebaseAuth = FirebaseAuth.getInstance(),
        content: @Composable ((MfaChallengeContentState) -> Unit)? = null
    ) =
        rule.setContent {
            MfaChallengeScreen(
                resolver = MultiFactorResolver("ada", listOf(hint), auth),
                auth = auth,
                onSuccess = { result: AuthResult -> signedIn += result.user.uid },
                onCancel = { cancelled = true },
                onError = { errors += it },
                content = content
            )
        }

    /**
     * Replacement overwrites any earlier code, and waitForIdle lets the verification task's result
     * reach the callbacks before the test asserts.
     */
    private fun verify(code: String) {
        rule.onNodeWithText("Verification code").performTextReplacement(code)
        rule.onNodeWithText("Verify").performClick()
        rule.waitForIdle()
    }

    @Test
    fun smsCodeSentOnEntrySignsIn() {
        show(PhoneMultiFactorInfo(phone))
        // "+1234567890" has 11 characters: the first two and last three stay, and the 6 between
        // become bullets.
        rule.onNodeWithText("Enter the code sent to +1••••••890").assertExists()
        verify(Phones.lastCode(phone)!!)
        assertEquals(listOf("ada"), signedIn)
    }

    @Test
    fun smsChallengeRunsThroughThePassedAuthInstance() {
        // Uses a new FirebaseAuth instead of getInstance, so the code counts only if the screen
        // sent it through this instance.
        show(PhoneMultiFactorInfo(phone), FirebaseAuth())
        verify(Phones.lastCode(phone)!!)
        assertEquals(listOf("ada"), signedIn)
    }

    @Test
    fun wrongSmsCodeShowsErrorAndCallsOnError() {
        show(PhoneMultiFactorInfo(phone))
        // resolveSignIn fails with this message when the code does not match; the screen shows it
        // and calls onError once.
        verify("wrong")
        rule.onNodeWithText("The verification code is invalid.").assertExists()
        assertEquals(1, errors.size)
        assertEquals(emptyList<String>(), signedIn)
    }

    @Test
    fun failedSendShowsErrorAndVerifyHasNoVerificationId() {
        // "555-0100" lacks the + and digits that the send requires, so onVerificationFailed runs
        // and no code is sent. Verifying then fails without a verification id, which is the second
        // error.
        show(PhoneMultiFactorInfo("555-0100"))
        rule.onNodeWithText("The format of the phone number provided is incorrect.").assertExists()
        verify("123456")
        rule.onNodeWithText("No verification ID available").assertExists()
        assertEquals(2, errors.size)
    }

    @Test
    fun automaticallyVerifiedCodeSignsInWithoutTyping() {
        // Set before show, so the send the screen makes on entry completes verification itself and
        // signs in without any code being typed.
        Phones.readOwnSms("+15550100")
        show(PhoneMultiFactorInfo("+15550100"))
        rule.waitForIdle()
        assertEquals(listOf("ada"), signedIn)
    }

    @Test
    fun resendWaitsThirtySecondsThenSendsANewCode() {
        // With the clock stopped, each advance steps the countdown; one frame composes the screen
        // and starts the countdown at 30.
        rule.mainClock.autoAdvance = false
        show(PhoneMultiFactorInfo(phone))
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("Resend code in 30 s").assertIsNotEnabled()
        // Each tick also waits for the frame that restarts the countdown, so 30 ticks take a little over 30 s.
        rule.mainClock.advanceTimeBy(28_000)
        rule.onNodeWithText("Resend code in", substring = true).assertIsNotEnabled()
        // 28 s plus 3 s passes the end of the countdown, which enables the button and shows the
        // plain label.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("Resend code").assertIsEnabled().performClick()
        // After a resend, the countdown restarts at 30.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("Resend code in 30 s").assertIsNotEnabled()
        // Restored so that verify's waitForIdle can run frames; lastCode now returns the resent
        // code.
        rule.mainClock.autoAdvance = true
        verify(Phones.lastCode(phone)!!)
        assertEquals(listOf("ada"), signedIn)
    }

    @Test
    fun totpCodeFromTheAuthenticatorSignsIn() {
        val totp = TotpMultiFactorInfo("totp-1")
        show(totp)
        rule.onNodeWithText("Enter the code from your authenticator app").assertExists()
        rule.onAllNodesWithText("Resend", substring = true).assertCountEquals(0)
        // Uses a code other than the one the authenticator shows now, so the verification is
        // rejected.
        verify("000000".takeIf { it != totp.authenticatorCode() } ?: "999999")
        rule.onNodeWithText("The verification code is invalid.").assertExists()
        verify(totp.authenticatorCode())
        assertEquals(listOf("ada"), signedIn)
    }

    @Test
    fun cancelCallsOnCancel() {
        show(PhoneMultiFactorInfo(phone))
        rule.onNodeWithText("Cancel").performClick()
        assertTrue(cancelled)
    }

    @Test
    fun customContentReplacesTheDefaultAndDrivesTheFlow() {
        // The custom content gets the state in place of the default UI. Fill feeds the inbox code
        // through onCodeChange, the text reads it back from state.code, and Go calls onVerify.
        show(PhoneMultiFactorInfo(phone)) { state ->
            Column {
                Text("Code: ${state.code}, resend in ${state.resendTimerSeconds}")
                Button(onClick = { state.onCodeChange(Phones.lastCode(phone)!!) }) { Text("Fill") }
                Button(onClick = state.onVerify) { Text("Go") }
            }
        }
        rule.onAllNodesWithText("Verify").assertCountEquals(0)
        rule.onNodeWithText("Fill").performClick()
        rule.onNodeWithText("Code: ${Phones.lastCode(phone)}", substring = true).assertExists()
        rule.onNodeWithText("Go").performClick()
        rule.waitForIdle()
        assertEquals(listOf("ada"), signedIn)
    }

    @Test
    fun previewShowsTheMaskedNumber() {
        assertEquals("+1••••••890", maskPhoneNumber(phone))
        // Five characters or fewer are returned unmasked.
        assertEquals("+1234", maskPhoneNumber("+1234"))
        rule.setContent { PreviewMfaChallengeContent() }
        rule.onNodeWithText("Enter the code sent to +1••••••890").assertExists()
    }
}
