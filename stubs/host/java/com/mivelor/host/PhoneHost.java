/*
 * Stand-in for the phone that hosts the app (Android's launcher, activity and service manager, the
 * screen): inside a Robolectric sandbox it starts the launcher activity, then starts each activity
 * and service the app asks for, finishes and stops them when the app does, and runs the main
 * looper in step with the real clock, so that network threads and timers meet as on a phone.
 * Its network is the services of stubs/services.sh (started once per JVM; the broker is 127.0.0.1).
 * It also plays the browser (with Google's sign-in page, where the user signs in as account, and
 * Dropbox's auth page, which hands the app a token for account),
 * Play services' account picker, and the user's taps that sign in on onboarding's last page.
 * As Google Play services it delivers the pushes the FCM stand-in stored for the phone's token.
 * Its battery tells its level in the system's sticky broadcast (80 %, not charging, until set).
 */
package com.mivelor.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.messaging.RemoteMessage;

import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;
import com.mivelor.cam.common.BaseAppCompatActivity;
import com.mivelor.fcm.FirebaseMessagingService;
import com.mivelor.manager.MQTTManager;
import com.mivelor.server.Dropbox;
import com.mivelor.server.GoogleOAuth;
import com.mivelor.server.Outbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public class PhoneHost {

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final PrintStream out;
    private long lastPump = System.currentTimeMillis();
    private ShadowActivity.PermissionsRequest answered;
    // the request codes of started intents, and who gets the result of an activity started for one
    private final Map<Intent, Integer> requestCodes = new WeakHashMap<>();
    private final Map<Activity, Caller> resultTo = new HashMap<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private static boolean servicesStarted;
    private static final String BROWSER = "com.example.browser";
    private final long bootTime = System.currentTimeMillis();
    private long lastDelivery;
    private final Set<String> delivered = new HashSet<>();
    /** The user's answer to the app's permission requests; null leaves them unanswered. */
    public Boolean grantPermissions = true;
    /** The phone's camera, microphone and screen surfaces. */
    public final Device device = new Device();

    /** The e-mail of the Google account the user signs in with. */
    public String account = "owner@example.com";
    /** How often the browser has shown Google's sign-in page. */
    private int signInPages;

    private record Caller(Activity activity, Intent request) {
    }

    public PhoneHost(PrintStream out) {
        this.out = out;
        startServices();
        MQTTManager.BROKER = "127.0.0.1";
        // the phone's shared storage is mounted, and its back camera has a torch
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.Shadows.shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        installBrowser();
        battery(80, false);
    }

    /** The battery's state, as the system's sticky broadcast tells it. */
    public void battery(int percent, boolean charging) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100).putExtra(android.os.BatteryManager.EXTRA_STATUS, charging
                        ? android.os.BatteryManager.BATTERY_STATUS_CHARGING : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The outside servers (stubs/services.sh), started once per JVM if they are not running. */
    private static synchronized void startServices() {
        if (servicesStarted) return;
        try {
            Process process = new ProcessBuilder("bash", "stubs/services.sh", "start").inheritIO().start();
            if (process.waitFor() != 0) throw new IllegalStateException("stubs/services.sh start failed");
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        servicesStarted = true;
    }

    /** A browser app, as AppAuth looks for one (a full browser with a signed package). */
    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.signatures = new Signature[]{new Signature(new byte[]{1})};
        shadowOf(app().getPackageManager()).installPackage(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        ComponentName activity = new ComponentName(BROWSER, BROWSER + ".Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher, as the home screen does (on the network the run sets: Network). */
    public Activity launch() {
        if (Network.udpOff()) Network.install();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Starts one activity for an intent (as the system does when the app calls startActivity). */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component(intent).getClassName());
            ActivityController<? extends Activity> running = reusable(cls, intent);
            for (ActivityController<? extends Activity> shown : activities) {
                if (shown != running && !shown.get().isFinishing() && stopped.add(shown)) shown.pause().stop();
            }
            if (running != null) {
                // singleTask, or clear top with single top: the activities above it close and
                // it gets the intent
                for (int i = activities.indexOf(running) + 1; i < activities.size(); i++) activities.get(i).get().finish();
                running.newIntent(intent);
                if (stopped.remove(running)) running.start().resume();
                out.println("SCREEN " + cls.getSimpleName());
                return running.get();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> shown : activities) shown.get().finish();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            activities.add(controller);
            controller.setup();
            out.println("SCREEN " + cls.getSimpleName());
            return controller.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> reusable(Class<? extends Activity> cls, Intent intent) throws PackageManager.NameNotFoundException {
        ActivityInfo info = app().getPackageManager().getActivityInfo(component(intent), 0);
        int clearTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK && (intent.getFlags() & clearTop) != clearTop) return null;
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().getClass() == cls && !controller.get().isFinishing()) return controller;
        }
        return null;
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

    /** Runs the phone until the condition holds, for at most the given time; whether it holds. */
    public boolean pumpUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) pump(100);
        return condition.getAsBoolean();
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
        if (now - lastDelivery >= 500) {
            lastDelivery = now;
            deliverPushes();
        }
        if (!activities.isEmpty()) {
            ShadowActivity.IntentForResult request;
            while ((request = shadowOf(activities.get(0).get()).getNextStartedActivityForResult()) != null) {
                requestCodes.put(request.intent, request.requestCode);
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            ComponentName component = component(intent);
            if ("com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(intent.getAction())) {
                pickAccount(current(), intent);
            } else if (component != null && component.getPackageName().equals(app().getPackageName())) {
                Activity caller = current();
                Activity started = start(intent);
                Integer requestCode = requestCodes.remove(intent);
                if (caller != null && requestCode != null && requestCode >= 0) resultTo.put(started, new Caller(caller, intent));
            } else {
                out.println("OTHER APP " + intent);
                browse(intent);
            }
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
                if (!stopped.remove(controller)) controller.pause().stop();
                controller.destroy();
                out.println("FINISHED " + controller.get().getClass().getSimpleName());
                resumeTop = true;
                Caller caller = resultTo.remove(controller.get());
                if (caller != null && !caller.activity.isDestroyed()) {
                    shadowOf(caller.activity).receiveResult(caller.request,
                            shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                }
            }
            if (controller.get().isDestroyed()) {
                it.remove();
                stopped.remove(controller);
            }
        }
        ActivityController<? extends Activity> last = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (resumeTop && last != null && stopped.remove(last)) {
            last.start().resume();
            out.println("SCREEN " + last.get().getClass().getSimpleName());
        }
    }

    /**
     * The browser on Google's sign-in page: the user signs in as account and allows what the app
     * asks, and the page sends the browser on to the app's redirect with a code (which names them).
     */
    private void browse(Intent intent) {
        Uri page = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && page != null && "www.dropbox.com".equals(page.getHost())) {
            // Dropbox's auth page: the user allows the app, and the page hands AuthActivity the token
            out.println("BROWSER links Dropbox as " + account);
            start(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + page.getQueryParameter("k") + "://1/connect").buildUpon()
                    .appendQueryParameter("oauth_token", "oauth2:").appendQueryParameter("oauth_token_secret", Dropbox.tokenFor(account))
                    .appendQueryParameter("uid", "1").appendQueryParameter("state", page.getQueryParameter("state")).build())
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return;
        }
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || page == null || !"accounts.google.com".equals(page.getHost())) return;
        out.println("BROWSER signs in as " + account);
        signInPages++;
        Uri redirect = Uri.parse(page.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("code", GoogleOAuth.codeFor(account, page.getQueryParameter("scope")))
                .appendQueryParameter("state", page.getQueryParameter("state")).build();
        start(new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * The user's taps on onboarding: on to the last page, the role, then the sign-in button (again
     * while the app asks for permissions first), or with accountPicker the next button (Google
     * Sign-In); then waits up to the given time for the role's screen.
     */
    public void signIn(boolean isUser, boolean accountPicker, long millis) {
        Activity onboarding = current();
        onboarding.findViewById(R.id.button_next).performClick();
        onboarding.findViewById(R.id.button_next).performClick();
        pump(100);
        onboarding.findViewById(isUser ? R.id.viewer_device : R.id.camera_device).performClick();
        pump(200);
        if (accountPicker) {
            onboarding.findViewById(R.id.button_next).performClick();
        } else {
            // the button drawn inside Google's SignInButton takes the tap (again until the browser opens)
            View signIn = ((ViewGroup) onboarding.findViewById(R.id.sign_in_button)).getChildAt(0);
            int pages = signInPages;
            for (int taps = 0; taps < 3 && current() == onboarding && signInPages == pages; taps++) {
                signIn.performClick();
                pump(200);
            }
        }
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !(current() instanceof BaseAppCompatActivity)) pump(100);
    }

    /**
     * Google Play services' account picker (Google Sign-In): the user picks account and allows the
     * scopes asked; the answer carries a server auth code that names them. The served classes
     * build the account from its JSON form (GoogleSignInAccount.zab), as Play services stores it.
     */
    private void pickAccount(Activity caller, Intent request) {
        out.println("ACCOUNT PICKER signs in as " + account);
        SignInConfiguration config = request.getBundleExtra("config").getParcelable("config");
        StringBuilder scope = new StringBuilder();
        JSONArray granted = new JSONArray();
        for (Scope asked : config.zba().getScopes()) {
            scope.append(scope.length() == 0 ? "" : " ").append(asked.getScopeUri());
            granted.put(asked.getScopeUri());
        }
        try {
            GoogleSignInAccount picked = GoogleSignInAccount.zab(new JSONObject().put("email", account)
                    .put("expirationTime", System.currentTimeMillis() / 1000 + 3600).put("obfuscatedIdentifier", account)
                    .put("grantedScopes", granted).put("serverAuthCode", GoogleOAuth.codeFor(account, scope.toString())).toString());
            shadowOf(caller).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", picked));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a text is shown anywhere under the view (a snackbar's, a tile's, a dialog's). */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A finger's touch (a MotionEvent action) at the centre of the view as it lies on screen, sent through its window. */
    public static void touch(View view, int action) {
        touch(view, action, view.getWidth() / 2f);
    }

    /** A finger's touch x pixels across the view, halfway down, as it lies on screen, sent through its window. */
    public static void touch(View view, int action, float x) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, at[0] + x, at[1] + view.getHeight() / 2f, 0));
    }

    /** A finger's tap at the centre of the view as it lies on screen (the view posts its click: it runs here). */
    public void tap(View view) {
        touch(view, android.view.MotionEvent.ACTION_DOWN);
        touch(view, android.view.MotionEvent.ACTION_UP);
        step();
    }

    /** The user's tap on the entry with the given key of a settings screen. */
    public static void tapPreference(android.preference.PreferenceActivity settings, int key) {
        android.widget.ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && settings.getString(key).equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no setting " + settings.getString(key));
    }

    /** The user shares live view with an account on a settings screen's share dialog. */
    public static void shareTo(android.preference.PreferenceActivity settings, String account) {
        tapPreference(settings, R.string.key_shareview);
        android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) share.findViewById(R.id.txtshareto)).setText(account);
        share.findViewById(R.id.addtoshare).performClick();
        share.dismiss();
    }

    /** The user's tap on the picture of a camera's tile on the home list (by the name it shows). */
    public void tapCamera(String name) {
        tile(name).findViewById(R.id.previewImage).performClick();
    }

    /** A camera's tile on the home list, by the name it shows (the user scrolls the list to it). */
    public View tile(String name) {
        androidx.recyclerview.widget.RecyclerView list = current().findViewById(R.id.recyclerView);
        for (int position = 0; position <= list.getAdapter().getItemCount(); position++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.title);
                if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
            }
            list.scrollToPosition(position);
            pump(100);
        }
        throw new IllegalStateException("no tile for " + name);
    }

    /** Whether another phone's log (startPhone's) holds the text yet. */
    public static boolean logged(java.io.File log, String text) {
        try {
            return new String(Files.readAllBytes(log.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Another phone: the start command's entry (Phone) as a second process with this JVM's options,
     * signed in with role and account, up for the given seconds, on this phone's network (host.*
     * properties), with the given further options (-Dphone.cameraName=..., -Dphone.settings=...);
     * its output goes to log.
     */
    public static Process startPhone(String role, String account, int seconds, java.io.File log, String... options) throws java.io.IOException {
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElse("java"));
        command.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
        for (String name : new String[] {"host.udp", "host.webrtc"}) {
            if (System.getProperty(name) != null) command.add("-D" + name + "=" + System.getProperty(name));
        }
        command.addAll(List.of(options));
        command.addAll(List.of("-Dphone.seconds=" + seconds, "-cp", System.getProperty("java.class.path"),
                Phone.class.getName(), role, account));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    /**
     * Google Play services: each FCM message stored for this phone's token since it started goes, as
     * a RemoteMessage with the message's data, to the app's FirebaseMessagingService.
     */
    public void deliverPushes() {
        MyApplication application = MyApplication.getInstance();
        String token = application == null ? null : application.appComponents.appPrefs.getFcmToken();
        File[] stored = Outbox.DIR.resolve("fcm").toFile().listFiles((dir, name) -> name.endsWith(".json"));
        if (token == null || stored == null) return;
        java.util.Arrays.sort(stored);
        for (File file : stored) {
            if (file.lastModified() < bootTime || !delivered.add(file.getName())) continue;
            try {
                JSONObject message = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject("message");
                if (!token.equals(message.optString("token"))) continue;
                Bundle bundle = new Bundle();
                JSONObject data = message.optJSONObject("data");
                for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    bundle.putString(key, data.getString(key));
                }
                bundle.putString("google.message_id", file.getName());
                out.println("PUSH delivered " + file.getName());
                Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
            } catch (IOException | JSONException e) {
                out.println("PUSH unreadable " + file + ": " + e);
            }
        }
    }

    /** The system's permission dialog, answered as the user would. */
    public void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest request, boolean grant) {
        int[] results = new int[request.requestedPermissions.length];
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        // after a refusal the system lets the app explain before it asks again
        for (String permission : request.requestedPermissions) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant);
        }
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
            if (!controller.get().isDestroyed()) {
                if (!stopped.contains(controller)) controller.pause().stop();
                controller.destroy();
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        activities.clear();
        stopped.clear();
        services.clear();
        // the app's process ends with it, and so does its connection to the broker
        MyApplication application = MyApplication.getInstance();
        if (application != null && application.comManager != null) application.comManager.disconnect();
    }
}
