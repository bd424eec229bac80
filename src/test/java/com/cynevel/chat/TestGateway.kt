package com.cynevel.chat

import android.content.Context
import gateway.AccountRoutes
import gateway.GatewayStub
import kotlinx.coroutines.runBlocking

/** Starts the gateway stand-in and signs in through SoulAccount, as the login pages do. */
object TestGateway {
    fun start(): String = GatewayStub.start()

    fun login(ctx: Context, phone: String = "13800000000", gender: String = "male") {
        start()
        runBlocking {
            SoulAccount.sendSmsCode(ctx, phone)
            SoulAccount.loginBySms(ctx, phone, AccountRoutes.smsCode(phone)!!)
            if (gender.isNotBlank()) SoulAccount.putGender(ctx, gender, if (gender == "male") "female" else "male")
        }
    }
}
