package com.firebase.ui.auth.configuration.validators

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Validates a field's value. [hasError] and [errorMessage] report the result of the last
 * [validate]; they are Compose state, so a field that reads them recomposes when they change.
 */
abstract class FieldValidator {
    var hasError by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf("")
        private set

    /** Returns the message for what is wrong with [value], or null when it is valid. */
    protected abstract fun findError(value: String): String?

    /** Validates [value] and returns true when it is valid. */
    fun validate(value: String): Boolean {
        val message = findError(value)
        hasError = message != null
        errorMessage = message.orEmpty()
        return message == null
    }
}
