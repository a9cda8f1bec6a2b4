/*
 * Robolectric tests of MainActivity's WebView behaviour, each starting from the intent
 * StartActivity fires. RecordingWebView, the shadow for every android WebView here, logs each
 * loadUrl call so that page scripts can be compared. setUp keeps the activity, the inner WebView,
 * its shadow and the WebViewClient that MainActivity installed. The tests then call that client
 * and the chrome client directly instead of loading real pages. They cover loading and error
 * views, which links stay in the WebView, popups, per-page scripts and their timing, the
 * JavaScript bridge, blocked images, the back key, the QQ browser bar and the gotoqq margins.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The shadow setting puts RecordingWebView under every android.webkit.WebView these tests create,
 * popups included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** 记下 WebView 加载的每个网址和脚本 */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every URL passed to loadUrl, in call order, script URLs included; assertScripts clears
         * it before each page.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            // Delegating keeps getLastLoadedUrl and the rest of ShadowWebView working.
            super.loadUrl(url);
        }
    }

    /**
     * An ordinary product page: not a top page for the back key and given no page-specific script.
     */
    private static final String PAGE = "https://h5.youzan.com/wscgoods/detail/1";

    private StartActivity start;
    private Intent intent;
    private MainActivity activity;
    private android.webkit.WebView view;
    private RecordingWebView web;
    private WebViewClient client;

    @Before
    public void setUp() {
        //像启动页那样打开
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Robolectric only records the started intent, so it is replayed here; pressBack and
        // gotoqqClearsWebViewMargins reuse it.
        intent = shadowOf(start).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        view = webView(activity);
        web = Shadow.extract(view);
        client = web.getWebViewClient();
    }

    private static android.webkit.WebView webView(MainActivity main) {
        return (android.webkit.WebView) ((WebView) main.findViewById(R.id.webview)).getView();
    }

    @Test
    public void launcherOpensShopHomePage() {
        assertTrue(start.isFinishing());
        // StartActivity finished itself, and MainActivity loaded the url extra that StartActivity
        // passed.
        assertEquals(Contants.url, web.getLastLoadedUrl());
        //https页面不运行http脚本和框架
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode());
    }

    /**
     * Loading shows the spinner and hides the error view; failure is the reverse.
     */
    private void assertLoading(boolean failed) {
        assertEquals(failed ? View.GONE : View.VISIBLE, activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(failed ? View.VISIBLE : View.GONE, activity.findViewById(R.id.net_error).getVisibility());
    }

    @Test
    public void loadingShowsSpinnerAndFailureShowsErrorViewThatReloads() {
        client.onPageStarted(view, PAGE, null);
        assertLoading(false);
        // A load error switches to the error view, and a later onPageFinished for the same page
        // must not hide it again.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertLoading(true);
        client.onPageFinished(view, PAGE);
        assertLoading(true);
        // Clicking the error view reloads the page that failed.
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(PAGE, web.getLastLoadedUrl());

        client.onPageStarted(view, PAGE, null);
        assertLoading(false);
        // A page that loads but has the title 网页无法打开 also counts as failed.
        web.getWebChromeClient().onReceivedTitle(view, "网页无法打开");
        assertLoading(true);
    }

    @Test
    public void httpLinksLoadInWebViewOtherSchemesGoToSystem() {
        // http(s) links load in place and are reported as handled, with no activity started.
        assertTrue(client.shouldOverrideUrlLoading(view, PAGE));
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other schemes, here tel:, go to the system as ACTION_VIEW while the WebView stays on the
        // home page.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        assertEquals(Contants.url, web.getLastLoadedUrl());
        // The history clear is posted, not run at once: it is absent before the looper runs and
        // present after 500 ms of idle time.
        assertFalse(web.wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(web.wasClearHistoryCalled());
    }

    @Test
    public void popupWindowLinksGoToSystem() {
        android.webkit.WebView.WebViewTransport transport = view.new WebViewTransport();
        // The message carries the transport in which onCreateWindow places the popup WebView;
        // idle() lets anything MainActivity posted run before the popup is read.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(web.getWebChromeClient().onCreateWindow(view, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();

        android.webkit.WebView popup = transport.getWebView();
        // The popup's client sends even https links to the system instead of loading them.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://pay.example/order");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://pay.example/order", open.getDataString());

        //没有应用能打开的链接不能让应用崩溃
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "weixin://pay"));
    }

    private void assertScripts(String page, String... scripts) {
        // Clears the record, finishes the page and expects exactly these script loads in this
        // order, so a missing, extra or reordered script fails.
        web.loaded.clear();
        client.onPageFinished(view, page);
        assertEquals(Arrays.asList(scripts), web.loaded);
    }

    @Test
    public void finishedPagesGetTheirScripts() {
        // In every case here the footer script runs on the finished page and comes last, after any
        // page-specific script.
        String footer = activity.hideCopyrightJs();
        assertScripts(PAGE, footer);
        // Shop registration pages, Youzan passport pages and the member center each get their own
        // script before the footer.
        assertScripts("https://www.shop.example/m/reg/", activity.hideRegisterLinkJs(), footer);
        assertScripts("https://www.shop.example/m/reg/reg.php", activity.addAgreementLinkJs(), footer);
        assertScripts("https://passport.youzan.com/login/password?redirectUrl=x", activity.hideLoginFooterJs(), footer);
        assertScripts("https://passport.youzan.com/register?redirectUrl=x", activity.openLocalAgreementJs(), footer);
        assertScripts("https://h5.youzan.com/wscuser/membercenter?kdt_id=40934864", activity.memberCenterShopNameJs(), footer);
        // The chat page gets only the footer at first; its shop-name script follows after a delay.
        assertScripts("https://shop41127032.youzan.com/v2/im?c=wsc&v=2", footer);
        // After 1999 ms of idle time only the footer is there; one more ms runs the delayed
        // script, so the delay is exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(1, web.loaded.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList(footer, activity.serviceShopNameJs()), web.loaded);
    }

    @Test
    public void pageScriptOpensAgreementPage() {
        ((MainActivity.WebAppInterface) web.getJavascriptInterface("android")).next("ssssssssssssss");
        // Calling next on the bridge registered as "android" must start XieyiActivity, which then
        // shows the agreement title exactly once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(XieyiActivity.class.getName(), next.getComponent().getClassName());

        XieyiActivity xieyi = Robolectric.buildActivity(XieyiActivity.class, next).setup().get();
        ArrayList<View> found = new ArrayList<>();
        xieyi.getWindow().getDecorView().findViewsWithText(found, "《服务条款和用户协议》", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    private static WebResourceRequest request(final String url) {
        // A minimal subresource GET with no headers and no gesture; only the URL varies between
        // requests.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void logoAndBannerImagesAreBlocked() {
        // Logo and banner images get a response with null data, so nothing is drawn; any other
        // image gets null, which lets the WebView fetch it as usual.
        for (String image : new String[]{"https://img.yzcdn.cn/shop/logo.png", "https://img.yzcdn.cn/shop/banner.png"}) {
            WebResourceResponse blocked = client.shouldInterceptRequest(view, request(image));
            assertNotNull(blocked);
            assertNull(blocked.getData());
        }
        assertNull(client.shouldInterceptRequest(view, request("https://img.yzcdn.cn/shop/goods.png")));
    }

    /** 在 page 上按返回键 */
    private MainActivity pressBack(String page, boolean canGoBack) {
        // A fresh activity per call keeps the finishing state and the goBack counts separate
        // between pages.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        android.webkit.WebView mainView = webView(main);
        shadowOf(mainView).setCanGoBack(canGoBack);
        // The back key's choice depends on the page last reported as finished, so the page is set
        // through the client.
        shadowOf(mainView).getWebViewClient().onPageFinished(mainView, page);
        // The key must be consumed whether it finishes the activity or goes back.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        return main;
    }

    @Test
    public void backKeyClosesOnTopPagesElseGoesBack() {
        // On top pages (home, member center, cart and user center) back closes the screen even
        // with history behind it and calls goBack zero times.
        for (String top : new String[]{Contants.url, "https://h5.youzan.com/wscuser/membercenter?kdt_id=40934864",
                "https://www.shop.example/m/user/car.php", "https://www.shop.example/m/user/"}) {
            MainActivity main = pressBack(top, true);
            assertTrue(top, main.isFinishing());
            assertEquals(0, shadowOf(webView(main)).getGoBackInvocations());
        }
        // Elsewhere back steps once through the history, and finishes only when there is none.
        MainActivity main = pressBack(PAGE, true);
        assertFalse(main.isFinishing());
        assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());
        assertTrue(pressBack(PAGE, false).isFinishing());
    }

    @Test
    public void qqBrowserBarIsHiddenAfterLayout() {
        // A TextView reading QQ浏览器 added to the content view must be gone once the looper has run
        // layout.
        TextView bar = new TextView(activity);
        bar.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void gotoqqClearsWebViewMargins() {
        for (boolean gotoqq : new boolean[]{true, false}) {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, new Intent(intent).putExtra("gotoqq", gotoqq)).create();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controller.get().findViewById(R.id.webview).getLayoutParams();
            // Margins are set after create() and checked after start and resume, so gotoqq must
            // clear them in that later phase: true gives 0 and 0, false keeps 30 and 40.
            params.topMargin = 30;
            params.bottomMargin = 40;
            controller.start().resume();
            assertEquals(gotoqq ? 0 : 30, params.topMargin);
            assertEquals(gotoqq ? 0 : 40, params.bottomMargin);
        }
    }
}
