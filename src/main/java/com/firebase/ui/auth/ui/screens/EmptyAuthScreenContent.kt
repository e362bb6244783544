@file:Suppress("ktlint")

package com.firebase.ui.auth.ui.screens

import androidx.compose.runtime.Composable

// Composable content that renders nothing.
internal val emptyAuthScreenContent: @Composable () -> Unit = {}
