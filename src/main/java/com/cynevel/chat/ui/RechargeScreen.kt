/*
 * Shows the minute balance and the packs for sale from the gateway and lets the user buy one. The
 * wallet loads once. Each pack's button launches a coroutine that calls SoulApi.buy and, on a true
 * result, reloads the wallet so the balance refreshes. A false result reports an unpaid order and
 * leaves the balance alone, and an IOException becomes the friendly message. All outcomes share
 * the one msg line under the packs.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulApi
import java.io.IOException
import kotlinx.coroutines.launch

/** 充值页：余额与套餐来自网关；购买向网关下单，未支付时如实提示（应用里没有支付渠道）。 */
@Composable
fun RechargeScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var wallet by remember { mutableStateOf<SoulApi.Wallet?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try { wallet = SoulApi.wallet(ctx) } catch (e: IOException) { msg = SoulAccount.friendlyError(e) }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar("充值", onBack)
        Column(Modifier.padding(16.dp)) {
            // While wallet is null no balance or packs render, so a failed load shows only the
            // message.
            wallet?.let { w ->
                Text("余额：${w.balance} 分钟", style = WeTextStyle.bigTitle)
                Spacer(Modifier.height(16.dp))
                w.packs.forEach { p ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp)
                            .background(weCard, RoundedCornerShape(WeDimens.radiusField)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(p.title, style = WeTextStyle.rowTitle, modifier = Modifier.weight(1f))
                        SoulPrimaryButton(p.price) {
                            // Runs in the screen's scope, so leaving the screen cancels a pending
                            // request.
                            scope.launch {
                                msg = try {
                                    if (SoulApi.buy(ctx, p.id)) {
                                        // The reload runs before the success text is assigned, so
                                        // an IOException here shows the error text instead.
                                        wallet = SoulApi.wallet(ctx)
                                        "充值成功"
                                    } else "订单未支付，余额未变"
                                } catch (e: IOException) {
                                    SoulAccount.friendlyError(e)
                                }
                            }
                        }
                    }
                }
            }
            // Kept outside the wallet block so that load errors still show.
            msg?.let { Text(it, style = WeTextStyle.rowTitle.copy(color = weWarnAction), modifier = Modifier.padding(top = 16.dp)) }
        }
    }
}
