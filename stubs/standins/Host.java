package standins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the Android host around the app: it grants the run-time permissions, turns
 * Bluetooth and location on, launches the manifest's launcher activity, and runs the activities
 * that the app starts and finishes, one screen over the other, while time passes.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** What the app started outside itself: system screens, other apps, store pages. */
    public final List<Intent> elsewhere = new ArrayList<>();

    public static Host launch() {
        Host host = new Host();
        // Frames come as the time passes, and running one does not move the clock on.
        ShadowChoreographer.setPaused(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        host.open(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.settle();
        return host;
    }

    /** The process ends: every screen is destroyed. */
    public void close() {
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
    }

    /** The phone is turned: the screen on top is made anew. */
    public void turn() {
        ActivityController<? extends Activity> old = screens.pop();
        Bundle state = new Bundle();
        old.pause().stop().saveInstanceState(state).destroy();
        screens.push(focus(Robolectric.buildActivity(old.get().getClass(), old.get().getIntent()).setup(state)));
    }

    /** The screen on top. */
    public Activity top() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /** Lets the time pass, running on the way what the app posted and the screens it opened or closed. */
    public void idle(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
            settle();
        }
    }

    /**
     * Runs what is due up to the next frame, and opens and closes the screens that the app asked
     * for. A pending frame holds back the messages posted after it until it is drawn.
     */
    public void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                screens.peek().pause().stop();
                open(started);
            } else if (started != null) {
                elsewhere.add(started);
            } else if (!screens.isEmpty() && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty()) focus(screens.peek().restart().resume().visible());
            } else {
                return;
            }
        }
    }

    /**
     * The user pulls the view down with a finger, from its top edge. This host draws no frames,
     * so it ends the views' release animations as the last frame of a phone would.
     */
    public void pullDown(ViewGroup view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 5; y <= 405; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 420, MotionEvent.ACTION_UP, 50, 405, 0));
        idle(500);
        try {
            Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            animationEnd.setAccessible(true);
            for (int i = 0; i < view.getChildCount(); i++) animationEnd.invoke(view.getChildAt(i));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle(500);
    }

    /** The window of the screen gets the focus once its first frame is drawn. */
    private static ActivityController<? extends Activity> focus(ActivityController<? extends Activity> screen) {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        return screen.windowFocusChanged(true);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screens.push(focus(Robolectric.buildActivity(screen, intent).setup()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
