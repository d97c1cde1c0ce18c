/*
 * Connects a web page in the X5WebView to native features: the init block passes five named
 * handler objects to mX5WebView.a, for QR scanning, sharing, third-party login, login success and
 * WeChat Pay. Two of these flows finish later and keep state in fields between calls. For login,
 * the page's responseCallback is stored in callback, the platform listener posts a Message to
 * handler, and handleMessage calls sendResult. For payment, return_url is kept in callbackUrl, and
 * a local broadcast receiver, registered before the payment starts, reads the result and then
 * unregisters itself.
 */
package com.ixsania.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Message
import android.support.v4.app.FragmentActivity
import android.support.v4.content.LocalBroadcastManager
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat
import com.alibaba.fastjson.JSONObject
import com.gzsll.a.c_2
import com.ixsania.R
import com.ixsania.api.AppConfig
import com.ixsania.download.UtilsKt.prependBaseUrl
import com.ixsania.download.UtilsKt.showToast
import com.ixsania.sharepay.ShareUtils
import com.ixsania.sharepay.WeChatPayLauncher
import com.ixsania.view.QRCodeScannerFragment
import com.ixsania.view.UrlCallback
import com.ixsania.view.view.X5WebView
import com.ixsania.wxapi.WXPayEntryActivity
import com.orhanobut.logger.Logger
import java.util.HashMap

class JsBridge(private val context: Context, private val activity: FragmentActivity, private val mX5WebView: X5WebView) {

    /**
     * Set by the trustLogin handler only after its callback URL passes the base-URL check, and
     * read by sendResult, which needs it to be non-null.
     */
    private var callback: c_2.d_2? = null
    private lateinit var receiver: WxPayReceiver
    private lateinit var filter: IntentFilter
    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Only logged, by the wxpay handler; it is set through setLogTag.
     */
    private var logTag: String? = null
    /**
     * The return_url of the latest wxpay request, which WxPayReceiver reads when the payment
     * result arrives.
     */
    private var callbackUrl: String? = null
    /**
     * The what value that handleMessage matches; any message with another value only reaches the
     * superclass call.
     */
    private val messageWhat = 2

    init {
        registerScanHandler()
        registerShareHandler()
        registerTrustLoginHandler()
        registerLoginSuccessHandler()
        registerWxPayHandler()

    }


    // Hands the login result from the platform callback back to the main thread
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == messageWhat) {
                sendResult(msg.obj)
            }
            super.handleMessage(msg)
        }
    }

    private fun registerScanHandler() {
        mX5WebView.a("baibu.scanQRCode", object : c_2.c_3 {
            override fun a(data: Any, responseCallback: c_2.d_2) {
                // The scanner goes into fl_container on the back stack. The delegate loads the
                // scanned text only if it starts with AppConfig.baseUrl, shows a toast otherwise,
                // and removes the scanner in both cases.
                val fragment = QRCodeScannerFragment()
                fragment.setDelegate(object : UrlCallback {
                    override fun onUrlChanged(result: String) {
                        if (result.startsWith(AppConfig.baseUrl)) {
                            mX5WebView.loadUrl(result)
                        } else {
                            showToast(context, "不是正确的链接！")
                        }
                        // commitAllowingStateLoss lets the removal go through even if the
                        // activity's state was already saved when the result arrives, instead of
                        // throwing.
                        activity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                    }

                })

                activity.supportFragmentManager.beginTransaction().add(R.id.fl_container, fragment).addToBackStack(null).commit()
            }
        })

    }

    private fun registerLoginSuccessHandler() {
        mX5WebView.a("loginsuccess", object : c_2.c_3 {
            override fun a(data: Any, responseCallback: c_2.d_2) {
                // The page's data and responseCallback are ignored, and the web view just steps
                // back in its history.
                mX5WebView.goBack()
            }
        })

    }

    private fun registerWxPayHandler() {
        mX5WebView.a("wxpay", object : c_2.c_3 {
            override fun a(data: Any, responseCallback: c_2.d_2) {
                try {
                    Logger.d(logTag)
                    // Registering before the payment starts means the receiver is already
                    // listening when the result broadcast is sent. Each request creates a new
                    // receiver.
                    registerReceiver()

                    val param = com.alibaba.fastjson.JSONObject.parseObject(data.toString())
                    callbackUrl = param.getString("return_url")
                    // The launcher gets the raw data rather than the parsed object. Any parse or
                    // launch exception is only printed.
                    WeChatPayLauncher.startPay(context, data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    // Listens for the payment result broadcast sent by WXPayEntryActivity
    private fun registerReceiver() {
        receiver = WxPayReceiver()
        filter = IntentFilter()
        filter.addAction(WXPayEntryActivity.ACTION_PAY_RESULT)
        broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.registerReceiver(receiver, filter)
    }

    private fun registerTrustLoginHandler() {
        mX5WebView.a("trustLogin", object : c_2.c_3 {
            override fun a(data: Any, responseCallback: c_2.d_2) {
                try {
                    Logger.d(data.toString())
                    val param = JSONObject.parse(data.toString()) as JSONObject
                    val callbackUrl = param.getString("callback")
                    // The token goes only to a callback on the app's own site.
                    if (!callbackUrl.startsWith(AppConfig.baseUrl)) return
                    // Because this is stored after the prefix check, a rejected request leaves the
                    // previous callback in place. An unknown channel still replaces it but starts
                    // no authorization.
                    callback = responseCallback

                    // "sina" and "weibo" both select SinaWeibo.
                    when (param.getString("channel")) {
                        "wechat" -> {
                            authorizePlatform(Wechat.NAME, callbackUrl)
                        }
                        "qq" -> {
                            authorizePlatform(QQ.NAME, callbackUrl)
                        }
                        "sina", "weibo" -> {
                            authorizePlatform(SinaWeibo.NAME, callbackUrl)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    fun sendResult(data: Any) {
        // For trustLogin, data is the URL built in authorizePlatform, so the page's callback
        // receives it first and then the web view navigates to it.
        callback!!.a(data)
        mX5WebView.loadUrl(data.toString())
    }

    private fun authorizePlatform(platformName: String, callbackUrl: String) {
        val platform = ShareSDK.getPlatform(platformName)
        platform.setPlatformActionListener(object : PlatformActionListener {
            override fun onComplete(platform: Platform?, i: Int, map: HashMap<String, Any>?) {

                // Example: with callback C, token T and user id U, this gives
                // C?access_token=T&openid=U.
                val url = callbackUrl + "?access_token=" + platform!!.db.token + "&openid=" + platform.db.userId
                val message = Message()
                message.what = messageWhat
                message.obj = url
                // Posting through handler, rather than calling sendResult here, moves the callback
                // and loadUrl calls onto handler's thread.
                handler.sendMessage(message)
            }

            override fun onError(platform: Platform?, i: Int, e: Throwable?) {

            }

            override fun onCancel(platform: Platform?, i: Int) {

            }
        })
        // authorize returns before the listener fires, and removeAccount(true) is called straight
        // after it.
        platform.authorize()
        platform.removeAccount(true)
    }

    private fun registerShareHandler() {
        mX5WebView.a("share", object : c_2.c_3 {
            override fun a(data: Any, responseCallback: c_2.d_2) {
                try {

                    val param = JSONObject.parse(data.toString()) as JSONObject
                    // A missing key yields a null string, which is passed on as it is. A body that
                    // is not a JSON object throws, and the exception is only printed.
                    ShareUtils.showShareSheet(context, param.getString("title"), param.getString("desc"), param.getString("icon"), param.getString("url"))

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    inner class WxPayReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Unregistering on the first broadcast makes each registration handle exactly one
            // payment result.
            broadcastManager.unregisterReceiver(receiver)
            try {
                // A code of 0 loads callbackUrl after prependBaseUrl, and -2 steps back. Any other
                // code does nothing, including the -100 default when the extra is absent.
                when (intent.getIntExtra("errCode", -100)) {
                    0 -> mX5WebView.loadUrl(prependBaseUrl(callbackUrl!!))
                    -2 -> mX5WebView.goBack()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Takes effect on the next wxpay request, which logs the value.
     */
    fun setLogTag(logTag: String?) {
        this.logTag = logTag
    }


}
