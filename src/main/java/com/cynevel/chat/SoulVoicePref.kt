/*
 * Stores her TTS voice id in its own prefs file. Reads return the female id until a voice is set,
 * and applyGenderDefaultVoice overwrites any earlier choice.
 */
package com.cynevel.chat

import android.content.Context

/** 她的音色（TTS 的 voice id），存于 SharedPreferences。 */
object SoulVoicePref {
    private const val PREF = "soul_voice"
    private const val FEMALE = "female_01"
    private const val MALE = "male_01"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 按她的性别设默认音色。 */
    fun applyGenderDefaultVoice(ctx: Context, aiGender: String) {
        // Any value other than "male", including "", picks the female voice.
        setVoice(ctx, if (aiGender == "male") MALE else FEMALE)
    }

    fun setVoice(ctx: Context, id: String) {
        prefs(ctx).edit().putString("voice", id).apply()
    }

    /** 她当前的音色；未设置时为女声。 */
    fun voice(ctx: Context): String = prefs(ctx).getString("voice", null) ?: FEMALE
}
