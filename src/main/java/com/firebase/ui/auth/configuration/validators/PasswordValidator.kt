package com.firebase.ui.auth.configuration.validators

import com.firebase.ui.auth.configuration.PasswordRule
import com.firebase.ui.auth.configuration.string_provider.DefaultAuthUIStringProvider

/**
 * A password is valid when it meets every rule; the first rule that it breaks gives the message.
 */
class PasswordValidator(
    private val stringProvider: DefaultAuthUIStringProvider,
    private val rules: List<PasswordRule>
) : FieldValidator() {
    override fun findError(value: String): String? =
        rules.firstOrNull { !it.isValid(value) }?.getErrorMessage(stringProvider)
}
