package com.firebase.ui.auth.configuration

/**
 * The kinds of second factor that a multi-factor sign-in can be finished with.
 */
enum class MfaFactor {
    Sms,
    Totp
}
