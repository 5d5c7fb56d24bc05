package com.ionic.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Stand-in for the Ionic keyboard plugin that Naocampus creates (the registry's plugin has another
 * package and no isOpened): isOpened follows whether the soft keyboard shows, that is whether the
 * window's visible frame leaves more than 100 dp of the screen below it.
 */
public class IonicKeyboard extends CordovaPlugin {
    public boolean isOpened = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        final View root = webView.getRootView();
        final float density = root.getResources().getDisplayMetrics().density;
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                isOpened = root.getResources().getDisplayMetrics().heightPixels - visible.bottom > 100 * density;
            }
        });
    }
}
