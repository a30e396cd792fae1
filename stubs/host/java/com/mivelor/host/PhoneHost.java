/*
 * Stand-in for the phone that hosts the app (Android's launcher, activity and service manager, the
 * screen): inside a Robolectric sandbox it starts the launcher activity, then starts each activity
 * and service the app asks for, finishes and stops them when the app does, and runs the main
 * looper in step with the real clock, so that network threads and timers meet as on a phone.
 */
package com.mivelor.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PhoneHost {

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final PrintStream out;
    private long lastPump = System.currentTimeMillis();
    private ShadowActivity.PermissionsRequest answered;
    /** The user's answer to the app's permission requests; null leaves them unanswered. */
    public Boolean grantPermissions = true;
    /** The phone's camera, microphone and screen surfaces. */
    public final Device device = new Device();

    public PhoneHost(PrintStream out) {
        this.out = out;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher, as the home screen does. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Starts one activity for an intent (as the system does when the app calls startActivity). */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component(intent).getClassName());
            for (ActivityController<? extends Activity> shown : activities) {
                if (!shown.get().isFinishing()) shown.pause().stop();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> shown : activities) shown.get().finish();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            activities.add(controller);
            controller.setup();
            out.println("SCREEN " + cls.getSimpleName());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top that is not finishing, or null. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper for the given real time, doing the system's part in between. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** One turn: advance the main looper by the real time gone, then start and stop what was asked. */
    public void step() {
        device.step(current());
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) startService(intent);
        while ((intent = shadowApp.getNextStoppedService()) != null) stopService(intent);
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (component(intent) != null) start(intent);
            else out.println("OTHER APP " + intent);
        }
        Activity top = current();
        if (top != null && grantPermissions != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                answerPermissions(top, request, grantPermissions);
            }
        }
        Iterator<ActivityController<? extends Activity>> it = activities.iterator();
        boolean resumeTop = false;
        while (it.hasNext()) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
                out.println("FINISHED " + controller.get().getClass().getSimpleName());
                resumeTop = true;
            }
            if (controller.get().isDestroyed()) it.remove();
        }
        if (resumeTop && !activities.isEmpty()) {
            ActivityController<? extends Activity> last = activities.get(activities.size() - 1);
            last.start().resume();
            out.println("SCREEN " + last.get().getClass().getSimpleName());
        }
    }

    /** The system's permission dialog, answered as the user would. */
    public void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest request, boolean grant) {
        int[] results = new int[request.requestedPermissions.length];
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        out.println("PERMISSION " + String.join(",", request.requestedPermissions) + (grant ? " granted" : " denied"));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = component(intent).getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
            out.println("SERVICE started " + name.substring(name.lastIndexOf('.') + 1));
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void stopService(Intent intent) {
        ServiceController<? extends Service> controller = services.remove(component(intent).getClassName());
        if (controller != null) {
            controller.destroy();
            out.println("SERVICE stopped " + controller.get().getClass().getSimpleName());
        }
    }

    private ComponentName component(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent();
        return intent.resolveActivity(app().getPackageManager());
    }

    /** Ends every activity and service, as when the phone is switched off. */
    public void shutdown() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        activities.clear();
        services.clear();
    }
}
