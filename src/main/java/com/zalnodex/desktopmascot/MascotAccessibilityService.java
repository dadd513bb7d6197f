/*
 * Decides whether the window in front belongs to a home-screen package and passes that to the
 * running MascotService. On connect it fills homePackages with every package that resolves the
 * HOME intent, plus this app's own package, and checks the active window at once. Window events
 * then feed a package name into updateForPackage, falling back to the root of the active window
 * when the event has none. updateForPackage sets suppressed on the shared MascotService.instance
 * and calls applyVisibility, while lastHomeState remembers the last state handled.
 */
package com.zalnodex.desktopmascot;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.LinkedHashSet;
import java.util.List;

import kotlin.text.StringsKt;

import mascot.ServiceTask;

/**
 * 通过无障碍事件感知前台应用是否为桌面，并控制悬浮层可见性：
 * 停留于其他应用时隐藏，切回桌面时显示。
 */
public final class MascotAccessibilityService extends AccessibilityService {
    /**
     * Bound to the main looper; onDestroy clears every pending post on it, including either
     * delayed task that has not run yet.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A package with several home activities is stored once.
     */
    public final LinkedHashSet<String> homePackages = new LinkedHashSet<>();
    public static final int DEFAULT_INT = 0;

    /**
     * Null until the first package is handled; Boolean.valueOf(x).equals(null) is false, so the
     * first call always gets past the early return.
     */
    public Boolean lastHomeState;

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        // Cleared so a later connection rebuilds the set from a fresh query instead of adding to
        // the old one.
        homePackages.clear();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> homeActivities = getPackageManager().queryIntentActivities(homeIntent, 0);
        for (ResolveInfo info : homeActivities) {
            if (info.activityInfo != null && info.activityInfo.packageName != null) {
                homePackages.add(info.activityInfo.packageName);
            }
        }
        // The app's own package counts as home, so its own windows do not suppress the overlay.
        homePackages.add(getPackageName());

        updateFromActiveWindow();
        mainHandler.postDelayed(new ServiceTask(this, DEFAULT_INT), 300);
        mainHandler.postDelayed(new ServiceTask(this, 1), 1000);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                CharSequence pkg = event.getPackageName();
                String pkgStr = pkg != null ? pkg.toString() : null;
                // A null or blank package name falls back to the root window; if that also gives
                // no name, the state stays as it was.
                if (pkgStr == null || StringsKt.isBlank(pkgStr)) {
                    updateFromActiveWindow();
                } else {
                    updateForPackage(pkgStr);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onInterrupt() {}

    public final void updateFromActiveWindow() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        String pkg = root != null && root.getPackageName() != null
                ? root.getPackageName().toString() : null;
        if (pkg == null || StringsKt.isBlank(pkg)) return;
        updateForPackage(pkg);
    }

    public final void updateForPackage(String pkg) {
        if (pkg == null || StringsKt.isBlank(pkg)) return;
        boolean isHome = homePackages.contains(pkg);
        MascotService s = MascotService.instance;
        // Only a change between home and non-home goes on, or a state that the running service
        // has not been given yet, as when it started after the last change.
        if (Boolean.valueOf(isHome).equals(lastHomeState) && (s == null || s.suppressed != isHome)) return;
        // Recorded before the overlay check, so the state is kept even when there is no service or
        // overlay to update yet.
        lastHomeState = isHome;
        if (s == null || s.overlay == null) return;
        // Away from home sets suppressed true; at home it sets suppressed false, but
        // applyVisibility still keeps the view hidden while hiddenByBattery is set.
        if (!isHome) {
            s.suppressed = true;
            s.applyVisibility();
        } else {
            s.suppressed = false;
            s.applyVisibility();
        }
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        MascotService s = MascotService.instance;
        // Leaves the overlay hidden once home detection stops.
        if (s != null && s.overlay != null) {
            s.suppressed = true;
            s.applyVisibility();
        }
        super.onDestroy();
    }
}
