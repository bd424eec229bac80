package com.cynevel.chat

import android.content.Context
import com.cynevel.chat.ui.applyFirstGenderLinkage
import gateway.AccountRoutes
import gateway.GatewayStub
import kotlinx.coroutines.runBlocking

/** Starts the gateway stand-in and signs in through SoulAccount, with the steps the login and gender pages take. */
object TestGateway {
    fun start(): String = GatewayStub.start()

    /** Runs [block] with the gateway pointed at a port where nothing listens. */
    fun <T> offline(block: () -> T): T {
        val url = System.getProperty("soulchat.gateway")
        System.setProperty("soulchat.gateway", "http://127.0.0.1:1")
        try { return block() } finally { System.setProperty("soulchat.gateway", url) }
    }

    fun login(ctx: Context, phone: String = "13800000000", gender: String = "male") {
        start()
        runBlocking {
            SoulAccount.sendSmsCode(ctx, phone)
            SoulAccount.loginBySms(ctx, phone, AccountRoutes.smsCode(phone)!!)
            SoulSync.afterLogin(ctx)
            if (gender.isNotBlank()) {
                val res = SoulAccount.putGender(ctx, gender, if (gender == "male") "female" else "male")
                if (res.changed) applyFirstGenderLinkage(ctx, res.gender, res.aiGender)
            }
        }
    }
}
