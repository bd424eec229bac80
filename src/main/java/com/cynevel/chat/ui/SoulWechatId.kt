/*
 * Keeps the local names, genders and avatar files for both sides of the chat. Names and genders
 * are strings in one private preferences file, and avatars are fixed JPEG paths in the app's files
 * dir. A per-side touched flag records that an avatar has been written, so later default avatars
 * skip it.
 */
package com.cynevel.chat.ui

import android.content.Context
import java.io.File

/** 双方的称呼、性别与头像：称呼/性别存 SharedPreferences，头像是 filesDir 里的文件。 */
object SoulWechatId {
    private const val PREF = "soul_wechat_id"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * An unset key reads as null, and orEmpty turns that into "", so callers never get null.
     */
    fun myName(ctx: Context): String = prefs(ctx).getString("my_name", null).orEmpty()

    fun setMyName(ctx: Context, s: String) {
        // apply writes to disk in the background and returns at once; a read right after still
        // sees the new value from the in-memory copy.
        prefs(ctx).edit().putString("my_name", s).apply()
    }

    fun herName(ctx: Context): String = prefs(ctx).getString("her_name", null).orEmpty()

    internal fun setHerName(ctx: Context, s: String) {
        prefs(ctx).edit().putString("her_name", s).apply()
    }

    fun setMyGender(ctx: Context, g: String) {
        prefs(ctx).edit().putString("my_gender", g).apply()
    }

    fun setHerGender(ctx: Context, g: String) {
        prefs(ctx).edit().putString("her_gender", g).apply()
    }

    fun myAvatar(ctx: Context): File = File(ctx.filesDir, "avatar_me.jpg")

    /**
     * Both paths are fixed, so each side has one avatar file that every later write replaces.
     */
    fun herAvatar(ctx: Context): File = File(ctx.filesDir, "avatar_her.jpg")

    /** 头像是否已写过（默认头像或用户自选），写过的不再被默认头像覆盖。 */
    fun avatarTouched(ctx: Context, isMe: Boolean): Boolean =
        prefs(ctx).getBoolean(if (isMe) "avatar_touched_me" else "avatar_touched_her", false)

    /**
     * The flag is only ever set to true; nothing in this object clears it.
     */
    fun setAvatarTouched(ctx: Context, isMe: Boolean) {
        prefs(ctx).edit().putBoolean(if (isMe) "avatar_touched_me" else "avatar_touched_her", true).apply()
    }
}
