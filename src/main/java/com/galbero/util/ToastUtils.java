/*
 * Singleton toast helper. setGravity and setTextSize configure INSTANCE and return it for
 * chaining. Every later showShort or showLong builds a fresh Toast with those settings applied.
 */
package com.galbero.util;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.blankj.utilcode.util.Utils;

/**
 * Shows string resources as toasts, with the gravity and text size set once on INSTANCE.
 */
public class ToastUtils {
    public static final ToastUtils INSTANCE = new ToastUtils();

    /**
     * -1 marks gravity and text size as unset, which leaves the system defaults in place.
     */
    private int gravity = -1;
    private int xOffset;
    private int yOffset;
    private int textSize = -1;

    private ToastUtils() {
    }

    public ToastUtils setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        return this;
    }

    public ToastUtils setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public static void showShort(@StringRes int resId) {
        INSTANCE.show(resId, Toast.LENGTH_SHORT);
    }

    public static void showLong(@StringRes int resId) {
        INSTANCE.show(resId, Toast.LENGTH_LONG);
    }

    private void show(int resId, int duration) {
        Toast toast = Toast.makeText(Utils.getApp(), resId, duration);
        if (gravity != -1) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        View view = toast.getView();
        // getView can return null, as it does for plain text toasts on newer Android releases, so
        // the text size is applied only when the message TextView is reachable.
        TextView message = view == null ? null : view.findViewById(android.R.id.message);
        if (textSize != -1 && message != null) {
            message.setTextSize(textSize);
        }
        toast.show();
    }
}
