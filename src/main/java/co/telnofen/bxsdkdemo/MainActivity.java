/*
 * Hosts a storefront web site in the SDK WebView and adapts it to the app. onCreate reads the
 * start URL and a gotoqq flag from the intent and passes the URL to initWebView. initWebView
 * configures the settings, installs the chrome client, download listener, layout listener and page
 * client, and then loads the URL. The page client shares state with the rest of the class: net_err
 * carries load errors from onReceivedError to onPageFinished, and url records the last finished
 * page for the Back handling in onKeyDown. After each page finishes, scripts built by the *Js
 * methods are injected to hide or rewrite parts of the page, and the links they add call back
 * through WebAppInterface to open XieyiActivity.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {

    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private WebView webView;

    /**
     * Set from the intent; when true, onResume removes the WebView's top and bottom margins.
     */
    private boolean gotoqq = false;

    /**
     * Address of the last finished page, written by onPageFinished; it stays empty until the first
     * page finishes.
     */
    private String url = "";
    private RelativeLayout net_error;

    /**
     * True when the current load reported an error: onPageStarted resets it, onReceivedError sets
     * it and onPageFinished reads it.
     */
    private boolean net_err = false;
    /**
     * Loading indicator shown while a page loads; it is always toggled together with net_error.
     */
    private SpinKitView spin_kit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Local variable that shadows the url field; it holds only the start address passed to
        // initWebView.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);

        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);

        initWebView(url);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Zeroing both margins lets the WebView fill its parent vertically; the catch covers
        // layout params that are not RelativeLayout ones, where the cast fails.
        if (gotoqq) {
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * url_top is the start address; it is loaded at the end of this method and again whenever a
     * non-HTTP link is handed to another app.
     */
    private void initWebView(final String url_top) {
        webChromeClient = new WebChromeClient() {

            //标题为“网页无法打开”时显示错误页
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                Log.e("title", title);

                // Detects the error page by its title text alone; a match shows the error view but
                // leaves net_err unchanged.
                if ("网页无法打开".equals(title)) {

                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }

                super.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean userGesture, Message message) {
                Log.e("ssssssss", "onCreateWindow");
                WebView newWebView = new WebView(webView.getContext());
                newWebView.setWebViewClient(new WebViewClient() {

                    /** 新窗口中的链接交给系统打开 */
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            // No app can handle the address; the failure is only logged and true
                            // is still returned, so the link is dropped.
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // The WebViewTransport in message.obj carries the new view back to the caller;
                // sending the message completes the window creation, and returning true reports
                // that it was handled.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                transport.setWebView(newWebView);
                message.sendToTarget();
                return true;
            }
        };

        webView.setWebChromeClient(webChromeClient);

        webSettings = webView.getSettings();
        //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(false);
        //保存表单数据
        webSettings.setSaveFormData(true);
        //缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 缩放操作
        webSettings.setSupportZoom(true);
        // 设置是否支持变焦
        webSettings.setBuiltInZoomControls(true);
        //隐藏原生的缩放控件
        webSettings.setDisplayZoomControls(false);
        //如果webView中需要用户手动输入用户名、密码或其他，则webView必须设置支持获取手势焦点。
        webView.requestFocus();
        //触摸焦点起作用
        webView.setFocusable(true);
        //扩大比例的缩放
        webSettings.setUseWideViewPort(true);
        //保存密码
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //设置webView支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        //图片自适应屏幕加载
        webSettings.setUseWideViewPort(true);
        ///设置可以支持缩放
        webSettings.setSupportZoom(true);
        //设置出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        //启用DOM存储
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Needed for onCreateWindow above to be called at all.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        //允许访问文件
        webSettings.setAllowFileAccess(true);
        //table自动适应网页屏幕
        webSettings.setUseWideViewPort(true);
        //混合内容：https页面只允许http图片等，不允许http脚本和框架
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The constant comes from the platform WebSettings and exists only from Lollipop on,
            // hence the version check.
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // This later call overrides the false set at the start of the block, so overview mode ends
        // up on.
        webSettings.setLoadWithOverviewMode(true);
        // 设置是否允许WebView使用File协议
        webSettings.setAllowFileAccess(true);
        //启用或禁用使用JavaScript打开窗口。
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //动态加载图片
        webSettings.setLoadsImagesAutomatically(true);

        //WebView内部使用的字符编码
        webSettings.setDefaultTextEncodingName("utf-8");
        //html代码自适应,使网站适应手机屏幕
        webView.getSettings().setUseWideViewPort(true);
        //注册JS接口，JS中以android调用
        webView.addJavascriptInterface(new WebAppInterface(this), "android");
        //网页中的下载交给DownLoadActivity
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Every download the page starts is passed to DownLoadActivity as a URL only; the
                // user agent, MIME type and length are dropped.
                startActivity(new Intent(MainActivity.this, DownLoadActivity.class).putExtra("url", url));
            }
        });
        //启用绘图缓存
        webView.setDrawingCacheEnabled(true);


        //隐藏QQ浏览器顶部条
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {


                ArrayList<View> outView = new ArrayList<View>();
                // Searches the whole window for views with this text. Because this runs on every
                // layout change, the bar is hidden again each time it is laid out, though only the
                // first match is hidden.
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器",
                        View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);//隐藏QQ浏览器
                }
            }
        });
        //在WebView内处理链接跳转
        webView.setWebViewClient(new WebViewClient() {
            //URL拦截，链接跳转
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                //url判断http和https
                if (url.startsWith("http") || url.startsWith("https")) {
                    // Any scheme beginning with http, which includes https, stays in this WebView;
                    // returning true below stops the WebView from also loading the URL by itself.
                    webView.loadUrl(url);
                } else {//其他直接跳转
                    try {
                        Log.e("ssssssss", "clearHistory");
                        // Other schemes go to whatever app handles them; if none does,
                        // startActivity throws and the reload and history clear below are skipped.
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                        // Reloads the start page, then clears the history 500 ms later, so Back
                        // cannot step into pages from before the hand-off.
                        webView.loadUrl(url_top);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //其他跳转过回到原来页面直接重新加个新页面，所以clearHistory
                                webView.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // A new load resets the error state, so an earlier failure does not mark this
                // page.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {// 网页加载报错时的操作
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);

                // Sets net_err so that onPageFinished keeps the error view shown and makes a tap
                // on it reload the page.
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // A request whose URL contains /logo.png or /banner.png gets a WebResourceResponse
                // built with no data in place of the network result, so those images are not
                // shown; every other request takes the default path.
                String url = webResourceRequest.getUrl().toString();


                //拦截logo
                if (url.contains("/logo.png")) {
                    return new WebResourceResponse();
                } else if (url.contains("/banner.png")) {
                    //拦截背景
                    return new WebResourceResponse();
                } else {
                    return super.shouldInterceptRequest(webView, webResourceRequest);
                }
            }

            //当前web页加载完成后
            @Override
            public void onPageFinished(final WebView webView, final String pageUrl) {

                // Recorded for onKeyDown, which uses it to decide whether Back closes the screen.
                url = pageUrl;
                Log.e("onPageFinished", url);

                //在此方法中可以取到最终跳转的url
                super.onPageFinished(webView, pageUrl);

                //隐藏注册页链接
                if (pageUrl.equals("https://www.shop.example/m/reg/")) {
                    // Loading a javascript: URL runs the script in the page that just finished.
                    // The register pages need an exact match, while the later pages carry query
                    // parameters and are matched with contains.
                    webView.loadUrl(hideRegisterLinkJs());
                }

                if (pageUrl.equals("https://www.shop.example/m/reg/reg.php")) {
                    //js添加实现接口-底部服务条款开始
                    webView.loadUrl(addAgreementLinkJs());
                }
                //登录页-隐藏底部
                if (pageUrl.contains("https://passport.youzan.com/login/password?redirectUrl=")) {
                    webView.loadUrl(hideLoginFooterJs());
                }
                if (pageUrl.contains("https://passport.youzan.com/register?redirectUrl=")) {
                    webView.loadUrl(openLocalAgreementJs());
                }
                //会员中心-替换店铺名称
                if (pageUrl.contains("https://h5.youzan.com/wscuser/membercenter?kdt_id=")) {
                    webView.loadUrl(memberCenterShopNameJs());
                }

                //底部版权
                webView.loadUrl(hideCopyrightJs());

                //客服
                if (pageUrl.contains("https://shop41127032.youzan.com/v2/im?c=wsc")) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(serviceShopNameJs());
                        }
                    }, 2000);

                }

                // If this load failed, the error view stays up and a tap on it reloads the failing
                // page; each failed load replaces the previous click listener. Otherwise both the
                // indicator and the error view are hidden.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);

                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.loadUrl(pageUrl);
                            Log.e("ssssssss", "重新记载网页:" + pageUrl);
                        }
                    });

                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });

        //加载传入的URL
        webView.loadUrl(url_top);
    }

    /**
     * 隐藏文字注册用户
     *
     * @return
     */
    public String hideRegisterLinkJs() {
        // Builds a javascript: URL wrapping an immediately invoked function; it hides the first
        // link inside the first .qh element while keeping its space in the layout.
        return "javascript:(function() { var lis = " +
                "document.querySelector('.qh').getElementsByTagName('a')[0];" +
                "lis.style.visibility=\"hidden\";})()";
    }

    /**
     * 底部文字服务条款和用户协议注册
     *
     * @return
     */
    public String addAgreementLinkJs() {
        // Appends a centered block link to the first .reg element; a tap on it calls android.next,
        // the bridge registered in initWebView, which opens XieyiActivity. If no element matches,
        // the script stops with an error and the page is left unchanged.
        return "javascript:(function() { var lis = " +
                "document.querySelector('.reg');" +
                "var a = document.createElement(\"a\"); " +
                "\n" +
                "a.href = \" \"; " +
                "\n" +
                "a.innerText = \"《服务条款和用户协议》\"; " +
                "\n" +
                "a.style.textAlign = \"center\"; " +
                "\n" +
                "a.style.display = \"block\"; " +
                "\n" +
                "a.onclick=function(){\n" +
                "android.next('ssssssssssssss');\n" +
                "};" +
                "lis.appendChild(a); " +
                "" +
                "})()";
    }

    /**
     * 登录页隐藏底部
     *
     * @return
     */
    public String hideLoginFooterJs() {
        // Hides the first .footer element with visibility hidden, so its space stays reserved.
        return "javascript:(function() { var temp = " +
                "document.querySelector('.footer');" +
                "temp.style.visibility=\"hidden\";})()";
    }

    /**
     * 注册页协议链接改为打开本地协议页面
     *
     * @return
     */
    public String openLocalAgreementJs() {
        // Rewires the first link in .footer-agreement so that a tap calls android.next and opens
        // the local agreement screen.
        return "javascript:(function() { var temp = " +
                "document.querySelector('.footer-agreement').getElementsByTagName('a')[0];" +
                "temp.href=\"   \";" +
                "temp.onclick=function(){\n" +
                "android.next('ssssssssssssss');\n" +
                "};" +
                "})()";
    }

    /**
     * 底部版权
     *
     * @return
     */
    public String hideCopyrightJs() {
        return "javascript:(function() { var temp = " +
                "document.querySelector('.copyright');" +
                "temp.style.display=\"none\";})()";
    }

    /**
     * 客服页店铺名称
     *
     * @return
     */
    public String serviceShopNameJs() {
        // Replaces the text of the first .shop-name element with a fixed shop name.
        return "javascript:(function() { var temp = " +
                "document.querySelector('.shop-name');" +
                "temp.innerText=\"示例小店\";" +
                "})()";
    }


    /**
     * 会员中心店铺名称
     *
     * @return
     */
    public String memberCenterShopNameJs() {
        // Replaces the text of the first .cap-store__title element with the same fixed shop name
        // used on the service page.
        return "javascript:(function() { var temp = " +
                "document.querySelector('.cap-store__title');" +
                "temp.innerText=\"示例小店\";" +
                "})()";
    }

    public class WebAppInterface {
        public Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Open the native agreement page
         */
        @JavascriptInterface
        public void next(String toast) {
            // The string the page passes in is ignored; every call opens the same local screen.
            Log.e("eeeeeeeeeeeeeee", "跳转本地原生界面");

            Intent intent = new Intent(MainActivity.this, XieyiActivity.class);
            startActivity(intent);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // These pages count as top level, so Back closes the activity from them instead of
            // stepping back in history. The check uses the last finished page, so while a page is
            // still loading, the decision is based on the page before it.
            if (url.contains("https://h5.youzan.com/wscshop/showcase/homepage?kdt_id=") || url.contains("https://h5.youzan.com/wscuser/membercenter?kdt_id=") || url.equals("https://www.shop.example/m/user/car.php") || url.equals("https://www.shop.example/m/user/")) {
                //在这些页面直接退出
                finish();
            } else {
                //点击返回，如果打开了网页回上一个网页
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
            // Back is always consumed here; other keys keep the default handling.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
