/*
 * Composable screens and click handlers for sign-in by phone number and SMS code, followed by a
 * first-time gender choice. LoginScreen keeps phone, error and busy state and passes it to
 * loginBoxContent, whose send action is loginSendCodeClick; after a successful send it hands the
 * number and the server's resend interval to onNext. SmsCodeScreen counts that interval down
 * through a keyed LaunchedEffect and delegates layout to SmsCodeBoxContent, where
 * smsCodeResendClick and applyResendResult restart the countdown. GenderScreen submits the choice
 * through SoulAccount.putGender, and when the server reports a change, applyFirstGenderLinkage
 * writes local genders, voice, name and default avatars. AuthPage, AuthCard, AuthInkButton and
 * AuthField give the pages a shared backdrop and styling.
 */
package com.cynevel.chat.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulSync
import com.cynevel.chat.SoulVoicePref
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 手机号验证码登录/注册。
 * 流程：输入手机号 → 下发验证码 → 验证码登录（登录后同步数据）→ 首次选择性别。
 */

/** 登录屏：收集手机号，下发验证码后进入验证码页。 */
@Composable
fun LoginScreen(onNext: (phone: String, intervalSec: Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefill only accepts a stored username of exactly 11 characters, all digits; anything else,
    // such as "abc" or a 10-digit value, starts the field empty.
    val phone = remember {
        // 上次登录的手机号预填（仅形如 11 位纯数字时）
        val last = SoulAccount.lastUsername(ctx)
        mutableStateOf(if (last.length == 11 && last.all { it.isDigit() }) last else "")
    }
    // These MutableState holders are passed by reference into loginBoxContent and the click
    // handler, so writes made there inside the coroutine recompose this screen.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Uses the same 347dp hero height as SmsCodeScreen, so moving between the two pages keeps the
    // backdrop in place.
    AuthPage(heroHeight = 347.dp) {
        BoxWithConstraints(Modifier.fillMaxSize(),
            content = loginBoxContent(phone, error, busy, scope, ctx, onNext))
    }
}

/** 登录屏「获取验证码」：校验手机号，下发验证码后进入验证码页。 */
internal fun loginSendCodeClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    phone: MutableState<String>,
    error: MutableState<String>,
    ctx: Context,
    onNext: (phone: String, countdown: Int) -> Unit,
): () -> Unit = submit@{
    // The clickable's enabled flag only updates after recomposition, so a quick second tap can
    // still arrive here; returning while busy keeps it to one request.
    if (busy.value) return@submit
    // The trimmed value is the one that is checked, sent and stored, so leading or trailing spaces
    // never fail the length check.
    val number = phone.value.trim()
    // An empty field gets the message that typing clears (loginBoxContent).
    if (number.isEmpty()) { error.value = "请填写手机号"; return@submit }
    // Only the length and the first character are checked here: "12345" fails on length, and an
    // 11-character value starting with "2" fails on the prefix.
    if (number.length != 11 || !number.startsWith("1")) { error.value = "请输入正确的手机号"; return@submit }
    // Busy is set before launching, so the button shows its spinner and the guard above holds from
    // this frame on.
    busy.value = true; error.value = ""
    scope.launch {
        // Any Exception becomes a friendly message, and the finally block clears busy on both
        // paths, including after onNext has already navigated.
        try {
            // The number is stored as the last username only after sendSmsCode returns, so a
            // number whose send failed is never prefilled; the returned interval becomes the next
            // page's countdown in seconds.
            val interval = SoulAccount.sendSmsCode(ctx, number)
            SoulAccount.rememberUsername(ctx, number)
            onNext(number, interval)
        } catch (e: Exception) { error.value = SoulAccount.friendlyError(e) } finally { busy.value = false }
    }
}

/** 验证码页：倒计时后可重发，验证码登录成功后同步并回调。 */
@Composable
fun SmsCodeScreen(
    phone: String,
    initialIntervalSec: Int = 60,
    onLoggedIn: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Starts at 0 and is set by the effect below, so the countdown begins from initialIntervalSec
    // once the screen enters composition.
    val countdown = remember { mutableStateOf(0) }

    // Keyed on Unit, so this runs once per entry into composition; the change of countdown then
    // triggers the ticking effect.
    LaunchedEffect(Unit) { countdown.value = initialIntervalSec }
    // 每秒减一，直到归零。
    LaunchedEffect(countdown.value) {
        // The effect is keyed on the countdown value, so each decrement starts a new run: 60 waits
        // one second and becomes 59, and so on down to 0, where nothing more happens. If the value
        // is set from elsewhere mid-delay, the running effect is cancelled and restarts from the
        // new value.
        if (countdown.value > 0) {
            delay(1000L)
            countdown.value -= 1
        }
    }

    AuthPage(heroHeight = 347.dp) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // All state holders are shared with SmsCodeBoxContent, which drives the input, resend
            // link and login button from them.
            SmsCodeBoxContent(onBack, phone, code, error, countdown, sending, scope, ctx, busy, onLoggedIn)
        }
    }
}

/** 验证码页「重新发送」：发送中或倒计时未结束时不发。 */
internal fun smsCodeResendClick(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    countdown: MutableState<Int>,
    error: MutableState<String>,
    ctx: Context,
    phone: String,
): () -> Unit = resend@{
    // Matches the link's enabled state, so a resend is blocked while one is in flight or while
    // the countdown is running.
    // The clickable's enabled flag only changes after recomposition, so a
    // second tap in the same frame could still get here; this check stops a
    // duplicate send.
    if (sending.value || countdown.value > 0) return@resend
    // Sending is set before the coroutine starts, so the guard above rejects further taps right
    // away.
    sending.value = true;
    error.value = ""
    scope.launch {
        // An empty phone skips the network call, and any exception from
        // sendSmsCode also becomes null, so the result handler sees both as the
        // same failure.
        val interval = if (phone.isEmpty()) null else runCatching { SoulAccount.sendSmsCode(ctx, phone) }.getOrNull()
        // On success the countdown is set to the new interval, which restarts the one-second
        // ticking effect in SmsCodeScreen.
        applyResendResult(interval, ctx, countdown, error)
        // Sending is cleared only after the result has been applied, so the link stays disabled
        // until the countdown is in place.
        sending.value = false;
    }
}

/** 重发结果：失败（null）时提示。 */
internal fun applyResendResult(interval: Int?, ctx: Context, countdown: MutableState<Int>, error: MutableState<String>) {
    // On failure the countdown is left as it was, normally 0, so the resend link stays available
    // for another try.
    if (interval == null) error.value = "验证码发送失败，请稍后再试" else countdown.value = interval
}

/** 清除错误提示。 */
internal fun clearAuthError(error: MutableState<String>) {
    error.value = ""
}

/** 登录失败的提示文案（服务端给了 message 就用它）。 */
internal fun authErrorMessage(e: Throwable): String = SoulAccount.friendlyError(e)

/**
 * The extension and the top-level function would both compile to a static method taking one
 * String, so a distinct JVM name avoids a clash. Only 11-character input is masked: "13800001111"
 * becomes "138****1111", and other lengths are returned unchanged.
 */
@JvmName("maskPhoneOf")
internal fun String.maskPhone(): String = maskPhone(this)

/** 11 位手机号中间四位打码。 */
internal fun maskPhone(phone: String): String =
    if (phone.length == 11) phone.take(3) + "****" + phone.takeLast(4) else phone

/** 认证页背景：整页底色 + 顶部 hero 画布。 */
@Composable
fun AuthHeroBackdrop(heroHeight: Dp) {
    // Fills the whole page with weAuthHeroEnd, and the canvas then draws over only the top
    // heroHeight of it.
    Box(Modifier.fillMaxSize().background(weAuthHeroEnd))
    Canvas(Modifier.fillMaxWidth().height(heroHeight)) { authHeroBackdropDraw() }
}

/** 认证骨架：hero 背景上叠放内容。 */
@Composable
private fun AuthPage(
    heroHeight: Dp,
    content: @Composable () -> Unit,
) {
    // Children of the Box are drawn in order, so the backdrop is painted first and the content
    // sits on top of it.
    Box(Modifier.fillMaxSize()) {
        AuthHeroBackdrop(heroHeight)
        content()
    }
}

/** 定高白卡：上方圆角 26，带阴影。 */
@Composable
internal fun AuthCard(
    cardHeight: Dp,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the top corners are rounded, so the card can sit flush against the bottom edge.
    val shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
    // Shadow comes before clip, and clip = false, so the shadow is drawn outside the rounded
    // shape; background follows clip so it takes the corners, and padding comes last so it only
    // insets the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(cardHeight)
            .shadow(24.dp, shape, clip = false,
                ambientColor = weShadow, spotColor = weShadow)
            .clip(shape)
            .background(weCard)
            .padding(start = 30.dp, end = 30.dp, top = 33.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * 主按钮：46dp 高，圆角 13，实底；启用/禁用两套底色与文字色。
 * busy 时显示 spinner 并保持按钮占位。
 */
@Composable
internal fun AuthInkButton(
    text: String,
    busy: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The colour depends only on enabled, so a busy button keeps its enabled look; clicks are
    // blocked while busy, and the spinner replaces the text inside the same 46dp box, so the
    // layout does not shift.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(if (enabled) weAuthInk else weBtnDisabled)
            .clickable(
                enabled = enabled && !busy,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.width(18.dp).height(18.dp),
                color = weAuthInkText,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text,
                style = WeTextStyle.rowTitle.copy(fontSize = 14.sp, letterSpacing = 3.sp),
                color = if (enabled) weAuthInkText else weBtnDisabledText,
            )
        }
    }
}

/** 认证字段：16sp 主文色 + 淡下划线（光标色=品牌绿）。可带尾部动作。 */
@Composable
internal fun AuthField(
    value: String,
    hint: String,
    onValueChange: (String) -> Unit,
    keyboard: KeyboardType =KeyboardType.Text,
    ime: ImeAction = ImeAction.Next,
    trailing: (@Composable () -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(46.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the field all the row width left after the optional trailing slot.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = WeTextStyle.rowTitle.copy(color = weTextTitle, fontSize = 16.sp),
                cursorBrush = SolidColor(weGreen),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboard, imeAction = ime,
                ),
                singleLine = true,
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint shows only while the value is empty, and inner() is always
                        // drawn after it, so the cursor and typed text stay above the hint.
                        if (value.isEmpty()) {
                            Text(hint,
                                style = WeTextStyle.rowTitle.copy(fontSize = 16.sp),
                                color = weTextTitle.copy(alpha = 0.35f))
                        }
                        inner()
                    }
                },
            )
            // The 8dp gap is added only when a trailing slot exists, so a plain field reaches the
            // row's end.
            if (trailing != null) {
                Spacer(Modifier.width(8.dp))
                trailing()
            }
        }
        // 认证字段淡下划线。
        Box(Modifier.fillMaxWidth().height(1.dp).background(weAuthUnderline))
    }
}

/**
 * 性别选择页：渐变底 + 标题/副标题，两张卡片（女/男单选，选中加粗描边 + 角标 ✓）
 * + 「继续」按钮。提交成功后调用 onDone。
 */
@Composable
fun GenderScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means nothing is chosen yet; the continue button stays disabled and grey until a card
    // is tapped.
    var selected by remember { mutableStateOf<String?>(null) } // "female" | "male"
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(weGenderTop, weGenderMid, weGenderBottom),
                ),
            ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(98.dp))
            Text("选择你的性别", style = WeTextStyle.bigTitle.copy(fontSize = 26.sp,
                fontWeight = FontWeight.Medium, letterSpacing = 5.5.sp), color = weTextTitle)
            Spacer(Modifier.height(10.dp))
            Text("之后可在设置里修改", style = WeTextStyle.caption.copy(fontSize = 10.sp,
                letterSpacing = 2.4.sp), color = weTextRegular)
            Spacer(Modifier.height(44.dp))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Choosing a card also clears any earlier submit error.
                GenderCard(
                    label = "女生", symbol = "female",
                    selected = selected == "female",
                    modifier = Modifier.weight(1f),
                    onClick = { selected = "female"; error = "" },
                )
                GenderCard(
                    label = "男生", symbol = "male",
                    selected = selected == "male",
                    modifier = Modifier.weight(1f),
                    onClick = { selected = "male"; error = "" },
                )
            }

            // The weighted spacer takes the leftover height and pushes the error text and button
            // to the bottom.
            Spacer(Modifier.weight(1f))

            if (error.isNotBlank()) {
                Text(error, color = weWarnAction, style = WeTextStyle.caption,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp))
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(RoundedCornerShape(14.dp))
                    // 继续按钮：实墨，未选时禁用灰。
                    .background(if (selected != null) weGenderInk else weBtnDisabled)
                    .clickable(enabled = selected != null && !busy, role = Role.Button) {
                        // Selection and busy are checked again here because the enabled flag only
                        // takes effect after recomposition.
                        val gender = selected ?: return@clickable
                        if (busy) return@clickable
                        busy = true; error = ""
                        scope.launch {
                            try {
                                // 1. 提交性别，对方默认为异性。
                                val other = if (gender == "male") "female" else "male"
                                // The other side defaults to the opposite gender: "male" gives
                                // "female", and any other value gives "male".
                                val res = SoulAccount.putGender(ctx, gender, other)
                                // 2. 仅在实际变更时做本地联动。
                                if (res.changed) {
                                    // The linkage uses the gender values returned by the server
                                    // rather than the local choice; onDone then runs whether or
                                    // not anything changed.
                                    applyFirstGenderLinkage(ctx, res.gender, res.aiGender)
                                }
                                // 3. 离开本页。
                                onDone()
                            } catch (e: Exception) {
                                // On failure the page stays open with the message shown, and
                                // finally clears busy so the user can try again.
                                error = SoulAccount.friendlyError(e)
                            } finally { busy = false }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = weAuthInkText,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        "继续",
                        style = WeTextStyle.rowTitle.copy(fontSize = 15.sp, letterSpacing = 3.sp),
                        color = if (selected != null) weAuthInkText else weTextHint,
                    )
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/** 性别卡片：白圆角 + 性别符号 + 文字居中，选中加粗描边 + 右上角 ✓ 角标。 */
@Composable
private fun GenderCard(
    label: String,
    symbol: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The same shape is used for clip and border, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = modifier
            .height(158.dp)
            .clip(shape)
            .background(weCard)
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) SoulColors.primary else SoulColors.ruleStrong,
                shape = shape,
            )
            .clickable(role = Role.Button, onClick = onClick),
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 性别符号（纯 Canvas 绘制）。
            Canvas(Modifier.size(40.dp)) { drawGenderSymbol(symbol) }
            Spacer(Modifier.height(14.dp))
            Text(label, style = WeTextStyle.rowTitle.copy(fontSize = 16.sp), color = weTextTitle)
        }
        // 选中角标：右上圆底白勾。
        if (selected) {
            // Declared after the Column inside the Box, so the badge draws above the card content
            // at the top-end corner.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(SoulColors.primary),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/**
 * 描边性别符号：female = 圆 + 竖线 + 横线（♀）；male = 圆 + 右上斜箭头（♂）。
 */
private fun DrawScope.drawGenderSymbol(symbol: String) {
    // Stroke width is converted from dp to pixels so the symbol's line weight stays the same
    // across screen densities.
    val stroke = 1.5.dp.toPx()
    val c = SoulColors.textStrong
    val w = size.width
    val h = size.height
    // Any symbol other than "female" draws the male shape. For a 100px square: radius 26 at (50,
    // 36), a stem from y 62 to 92, and a crossbar at y 72 from x 31.28 to 68.72.
    if (symbol == "female") {
        val r = w * 0.26f
        val cy = h * 0.36f
        val cx = w / 2f
        drawCircle(c, radius = r, center = Offset(cx, cy), style = Stroke(stroke))
        drawLine(
            c,
            Offset(cx, cy + r),
            Offset(cx, 0.92f * h),
            strokeWidth = stroke,
        )
        val hemW = r * 0.72f
        val hemY = h * 0.72f
        drawLine(c, Offset(cx - hemW, hemY), Offset(cx + hemW, hemY), strokeWidth = stroke)
    } else {
        // For a 100px square: radius 24 at (38, 64), arm 16 and tip (86, 16); the shaft starts at
        // (55.28, 46.72), near the circle's upper-right edge, and the two arrowhead strokes end at
        // (70, 16) and (86, 32).
        val r = w * 0.24f
        val cx = w * 0.38f
        val cy = h * 0.64f
        drawCircle(c, radius = r, center = Offset(cx, cy), style = Stroke(stroke))
        val arm = h * 0.16f
        val tip = Offset(0.86f * w, arm)
        val d = r * 0.72f
        drawLine(c, Offset(cx + d, cy - d), tip, strokeWidth = stroke)
        drawLine(c, tip, Offset(tip.x - w * 0.16f, tip.y), strokeWidth = stroke)
        drawLine(c, tip, Offset(tip.x, tip.y + arm), strokeWidth = stroke)
    }
}

/**
 * 首次选性别的本地联动：记录双方性别、按对方性别设默认音色，
 * 自己名字为空或为默认名时改为按性别的称呼，并写入默认头像。
 */
internal suspend fun applyFirstGenderLinkage(ctx: Context, gender: String, aiGender: String) {
    // Both genders are stored before the voice default is applied from aiGender, and a custom name
    // is only replaced when it is blank or equal to the built-in default.
    SoulWechatId.setMyGender(ctx, gender)
    SoulWechatId.setHerGender(ctx, aiGender)
    SoulVoicePref.applyGenderDefaultVoice(ctx, aiGender)
    val myDefault = if (gender == "male") "小哥哥" else "小姐姐"
    val me = SoulWechatId.myName(ctx)
    if (me.isBlank() || me == "大猪蹄子") SoulWechatId.setMyName(ctx, myDefault)
    // 头像文件 IO 切到后台线程。
    withContext(Dispatchers.IO) {
        writeGenderAvatar(ctx, isMe = true, gender = gender)
        writeGenderAvatar(ctx, isMe = false, gender = aiGender)
    }
}

/** 按性别写入 assets 默认头像（male_01/female_01）。avatarTouched 则跳过覆盖。 */
private fun writeGenderAvatar(ctx: Context, isMe: Boolean, gender: String) {
    // Once a side's avatar is marked as touched, it is never overwritten here, including on later
    // gender changes.
    if (SoulWechatId.avatarTouched(ctx, isMe)) return
    val asset = if (gender == "male") "male_01.jpg" else "female_01.jpg"
    val file = if (isMe) SoulWechatId.myAvatar(ctx) else SoulWechatId.herAvatar(ctx)
    // runCatching swallows any failure to open or copy the asset, and the touched flag is set only
    // after a full copy, so a failed write leaves the flag unset.
    runCatching {
        // use closes both the asset stream and the file stream, even when the copy throws.
        ctx.assets.open("avatars/" + asset).use { input ->
            FileOutputStream(file).use { input.copyTo(it) }
        }
        SoulWechatId.setAvatarTouched(ctx, isMe)
    }
}
