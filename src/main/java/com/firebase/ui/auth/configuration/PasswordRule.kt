/*
 * Each rule pairs a check on the raw password with the message for breaking it. PasswordValidator
 * tries the rules in list order and reports the first one whose isValid returns false. It asks
 * that rule for its text through the string provider.
 */
package com.firebase.ui.auth.configuration

import com.firebase.ui.auth.configuration.string_provider.DefaultAuthUIStringProvider

/**
 * A rule that a password must meet, with the message shown when it does not.
 */
sealed class PasswordRule {
    abstract fun isValid(password: String): Boolean

    abstract fun getErrorMessage(stringProvider: DefaultAuthUIStringProvider): String

    class MinimumLength(val value: Int) : PasswordRule() {
        /**
         * Length counts chars, so MinimumLength(8) accepts an eight-character password (8 >= 8)
         * and rejects "abc" (3 < 8).
         */
        override fun isValid(password: String) = password.length >= value

        override fun getErrorMessage(stringProvider: DefaultAuthUIStringProvider) =
            stringProvider.passwordTooShort(value)
    }

    object RequireUppercase : PasswordRule() {
        override fun isValid(password: String) = password.any { it.isUpperCase() }

        override fun getErrorMessage(stringProvider: DefaultAuthUIStringProvider) =
            stringProvider.passwordMissingUppercase
    }

    object RequireLowercase : PasswordRule() {
        override fun isValid(password: String) = password.any { it.isLowerCase() }

        override fun getErrorMessage(stringProvider: DefaultAuthUIStringProvider) =
            stringProvider.passwordMissingLowercase
    }
}
