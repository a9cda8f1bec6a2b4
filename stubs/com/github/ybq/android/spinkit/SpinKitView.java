/*
 * Plain indeterminate ProgressBar; SpinKit style attributes are ignored.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Android-SpinKit 加载动画的替身（该库在这里取不到）：一个不定进度的 ProgressBar
 */
public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
