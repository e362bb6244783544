package com.firebase.ui.auth.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.firebase.ui.auth.R
import com.firebase.ui.auth.configuration.PasswordRule
import com.firebase.ui.auth.configuration.string_provider.DefaultAuthUIStringProvider
import com.firebase.ui.auth.configuration.validators.EmailValidator
import com.firebase.ui.auth.configuration.validators.FieldValidator
import com.firebase.ui.auth.configuration.validators.PasswordValidator

/**
 * Custom text field for auth that wraps the Material 3 TextField and provides:
 * - support for displaying the error message from the validator (hasError)
 * - control over password/secure fields (password toggle)
 * - a shared validator via FieldValidator
 * - customize component params with overrides
 */
@Composable
fun AuthTextField(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    label: (@Composable () -> Unit)? = null,
    isSecureTextField: Boolean = false,
    enabled: Boolean = true,
    // Consuming app can override internal state by passing isError
    isError: Boolean? = null,
    // Consuming app can override error message by passing errorMessage
    errorMessage: String? = null,
    validator: FieldValidator? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    // Can override default leadingIcon by passing a leadingIcon
    leadingIcon: @Composable (() -> Unit)? = null,
    // Can override default trailingIcon by passing a trailingIcon
    trailingIcon: @Composable (() -> Unit)? = null
) {
    // Set default to hide/show icon for password, everyone else uses the trailing icon provided by the app
    var passwordVisible by remember { mutableStateOf(false) }
    // If custom keyboardOptions are passed, use them, else pick email (next) or password (done) options
    val autoKeyboardOptions = remember(validator, isSecureTextField, keyboardOptions) {
        // Any options equal to KeyboardOptions.Default count as "not passed", so a caller cannot
        // force the default keyboard on an email or secure field. The email check comes first, so
        // a secure field with an EmailValidator gets the email keyboard with Next.
        if (keyboardOptions != KeyboardOptions.Default) {
            keyboardOptions
        } else if (validator is EmailValidator) {
            KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            )
        } else if (isSecureTextField) {
            KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            )
        } else {
            keyboardOptions
        }
    }
    val authTextFieldModifier = modifier.fillMaxWidth()
    // If hasError (invalid) is passed, use it, else use the validator hasError
    val hasError = isError ?: (validator?.hasError ?: false)
    /*
     * If the field is password, handle the visual transformation and trailing icon:
     *   - show a password visibility toggle
     *   - if passwordVisible, show the text plainly, else mask it
     */
    val visualTransformationState = if (isSecureTextField && !passwordVisible) {
        PasswordVisualTransformation()
    } else {
        visualTransformation
    }
    // A caller's leadingIcon wins. Otherwise email takes priority over secure, and any other field
    // gets no leading icon.
    val defaultLeadingIcon: (@Composable (() -> Unit))? = leadingIcon ?: when {
        validator is EmailValidator ->
            // Material icon for email
            ({
                Icon(
                    imageVector = Icons.Default.Email,
                    contentDescription = stringResource(R.string.auth_textfield_email_label),
                )
            })
        isSecureTextField ->
            // Material icon for password
            ({
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = stringResource(R.string.auth_textfield_password_label),
                )
            })
        else -> null
    }
    // A custom trailingIcon replaces the visibility toggle entirely, so a secure field given one
    // cannot be unmasked. Non-secure fields without one still get a lambda that draws nothing.
    val defaultTrailingIcon: @Composable () -> Unit = trailingIcon ?: {
        if (isSecureTextField) {
            IconButton(
                onClick = {
                    passwordVisible = !passwordVisible
                }
            ) {
                Icon(
                    imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (passwordVisible) {
                        "Hide password"
                    } else {
                        "Show password"
                    }
                )
            }
        }
    }

    // The caller's onValueChange runs before validate, so the validator only ever sees typed
    // values; the initial value is never validated. The message below the field appears only while
    // the validator reports an error. isError = true without a validator turns the field red but
    // shows no text, and errorMessage is never shown while the validator has no error.
    TextField(
        value = value,
        onValueChange = {
            onValueChange(it)
            validator?.validate(it)
        },
        modifier = authTextFieldModifier,
        enabled = enabled,
        readOnly = false,
        label = label,
        leadingIcon = defaultLeadingIcon,
        trailingIcon = defaultTrailingIcon,
        supportingText = {
            if (validator?.hasError == true) {
                /*
                 * Prefer the consumer-provided errorMessage when present,
                 * otherwise use the validator's error message.
                 */
                Text(text = errorMessage ?: validator.errorMessage)
            }
        },
        isError = hasError,
        visualTransformation = visualTransformationState,
        keyboardOptions = autoKeyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true
    )
}

@Preview(showBackground = true)
@Composable
fun PreviewAuthTextField() {
    var nameTextValue by remember { mutableStateOf("") }
    var emailTextValue by remember { mutableStateOf("") }
    var passwordTextValue by remember { mutableStateOf("") }

    // Shared validators
    val context = LocalContext.current
    // The validators are remembered so their error state survives recomposition. A new instance
    // per recomposition would clear hasError after every edit.
    val emailValidator = remember { EmailValidator(DefaultAuthUIStringProvider(context)) }
    val passwordValidator = remember {
        PasswordValidator(
            DefaultAuthUIStringProvider(context),
            listOf(
                PasswordRule.MinimumLength(8),
                PasswordRule.RequireUppercase,
                PasswordRule.RequireLowercase
            )
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No validator here, so this field never shows an error and gets no default icons,
        // keyboard type or IME action.
        AuthTextField(
            value = nameTextValue,
            onValueChange = { nameTextValue = it },
            label = { Text(stringResource(R.string.auth_textfield_name_label)) }
        )
        Spacer(modifier = Modifier.height(16.dp))
        // This leadingIcon replaces the default email icon, which would otherwise carry a content
        // description.
        AuthTextField(
            value = emailTextValue,
            onValueChange = { emailTextValue = it },
            label = { Text(stringResource(R.string.auth_textfield_email_label)) },
            validator = emailValidator,
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Email,
                    contentDescription = null
                )
            }
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Secure with a validator: the password keyboard with Done, masking on, and the visibility
        // toggle kept because no trailingIcon is passed.
        AuthTextField(
            value = passwordTextValue,
            onValueChange = { passwordTextValue = it },
            label = { Text(stringResource(R.string.auth_textfield_password_label)) },
            isSecureTextField = true,
            validator = passwordValidator,
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null
                )
            }
        )
    }
}
