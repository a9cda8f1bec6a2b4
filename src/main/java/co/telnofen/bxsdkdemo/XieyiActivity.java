/*
 * Shows the local agreement screen from the xieyi layout; MainActivity opens it when a page script
 * calls the bridge's next.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class XieyiActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xieyi);

    }
}
