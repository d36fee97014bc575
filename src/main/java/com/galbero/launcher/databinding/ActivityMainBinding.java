/*
 * Hand-written view binding for the main activity's layout. inflate creates the root FrameLayout
 * and looks up four child views once. The two setters tie those views' visibility to
 * ObservableBoolean flags: each applies the current value at once, then again on every change
 * callback, so callers hand over the observable once and never push updates themselves.
 */
package com.galbero.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;

import com.galbero.launcher.R;

/**
 * Binds layout/activity_main: the upgrade and restore buttons show while isRecoveryMode is true,
 * the progress view while isShowPowerDownProgress is true.
 */
public class ActivityMainBinding {
    private final FrameLayout rootView;
    public final TextView ip;
    public final ImageView progress;
    public final Button upgradeBtn;
    public final Button restoreBtn;

    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        ip = rootView.findViewById(R.id.ip);
        progress = rootView.findViewById(R.id.progress);
        upgradeBtn = rootView.findViewById(R.id.upgrade_btn);
        restoreBtn = rootView.findViewById(R.id.restore_btn);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // The null parent with attachToRoot false returns the layout's own root with no parent
        // LayoutParams applied, and that root must be a FrameLayout or the cast fails.
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public void setIsRecoveryMode(ObservableBoolean isRecoveryMode) {
        bindVisibility(isRecoveryMode, upgradeBtn, restoreBtn);
    }

    public void setIsShowPowerDownProgress(ObservableBoolean isShowPowerDownProgress) {
        bindVisibility(isShowPowerDownProgress, progress);
    }

    /**
     * The callback is never removed, so calling a setter twice leaves both observables driving the
     * same views. True gives VISIBLE and false gives GONE, so hidden views take no layout space.
     */
    private static void bindVisibility(ObservableBoolean shown, View... views) {
        Runnable update = () -> {
            for (View view : views) {
                view.setVisibility(shown.get() ? View.VISIBLE : View.GONE);
            }
        };
        // Runs once now so the views match the flag before its first change.
        update.run();
        shown.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                update.run();
            }
        });
    }
}
