/*
 * Keeps the signed-in account's state in one private SharedPreferences file and wraps the SMS
 * login and gender endpoints through SoulApi.call. loginBySms and putGender write their server
 * results into the same keys that token, uid, username and gender read. If either call throws,
 * nothing is saved. friendlyError turns the exceptions from these calls into user-facing text.
 */
package com.cynevel.chat

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import org.json.JSONObject

/**
 * 本机账号：手机号验证码登录、登录态（token / uid / 用户名）与性别，存于 SharedPreferences。
 * 网关接口：/api/v1/auth/sms/send、/api/v1/auth/sms/login、/api/v1/account/gender。
 */
object SoulAccount {
    private const val PREF = "soul_account"

    /** 提交性别的结果：changed 为服务端实际发生变更。 */
    data class GenderResult(val changed: Boolean, val gender: String, val aiGender: String)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * This looks only at whether a non-blank token is stored locally.
     */
    fun isLoggedIn(ctx: Context): Boolean = token(ctx) != null

    /** 登录 token；未登录为 null。 */
    fun token(ctx: Context): String? = prefs(ctx).getString("token", null)?.takeIf { it.isNotBlank() }

    /** 账号 uid；0 表示没有。 */
    fun uid(ctx: Context): Long = prefs(ctx).getLong("uid", 0L)

    fun username(ctx: Context): String = prefs(ctx).getString("username", null).orEmpty()

    /** 上次用来登录的手机号（登录页预填）。 */
    fun lastUsername(ctx: Context): String = prefs(ctx).getString("last_username", null).orEmpty()

    fun rememberUsername(ctx: Context, phone: String) {
        prefs(ctx).edit().putString("last_username", phone).apply()
    }

    /** 自己的性别："male" / "female"，未选为 ""。 */
    fun gender(ctx: Context): String = prefs(ctx).getString("gender", null).orEmpty()

    internal fun saveGender(ctx: Context, gender: String) {
        prefs(ctx).edit().putString("gender", gender).apply()
    }

    /** 下发验证码，返回可重发的间隔秒数。 */
    suspend fun sendSmsCode(ctx: Context, phone: String): Int =
        SoulApi.call(ctx, "POST", "/v1/auth/sms/send", JSONObject().put("phone", phone))
            .optInt("interval", 60)

    /** 验证码登录：保存 token、uid、用户名和性别。 */
    suspend fun loginBySms(ctx: Context, phone: String, code: String, idToken: String? = null) {
        val body = JSONObject().put("phone", phone).put("code", code)
        if (idToken != null) body.put("id_token", idToken)
        // getString("token") throws JSONException when the reply has no token, so the prefs edit
        // below is skipped and no partial login is stored.
        val r = SoulApi.call(ctx, "POST", "/v1/auth/sms/login", body)
        // The username falls back to the phone number when the server sends none. Gender may be
        // saved as "", which makes SmsCodeLoggedInAction open the gender screen.
        prefs(ctx).edit()
            .putString("token", r.getString("token"))
            .putLong("uid", r.optLong("uid", 0L))
            .putString("username", r.optString("username").ifBlank { phone })
            .putString("gender", r.optString("gender"))
            .apply()
    }

    /** 提交自己和对方（other）的性别。 */
    suspend fun putGender(ctx: Context, gender: String, other: String): GenderResult {
        val r = SoulApi.call(ctx, "PUT", "/v1/account/gender",
            JSONObject().put("gender", gender).put("ai_gender", other))
        // Blank server fields fall back to the submitted values, so a non-blank gender that was
        // sent is never saved as blank.
        val res = GenderResult(r.optBoolean("changed"), r.optString("gender").ifBlank { gender },
            r.optString("ai_gender").ifBlank { other })
        saveGender(ctx, res.gender)
        return res
    }

    /** 给用户看的错误文案：服务端给了 message 就用它。 */
    fun friendlyError(e: Throwable): String = when {
        // Order matters: a server message wins over the fixed 401 text, so a 401 that carries a
        // message shows that message.
        e is SoulApi.ApiException && !e.message.isNullOrBlank() -> e.message!!
        e is SoulApi.ApiException && e.code == 401 -> "登录已失效，请重新登录"
        e is SoulApi.ApiException -> "请求失败（${e.code}），请稍后再试"
        e is IOException -> "网络连接失败，请检查网络后重试"
        else -> "出错了，请稍后再试"
    }
}
