/*
 * Launcher screen that opens MainActivity with Contants.url in the "url" extra, then finishes
 * itself so it leaves no screen behind.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 启动页：打开微商城主页面
 */
public class StartActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class).putExtra("url", Contants.url));
        finish();
    }
}
