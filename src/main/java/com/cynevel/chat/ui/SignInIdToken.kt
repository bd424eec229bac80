package com.cynevel.chat.ui

import android.content.Context

/*
 * Stand-in for the phone sign-in service (Firebase) that gives the SMS login its id token. That
 * service can't be had here, so this plain stand-in gives no token: "" (the caller sends it as
 * null), and the gateway checks the SMS code alone.
 */
internal suspend fun requestFirebaseIdToken(ctx: Context, phone: String): String = ""
