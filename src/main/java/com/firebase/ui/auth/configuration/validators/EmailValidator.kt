package com.firebase.ui.auth.configuration.validators

import android.util.Patterns
import com.firebase.ui.auth.configuration.string_provider.DefaultAuthUIStringProvider

/**
 * An empty value and one that is not an email address are errors, each with its own message.
 */
class EmailValidator(private val stringProvider: DefaultAuthUIStringProvider) : FieldValidator() {
    override fun findError(value: String): String? = when {
        value.isEmpty() -> stringProvider.missingEmailAddress
        !Patterns.EMAIL_ADDRESS.matcher(value).matches() -> stringProvider.invalidEmailAddress
        else -> null
    }
}
