package com.cynevel.chat

/** 表情贴纸：assets 下的一张图（PNG 或 GIF），assetPath 相对 assets 根目录。 */
data class Sticker(val assetPath: String, val label: String) {
    /** 消息里的 sticker_id：文件名去掉扩展名，如 "stickers/hello.png" -> "hello"。 */
    val id: String get() = assetPath.substringAfterLast('/').substringBeforeLast('.')

    companion object {
        /** 表情面板里的全部贴纸（src/main/assets/stickers/）。 */
        val all: List<Sticker> = listOf(
            Sticker("stickers/hello.png", "你好"),
            Sticker("stickers/love.png", "爱你"),
            Sticker("stickers/shy.png", "害羞"),
            Sticker("stickers/hug.png", "抱抱"),
            Sticker("stickers/laugh.png", "哈哈"),
            Sticker("stickers/dance.gif", "跳舞"),
        )

        /** 按 sticker_id 找贴纸；没有时为 null。 */
        fun byId(id: String?): Sticker? = all.firstOrNull { it.id == id }
    }
}
