/*
 * Stand-in for the Firebase Authentication SDK (com.google.firebase.auth), a sign-in service that
 * no reachable registry serves. It holds only what the library calls and what a caller needs to
 * make those objects, and does the work itself: each send makes a new verification id and a random
 * 6-digit code delivered to the phone's inbox in [Phones], each TOTP enrollment has its own secret
 * and authenticator, and a sign-in succeeds only for the right code.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private val random = SecureRandom()

/** One app's sign-in service; a code counts only with the instance that sent it. */
class FirebaseAuth {
    // The code sent under each verification id, with the session that it was sent for.
    internal val sentCodes = ConcurrentHashMap<String, Pair<MultiFactorSession, String>>()

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser)

class MultiFactorSession

abstract class MultiFactorInfo(val factorId: String)

class PhoneMultiFactorInfo(val phoneNumber: String) : MultiFactorInfo(PhoneMultiFactorGenerator.FACTOR_ID)

/** A TOTP enrollment, with the secret that it shares with the user's authenticator app. */
class TotpMultiFactorInfo(val uid: String) : MultiFactorInfo(TotpMultiFactorGenerator.FACTOR_ID) {
    private val secret = ByteArray(20).also { random.nextBytes(it) }

    /** The code that the authenticator shows now. */
    fun authenticatorCode(): String = codeAt(System.currentTimeMillis() / 30_000)

    // The previous step's code is still taken, as authenticators allow for a code typed late.
    internal fun accepts(code: String): Boolean {
        val step = System.currentTimeMillis() / 30_000
        return code == codeAt(step) || code == codeAt(step - 1)
    }

    // RFC 6238: HMAC-SHA1 of the step number, 30-second steps, 6 digits.
    private fun codeAt(step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash.last().toInt() and 0xf
        return "%06d".format((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000)
    }
}

sealed class MultiFactorAssertion

private class PhoneAssertion(val credential: PhoneAuthCredential) : MultiFactorAssertion()

private class TotpAssertion(val enrollmentId: String, val code: String) : MultiFactorAssertion()

/** What a sign-in that needs a second factor hands the app: the user's enrolled factors. */
class MultiFactorResolver(
    private val uid: String,
    val hints: List<MultiFactorInfo>,
    val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
) {
    val session = MultiFactorSession()

    fun resolveSignIn(assertion: MultiFactorAssertion): Task<AuthResult> {
        val valid = when (assertion) {
            is PhoneAssertion -> assertion.credential.let {
                firebaseAuth.sentCodes[it.verificationId] == (session to it.smsCode)
            }
            is TotpAssertion -> hints.any {
                it is TotpMultiFactorInfo && it.uid == assertion.enrollmentId && it.accepts(assertion.code)
            }
        }
        return if (valid) {
            Tasks.forResult(AuthResult(FirebaseUser(uid)))
        } else {
            Tasks.forException(FirebaseException("The verification code is invalid."))
        }
    }
}

class PhoneAuthCredential(val verificationId: String, val smsCode: String)

class PhoneAuthOptions private constructor(
    val auth: FirebaseAuth,
    val hint: PhoneMultiFactorInfo,
    val session: MultiFactorSession,
    val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var hint: PhoneMultiFactorInfo? = null
        private var session: MultiFactorSession? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setMultiFactorHint(hint: PhoneMultiFactorInfo) = apply { this.hint = hint }

        fun setMultiFactorSession(session: MultiFactorSession) = apply { this.session = session }

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        // Codes are delivered at once here, so there is no wait for automatic retrieval to time.
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        fun build() = PhoneAuthOptions(auth, requireNotNull(hint), requireNotNull(session), requireNotNull(callbacks))
    }

    companion object {
        fun newBuilder(auth: FirebaseAuth = FirebaseAuth.getInstance()) = Builder(auth)
    }
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val phoneNumber = options.hint.phoneNumber
            if (!phoneNumber.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
                options.callbacks.onVerificationFailed(
                    FirebaseException("The format of the phone number provided is incorrect.")
                )
                return
            }
            val verificationId = UUID.randomUUID().toString()
            val code = "%06d".format(random.nextInt(1_000_000))
            options.auth.sentCodes[verificationId] = options.session to code
            Phones.inbox[phoneNumber] = code
            options.callbacks.onCodeSent(verificationId, ForceResendingToken())
            if (phoneNumber in Phones.readingOwnSms) {
                options.callbacks.onVerificationCompleted(PhoneAuthCredential(verificationId, code))
            }
        }

        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}

object PhoneMultiFactorGenerator {
    const val FACTOR_ID = "phone"

    fun getAssertion(credential: PhoneAuthCredential): MultiFactorAssertion = PhoneAssertion(credential)
}

object TotpMultiFactorGenerator {
    const val FACTOR_ID = "totp"

    fun getAssertionForSignIn(enrollmentId: String, oneTimePassword: String): MultiFactorAssertion =
        TotpAssertion(enrollmentId, oneTimePassword)
}

/** Stand-in for the users' phones: each number's inbox keeps the last code sent to it. */
object Phones {
    internal val inbox = ConcurrentHashMap<String, String>()
    internal val readingOwnSms: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The last code sent to [phoneNumber], as its owner reads it. */
    fun lastCode(phoneNumber: String): String? = inbox[phoneNumber]

    /** From now on the phone of [phoneNumber] reads its own SMS, so each send verifies at once. */
    fun readOwnSms(phoneNumber: String) {
        readingOwnSms += phoneNumber
    }
}
