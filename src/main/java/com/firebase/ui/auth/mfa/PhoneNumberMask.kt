package com.firebase.ui.auth.mfa

/**
 * Masks a phone number for display: the first two and the last three characters stay and each
 * one between becomes •, so "+1234567890" becomes "+1••••••890".
 */
fun maskPhoneNumber(phoneNumber: String): String {
    if (phoneNumber.length <= 5) return phoneNumber
    return phoneNumber.take(2) + "\u2022".repeat(phoneNumber.length - 5) + phoneNumber.takeLast(3)
}
