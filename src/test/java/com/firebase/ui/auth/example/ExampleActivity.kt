/*
 * Shows an app screen that wires the library's pieces together: email and password fields checked
 * by EmailValidator and PasswordValidator, and an MfaChallengeScreen built on a resolver with one
 * phone factor. The validators are made once in onCreate and share one string provider, while the
 * composable state for the fields and the signed-in user lives inside setContent. A successful
 * challenge stores the user's uid, which then appears as a line of text.
 */
package com.firebase.ui.auth.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.firebase.ui.auth.configuration.PasswordRule
import com.firebase.ui.auth.configuration.string_provider.DefaultAuthUIStringProvider
import com.firebase.ui.auth.configuration.validators.EmailValidator
import com.firebase.ui.auth.configuration.validators.PasswordValidator
import com.firebase.ui.auth.ui.components.AuthTextField
import com.firebase.ui.auth.ui.screens.MfaChallengeScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.auth.PhoneMultiFactorInfo

/** An app's sign-in screen: email and password fields, then the SMS challenge of a second factor. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider needs a Context for its resources, so it is built after super.onCreate from
        // the activity itself.
        val strings = DefaultAuthUIStringProvider(this)
        val emailValidator = EmailValidator(strings)
        // Rule order decides which message shows: a short password without capitals reports its
        // length first.
        val passwordValidator = PasswordValidator(strings, listOf(PasswordRule.MinimumLength(8), PasswordRule.RequireUppercase))
        // A sign-in that needs a second factor hands the app this resolver (here the stand-in's).
        val resolver = MultiFactorResolver("ada@example.com", listOf(PhoneMultiFactorInfo(PHONE)))
        setContent {
            MaterialTheme {
                Surface {
                    Column(Modifier.padding(16.dp)) {
                        // remember keeps these values across recompositions; the challenge below
                        // is not given the typed email or password, so they do not affect the
                        // sign-in.
                        var email by remember { mutableStateOf("") }
                        var password by remember { mutableStateOf("") }
                        var user by remember { mutableStateOf<String?>(null) }
                        AuthTextField(value = email, onValueChange = { email = it }, label = { Text("Email") }, validator = emailValidator)
                        AuthTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text("Password") },
                            isSecureTextField = true,
                            validator = passwordValidator
                        )
                        user?.let { Text("Signed in as $it") }
                        // onSuccess stores the uid that the resolver was built with, and Cancel
                        // finishes the activity.
                        MfaChallengeScreen(
                            resolver = resolver,
                            auth = FirebaseAuth.getInstance(),
                            onSuccess = { user = it.user.uid },
                            onCancel = { finish() }
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Has the + and digits form that the phone send accepts, and ExampleActivityTest reads the
         * sent code from the inbox under this number.
         */
        const val PHONE = "+1234567890"
    }
}
