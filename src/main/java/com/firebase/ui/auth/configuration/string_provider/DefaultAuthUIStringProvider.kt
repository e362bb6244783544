/*
 * Reads the validators' messages from string resources through the Context it is given. Each
 * property getter calls getString on every access instead of caching the text.
 */
package com.firebase.ui.auth.configuration.string_provider

import android.content.Context
import com.firebase.ui.auth.R

/**
 * The validators' messages, read from the library's string resources.
 */
class DefaultAuthUIStringProvider(private val context: Context) {
    val missingEmailAddress: String
        get() = context.getString(R.string.auth_error_missing_email)
    val invalidEmailAddress: String
        get() = context.getString(R.string.auth_error_invalid_email)
    val passwordMissingUppercase: String
        get() = context.getString(R.string.auth_error_password_missing_uppercase)
    val passwordMissingLowercase: String
        get() = context.getString(R.string.auth_error_password_missing_lowercase)

    /**
     * The length is formatted into the message, so MinimumLength(8) gets the text that the tests
     * expect for eight characters.
     */
    fun passwordTooShort(minimumLength: Int): String =
        context.getString(R.string.auth_error_password_too_short, minimumLength)
}
