/*
 * Prepares a page loaded in a WebView by injecting three scripts once loading finishes. The
 * scripts report back only through window globals (`__PLAYER_ERROR`, `__LAB_BG`) that other code
 * can read later, because every `evaluateJavascript` call passes a null result callback.
 */
package com.cynevel.chat.ui

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebView client：页面加载完成后注入透明背景CSS，监听player_error事件，
 * 并轮询当前视频底部两角的颜色作为背景色。
 */
class CallLabWebViewClient : WebViewClient() {
    /**
     * The hook flags on `window` make repeat `onPageFinished` calls on the same document skip
     * re-adding the listeners and the interval, but the style block has no flag and is appended on
     * every call. `tick` picks the video with the highest inline opacity, skips videos with zero
     * opacity or `readyState` below 2, and draws two strips (5% wide, 10% tall, starting at 86%
     * height) down to 1×1 pixels. It then averages the two colours, so (10,20,30) and (20,40,61)
     * give rgb(15,30,46). Any exception clears `__LAB_BG` to an empty string.
     */
    override fun onPageFinished(view: WebView, url: String) {
        // 注入CSS：页面背景透明、视频铺满顶部对齐，隐藏面板/状态/选项/背景元素
        view.evaluateJavascript(
            """(function(){var s=document.createElement('style');s.type='text/css';s.textContent='html,body{background:transparent!important;margin:0;overflow:hidden;width:100%!important;height:100%!important}canvas,img,video{background:transparent!important}video{object-fit:cover!important;object-position:50% 0%!important}#panel,#status,#choices,#bg{display:none!important}';document.head.appendChild(s);})()""",
            null
        )
        // 监听自定义事件和postMessage中的player_error，错误信息写到window.__PLAYER_ERROR
        view.evaluateJavascript(
            """(function(){if(window.__LAB_STATUS_HOOK__)return;window.__LAB_STATUS_HOOK__=1;window.addEventListener('player_error',function(e){var d=(e&&e.detail)||{};window.__PLAYER_ERROR=String(d.message||d.error||'player_error');});window.addEventListener('message',function(e){var d=e&&e.data;if(d&&d.type==='player_error'){window.__PLAYER_ERROR=String(d.message||d.error||'player_error');}});})()""",
            null
        )
        // 每600ms取最不透明视频底部左右两角的平均色，写到window.__LAB_BG
        view.evaluateJavascript(
            """(function(){if(window.__LAB_BG_HOOK__)return;window.__LAB_BG_HOOK__=1;var cv=document.createElement('canvas');cv.width=2;cv.height=2;var ctx=cv.getContext('2d',{willReadFrequently:true});function pick(v,x,y,w,h){ctx.drawImage(v,x,y,w,h,0,0,1,1);return ctx.getImageData(0,0,1,1).data;}function tick(){try{var vs=document.querySelectorAll('#stack video'),v=null,best=0;for(var i=0;i<vs.length;i++){var op=parseFloat(vs[i].style.opacity||'0');if(op>best){best=op;v=vs[i];}}if(!v||!v.videoWidth||v.readyState<2)return;var W=v.videoWidth,H=v.videoHeight;var a=pick(v,0,H*0.86,W*0.05,H*0.10);var b=pick(v,W*0.95,H*0.86,W*0.05,H*0.10);var r=Math.round((a[0]+b[0])/2),g=Math.round((a[1]+b[1])/2),bl=Math.round((a[2]+b[2])/2);window.__LAB_BG='rgb('+r+','+g+','+bl+')';}catch(e){window.__LAB_BG='';}}setInterval(tick,600);tick();})()""",
            null
        )
    }
}
