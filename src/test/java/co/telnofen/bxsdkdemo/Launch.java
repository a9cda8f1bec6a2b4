/*
 * Prints, rather than asserts, what a user first sees on launch. StartActivity is built and the
 * intent it starts is replayed into MainActivity. The activity name, the URL last loaded into its
 * WebView and whether the loading spinner and error view show all go to standard output. The test
 * fails only if something throws.
 */
package co.telnofen.bxsdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 示例：在 Robolectric 里像桌面启动器一样打开应用，打印显示的页面
 * 运行：mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        System.out.println("activity: " + main.getClass().getSimpleName());
        System.out.println("url: " + shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
        System.out.println("spinner visible: " + (main.findViewById(R.id.spin_kit).getVisibility() == View.VISIBLE));
        System.out.println("error view visible: " + (main.findViewById(R.id.net_error).getVisibility() == View.VISIBLE));
    }
}
