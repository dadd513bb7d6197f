/*
 * Runs the mascot overlay as a Service and shares itself through the static instance, so the
 * accessibility service and the battery logic can change suppressed and hiddenByBattery and then
 * call applyVisibility. applyVisibility joins the two flags: it stops the frame ticker and removes
 * the image view when either is set, and re-adds the view when both are clear, shifting the
 * window's timing fields by the time spent hidden. refreshVisibility derives hiddenByBattery from
 * currentConfig, batteryPercent and charging. onCreate publishes the instance, creates the
 * notification channel and launches a coroutine on a main-thread scope; onDestroy undoes these
 * steps.
 */
package com.zalnodex.desktopmascot;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.concurrent.CancellationException;

import profileinstaller.ProfileInstallerCallback;

import app.mascot.MascotSuspendLambda;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.SupervisorKt;

import mascot.FrameTicker;
import mascot.MascotWindow;
import mascot.BatteryReceiver;
import mascot.MascotConfig;
import mascot.ServiceState;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class MascotService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy; volatile so a read from another thread sees the
     * latest value.
     */
    public static volatile MascotService instance;
    /**
     * While null, refreshVisibility changes nothing; onDestroy resets it to null.
     */
    public static volatile MascotConfig currentConfig;
    /**
     * Its kind is 7, not 3, so this callback logs what it receives.
     */
    public static final ProfileInstallerCallback defaultHandler = new ProfileInstallerCallback(7);

    public MascotWindow overlay;
    public final CoroutineScope scope;
    /**
     * Starts true, so the overlay stays hidden until a home state clears it.
     */
    public boolean suppressed = true;
    public boolean hiddenByBattery;
    public boolean receiverRegistered;
    public boolean charging;
    /**
     * -1 means no battery percent. refreshVisibility hides the overlay only for percents from 0 to
     * maxBatteryPercent.
     */
    public int batteryPercent = -1;

    public final BatteryReceiver batteryReceiver = new BatteryReceiver(this);

    public MascotService() {
        // A SupervisorJob keeps one failing child coroutine from cancelling the others; work runs
        // on the main dispatcher's immediate variant.
        CompletableJob job = SupervisorKt.SupervisorJob(null);
        CoroutineContext context = job.plus(Dispatchers.getMain().getImmediate());
        // 上下文中没有 Job 时补上一个，保证作用域可被取消
        scope = CoroutineScopeKt.CoroutineScope(context.get(Job.Key) == null ? context.plus(JobKt.Job(null)) : context);
    }

    /**
     * window.showing is true while the view is added to the window manager, and window.isHidden
     * while this method has removed it. The view is shown only when neither suppressed
     * nor hiddenByBattery is set.
     */
    public final void applyVisibility() {
        MascotWindow window = overlay;
        if (window == null) return;
        FrameTicker frameTicker = window.frameTicker;
        Handler handler = window.handler;
        ImageView imageView = window.imageView;
        ViewManager windowManager = window.windowManager;
        if (suppressed || hiddenByBattery) {
            // Acts only on a view that is attached and not yet hidden, so repeated calls while
            // hidden do nothing.
            if (window.showing && !window.isHidden) {
                handler.removeCallbacks(frameTicker);
                try {
                    windowManager.removeView(imageView);
                } catch (Exception ignore) {}
                window.showing = false;
                window.isHidden = true;
                window.lastUpdateTime = System.currentTimeMillis();
            }
        } else if (window.isHidden && !window.showing) {
            WindowManager.LayoutParams params = window.layoutParams;
            if (params != null) {
                try {
                    windowManager.addView(imageView, params);
                    // Hidden at 10000 ms and shown at 12500 ms gives dt 2500, so nextFrameTime and
                    // stateStartTime move forward by 2500 and the animation timing skips the
                    // hidden period; a lastUpdateTime of 0 gives dt 0.
                    long dt = window.lastUpdateTime > 0L ? System.currentTimeMillis() - window.lastUpdateTime : 0L;
                    window.nextFrameTime += dt;
                    window.stateStartTime += dt;
                    window.showing = true;
                    window.isHidden = false;
                    window.lastUpdateTime = 0L;
                    // The ticker restarts only after addView succeeds.
                    handler.post(frameTicker);
                } catch (Exception ignore) {
                    // window.isHidden is still true at this point, so a later call tries to add the
                    // view again.
                    window.showing = false;
                }
            }
        }
    }

    public static final void refreshVisibility(MascotService service) {
        MascotConfig config = currentConfig;
        if (config == null) return;
        int batteryPercent = service.batteryPercent;
        // With maxBatteryPercent 2, percents 0, 1 and 2 hide the overlay, while -1 and 3 show it. A
        // disabled config or a charging battery always shows it.
        boolean shouldHide = batteryPercent >= 0 && config.enabled && !service.charging && batteryPercent <= config.maxBatteryPercent;
        // applyVisibility runs only when the flag actually changes.
        if (service.hiddenByBattery != shouldHide) {
            service.hiddenByBattery = shouldHide;
            service.applyVisibility();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServiceState.running = true;
        NotificationChannel channel = new NotificationChannel(
                "mascot_running",
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // The coroutine runs on scope and is cancelled with it in onDestroy.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MascotSuspendLambda(this, null, 7));
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered only if receiverRegistered records that it was registered.
        if (receiverRegistered) {
            try {
                unregisterReceiver(batteryReceiver);
            } catch (Exception ignore) {}
            receiverRegistered = false;
        }
        MascotWindow window = overlay;
        // A view that applyVisibility already hid is not attached, so only a showing window is
        // removed here.
        if (window != null && window.showing) {
            window.handler.removeCallbacks(window.frameTicker);
            try {
                window.windowManager.removeView(window.imageView);
            } catch (Exception ignore) {}
            window.showing = false;
            window.layoutParams = null;
            window.isHidden = false;
            window.lastUpdateTime = 0L;
        }
        CoroutineScope scope = this.scope;
        Job job = scope.getCoroutineContext().get(Job.Key);
        // The constructor always puts a Job into the scope's context, so this check passes and
        // cancel stops the launched coroutine.
        if (job == null) {
            throw new IllegalStateException("Scope cannot be cancelled because it does not have a job: " + scope);
        }
        job.cancel((CancellationException) null);
        currentConfig = null;
        ServiceState.running = false;
        // Cleared last, so the accessibility service sees a null instance and stops touching this
        // service.
        instance = null;
        super.onDestroy();
    }

}
