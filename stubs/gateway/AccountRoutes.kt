// Gateway stand-in: the account endpoints (SMS code, login, gender, profile) for SoulAccount and
// SoulSync. The SMS sign-in is a plain stand-in for the SMS service: sending makes a random 6-digit
// code per phone, keeps it and prints it to stdout instead of texting it; smsCode(phone) gives it
// to the tests and the README's start.
package gateway

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.json.JSONObject

object AccountRoutes {
    /** phone -> the last code sent to it. */
    private val codes = ConcurrentHashMap<String, String>()

    fun smsCode(phone: String): String? = codes[phone]

    fun register(g: GatewayStub) {
        g.route("POST", "/api/v1/auth/sms/send") { r ->
            val phone = r.json.optString("phone")
            if (phone.isBlank()) return@route g.error(400, "请填写手机号")
            val code = "%06d".format(Random.nextInt(1_000_000))
            codes[phone] = code
            println("[gateway] SMS code for $phone: $code")
            g.json(JSONObject().put("interval", 60))
        }
        g.route("POST", "/api/v1/auth/sms/login") { r ->
            val phone = r.json.optString("phone")
            val code = codes[phone]
            if (code == null || code != r.json.optString("code")) return@route g.error(400, "验证码错误或已失效")
            val a = g.newAccount(phone)
            g.json(JSONObject().put("token", a.token).put("uid", a.uid).put("username", phone)
                .put("gender", a.gender))
        }
        g.route("PUT", "/api/v1/account/gender") { r ->
            val a = r.account!!
            val gender = r.json.optString("gender")
            val changed = gender != a.gender
            a.gender = gender
            a.aiGender = r.json.optString("ai_gender")
            g.json(JSONObject().put("changed", changed).put("gender", a.gender).put("ai_gender", a.aiGender))
        }
        g.route("GET", "/api/v1/profile") { r ->
            val a = r.account!!
            g.json(JSONObject().put("gender", a.gender).put("ai_gender", a.aiGender)
                .put("my_name", a.myName).put("her_name", a.herName))
        }
    }
}
