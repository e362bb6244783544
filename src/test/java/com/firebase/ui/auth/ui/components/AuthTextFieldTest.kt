/*
 * Tests AuthTextField through its semantics. showField composes one field labelled "Field" that
 * stores and records every value it hands on. The helpers read back the keyboard the field
 * requests, the text it draws after masking, and how many nodes show a given message. Each test
 * combines a validator, the secure flag or a caller's error settings, then checks descriptions,
 * keyboard, messages and masking as text is typed or replaced.
 */
package com.firebase.ui.auth.ui.components

import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.ImeAction
import com.firebase.ui.auth.configuration.PasswordRule
import com.firebase.ui.auth.configuration.string_provider.DefaultAuthUIStringProvider
import com.firebase.ui.auth.configuration.validators.EmailValidator
import com.firebase.ui.auth.configuration.validators.FieldValidator
import com.firebase.ui.auth.configuration.validators.PasswordValidator
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTextFieldTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Every value passed to onValueChange, in order, so a test can check that the field hands on
     * text unchanged.
     */
    private val typed = mutableListOf<String>()
    /**
     * A getter, so each use builds a provider on the current activity; it is read only inside
     * tests, after the rule has started the activity.
     */
    private val provider get() = DefaultAuthUIStringProvider(rule.activity)

    private fun showField(
        validator: FieldValidator? = null,
        isSecureTextField: Boolean = false,
        isError: Boolean? = null,
        errorMessage: String? = null
    ) = rule.setContent {
        var value by remember { mutableStateOf("") }
        AuthTextField(
            value = value,
            onValueChange = { value = it; typed += it },
            label = { Text("Field") },
            isSecureTextField = isSecureTextField,
            isError = isError,
            errorMessage = errorMessage,
            validator = validator
        )
    }

    private fun field() = rule.onNodeWithText("Field")

    // The IME action and the keyboard's input type variation that the focused field asks for.
    private fun keyboard(): Pair<ImeAction, Int> {
        // Focusing first matters: findFocus below returns the view that holds the focused field.
        field().performClick()
        val info = EditorInfo()
        // Asks that view for an input connection, which fills info with the input type the field
        // requests; runOnIdle does this on the UI thread once composition is idle.
        rule.runOnIdle { rule.activity.window.decorView.findFocus().onCreateInputConnection(info) }
        val imeAction = field().fetchSemanticsNode().config[SemanticsProperties.ImeAction]
        // The mask keeps only the variation bits, such as TYPE_TEXT_VARIATION_EMAIL_ADDRESS, and
        // drops the input class and flags.
        return imeAction to (info.inputType and InputType.TYPE_MASK_VARIATION)
    }

    // The text that the field draws, after its visual transformation.
    private fun shownText(): String {
        val layouts = mutableListOf<TextLayoutResult>()
        // The action appends the field's current layout results to the list. Their text is the
        // transformed one, so a masked password reads as bullets.
        field().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.first().layoutInput.text.text
    }

    /**
     * Asserts how many nodes show exactly this text, so 0 means the message is absent.
     */
    private fun errorText(text: String, count: Int) = rule.onAllNodesWithText(text).assertCountEquals(count)

    @Test
    fun plainFieldHandsOnTypedTextWithoutIconsOrSpecialKeyboard() {
        showField()
        field().performTextInput("Ada")
        assertEquals(listOf("Ada"), typed)
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription))
            .assertCountEquals(0)
        assertEquals(ImeAction.Default to InputType.TYPE_TEXT_VARIATION_NORMAL, keyboard())
    }

    @Test
    fun errorFlagMarksFieldWithoutText() {
        // isError marks the field in semantics, but the caller's errorMessage stays hidden when no
        // validator reports an error.
        showField(isError = true, errorMessage = "Shown only with a validator's error")
        field().assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        errorText("Shown only with a validator's error", 0)
    }

    @Test
    fun emailFieldValidatesAsTyped() {
        showField(validator = EmailValidator(provider))
        rule.onNodeWithContentDescription("Email").assertExists()
        assertEquals(ImeAction.Next to InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, keyboard())
        field().performTextInput("ada@")
        // "ada@" is not empty but fails Patterns.EMAIL_ADDRESS, so EmailValidator gives its
        // invalid-address message. An empty value later gives the missing-address message instead,
        // because emptiness is checked first.
        errorText("That email address isn't correct", 1)
        field().performTextReplacement("ada@example.com")
        errorText("That email address isn't correct", 0)
        field().performTextReplacement("")
        errorText("Enter your email address", 1)
    }

    @Test
    fun callersErrorMessageReplacesValidatorsWhileItHasAnError() {
        // While the validator finds "ada" invalid, the caller's message is shown in place of the
        // validator's; once the value is valid, neither shows.
        showField(validator = EmailValidator(provider), errorMessage = "Use your work address")
        field().performTextInput("ada")
        errorText("Use your work address", 1)
        errorText("That email address isn't correct", 0)
        field().performTextReplacement("ada@example.com")
        errorText("Use your work address", 0)
    }

    @Test
    fun passwordFieldShowsEachBrokenRuleAndUnmasks() {
        val rules = listOf(PasswordRule.MinimumLength(8), PasswordRule.RequireUppercase, PasswordRule.RequireLowercase)
        showField(validator = PasswordValidator(provider, rules), isSecureTextField = true)
        rule.onNodeWithContentDescription("Password").assertExists()
        assertEquals(ImeAction.Done to InputType.TYPE_TEXT_VARIATION_PASSWORD, keyboard())
        // Each value breaks only later rules, so the first broken rule in list order names the
        // message: "abc" is 3 < 8 long, "abcdefgh" has no capital, "ABCDEFGH" has no lowercase
        // letter, and "Abcdefgh" passes all three.
        field().performTextInput("abc")
        errorText("Password must be at least 8 characters long", 1)
        field().performTextReplacement("abcdefgh")
        errorText("Password must contain an uppercase letter", 1)
        field().performTextReplacement("ABCDEFGH")
        errorText("Password must contain a lowercase letter", 1)
        field().performTextReplacement("Abcdefgh")
        errorText("Password must", 0)
        // A secure field draws one bullet per character until Show password is pressed, after
        // which the toggle offers Hide password.
        assertEquals("\u2022".repeat(8), shownText())
        rule.onNodeWithContentDescription("Show password").performClick()
        assertEquals("Abcdefgh", shownText())
        rule.onNodeWithContentDescription("Hide password").assertExists()
    }

    @Test
    fun previewShowsThreeFieldsThatValidate() {
        // The preview holds Name, Email and Password fields; "ada" and "abc" each produce one
        // validator message.
        rule.setContent { PreviewAuthTextField() }
        rule.onNodeWithText("Name").performTextInput("Ada")
        rule.onNodeWithText("Email").performTextInput("ada")
        rule.onNodeWithText("Password").performTextInput("abc")
        errorText("That email address isn't correct", 1)
        errorText("Password must be at least 8 characters long", 1)
    }
}
