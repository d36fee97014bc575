/*
 * Activity lifecycle callbacks in which every method only writes a Timber debug line naming the
 * activity. The class keeps no state and changes nothing. Once registered with an Application, it
 * traces the order in which activities move through their lifecycle.
 */
package com.galbero.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import timber.log.Timber;

/**
 * Logs each activity lifecycle callback through Timber.
 */
public class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // getSimpleName drops the package, so two activities with the same simple name in
        // different packages log alike. Timber discards these lines unless a tree is planted.
        Timber.d("onActivityCreated: %s", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Timber.d("onActivityStarted: %s", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Timber.d("onActivityResumed: %s", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Timber.d("onActivityPaused: %s", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Timber.d("onActivityStopped: %s", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        Timber.d("onActivitySaveInstanceState: %s", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Timber.d("onActivityDestroyed: %s", activity.getClass().getSimpleName());
    }
}
