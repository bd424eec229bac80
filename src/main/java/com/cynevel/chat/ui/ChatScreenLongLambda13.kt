package com.cynevel.chat.ui

/**
 * Does nothing with the Long it receives; invoking it has no effect.
 */
internal object ChatScreenLongLambda13 : kotlin.jvm.functions.Function1<Long, Unit> { override fun invoke(value: Long) {} }
