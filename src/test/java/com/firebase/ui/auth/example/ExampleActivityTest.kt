/*
 * Runs ExampleActivity under Robolectric at a fixed 400×800 dp size and fills its fields. It
 * completes the SMS challenge with the code delivered to the example's phone, then checks the
 * signed-in line before saving a PNG of the screen.
 */
package com.firebase.ui.auth.example

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.Phones
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the example and writes a picture of its screen to target/example.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class ExampleActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<ExampleActivity>()

    @Test
    fun exampleSignsInWithTheSmsCode() {
        rule.onNodeWithText("Email").performTextInput("ada@")
        rule.onNodeWithText("Password").performTextInput("secret")
        // The code reached the inbox when the challenge sent it on start; !! fails the test if
        // nothing was sent.
        rule.onNodeWithText("Verification code").performTextInput(Phones.lastCode(ExampleActivity.PHONE)!!)
        rule.onNodeWithText("Verify").performClick()
        rule.onNodeWithText("Signed in as ada@example.com").assertExists()
        // A relative path, resolved against the test's working directory.
        val picture = File("target/example.png")
        picture.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${picture.absolutePath}")
    }
}
