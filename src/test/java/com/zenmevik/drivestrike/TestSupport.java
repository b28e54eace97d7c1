package com.zenmevik.drivestrike;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.volley.RequestQueue;
import com.zenmevik.drivestrike.stubs.ManagementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: one stand-in server for the whole run (Comms reads its address once), fresh
 * singletons for each test, and waits that let the paused main looper deliver replies.
 */
final class TestSupport {
    static final String REGISTRATION_KEY = "reg-key-1";

    /**
     * Shared by every test in the JVM; app() resets it instead of making a new one.
     */
    private static ManagementServer server;
    /**
     * Controllers of the activities shown since the last end(), which destroys them.
     */
    private static final List<ActivityController<?>> shown = new ArrayList<>();

    static ManagementServer server() {
        if (server == null) {
            try {
                server = new ManagementServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The property must be set before Comms is first created, which is why app() calls
            // server() before anything else.
            System.setProperty("drivestrike.server", server.url());
        }
        return server;
    }

    /**
     * Each test starts as a new process would: new singletons and WorkManager, cleared prefs, a
     * clean server, the app's permissions granted, no managed configuration and a network.
     */
    static DriveStrikeApp app() {
        server().reset();
        ShadowProvisioningPolicy.allowedActions.clear();
        server().addRegistrationKey(REGISTRATION_KEY);
        // These classes keep a singleton in mInstance. Clearing it stops an object built for an
        // earlier test's application from being reused.
        for (Class<?> singleton : new Class<?>[] {Comms.class, CheckinService.class, LocationUtils.class,
                ManagedConfigurationManager.class, DedicatedDevice.class, ResetPasswordUtil.class}) {
            setStatic(singleton, "mInstance", null);
        }
        // Sequence numbers restart from 0 for each test, so expected values do not depend on test
        // order.
        setStatic(PackageConfig.class, "mSequenceNumber", 0);
        // Both statics are cleared, so the next WorkManager.getInstance cannot return the previous
        // test's instance.
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        DriveStrikeApp app = (DriveStrikeApp) RuntimeEnvironment.getApplication();
        // commit() instead of apply(), so the prefs are already empty when the test first reads
        // them.
        app.getPrefs().edit().clear().commit();
        // Granted up front, as on install, so work and location code run without asking.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.GET_ACCOUNTS);
        // A device answers an empty bundle when no managed configuration is set.
        restrictions(new Bundle());
        // A connected, validated network, as WorkManager's CONNECTED constraint asks.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Attached to the active network, so a check of the active network's capabilities sees
        // internet and validated.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return app;
    }

    /**
     * Ends what the test started, as the end of its process would: its activities go through pause,
     * stop and destroy (the status screen's check-in timer ends with them), its pending server
     * requests are dropped, its work is cancelled and the work still running is interrupted, so
     * that nothing reaches the next test with this test's application.
     */
    static void end() {
        // Pause, stop and destroy is the lifecycle order after setup(), and skipping a step would
        // leave the check-in timer running.
        for (ActivityController<?> controller : shown) {
            controller.pause().stop().destroy();
        }
        shown.clear();
        Object comms = staticField(Comms.class, "mInstance");
        if (comms != null) {
            RequestQueue queue = (RequestQueue) field(comms, "mQueue");
            // Every request is cancelled so no reply is delivered after the test, then the queue's
            // threads are stopped.
            queue.cancelAll(request -> true);
            queue.stop();
        }
        // Null when nothing has created WorkManager since its statics were cleared in app().
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        if (workManager != null) {
            // The cancel is waited for before the workers are stopped.
            result(workManager.cancelAllWork().getResult());
            // A check-in waits for its replies, or for five minutes when a newer one took its latch.
            ExecutorService workers = (ExecutorService) workManager.getConfiguration().getExecutor();
            // Interrupting the workers is what ends such a wait. The main looper keeps idling
            // until all of them have stopped.
            workers.shutdownNow();
            idleUntil(workers::isTerminated);
        }
    }

    /** Shows the activity as the intent starts it (null: a plain intent); end() ends it. */
    static <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible, as the intent
        // would start it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        return controller.get();
    }

    /** Sets the managed configuration (application restrictions) the admin gave the app. */
    static void restrictions(Bundle bundle) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(bundle);
    }

    static ShadowDevicePolicyManager dpm(Context context) {
        return shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
    }

    /** Makes the app an active admin and device owner, as provisioning would. */
    static void makeDeviceOwner(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, true);
        dpm(context).setActiveAdmin(DriveStrikeAdminReceiver.getComponentName(context));
        dpm(context).setDeviceOwner(DriveStrikeAdminReceiver.getComponentName(context));
    }

    /** Idles the main looper until the condition holds; fails after 60 s. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Idling runs work posted to the main thread, such as replies. The 10 ms sleep then
            // lets background threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Registers through the app's own background registration; returns the deviceID. */
    static String register(DriveStrikeApp app) {
        String error = callInBackground(new RegistrationCallable(app, REGISTRATION_KEY, null));
        if (error != null) {
            fail("registration failed: " + error);
        }
        // Registration starts the periodic check-in at once; let its first run end.
        idleUntil(() -> server().lastReceived("ping") != null && work(app, "ds-periodic") == WorkInfo.State.ENQUEUED);
        return app.getPrefs().getString(PrefStrings.PREFS_DEVICE_ID, null);
    }

    /** Runs the registration off the main thread, as the app always does, while the looper idles. */
    static String callInBackground(RegistrationCallable callable) {
        // Slot 0 marks completion and slot 1 holds the result. The callable returns null on
        // success, so null alone cannot tell done from not done.
        final String[] result = new String[] {null, null};
        new Thread(() -> {
            try {
                result[1] = callable.call();
            } catch (Exception e) {
                // A thrown exception becomes the returned text, so callers treat it as an error
                // message.
                result[1] = e.toString();
            }
            result[0] = "done";
        }).start();
        // The main looper is idled on this thread while the callable runs, so the replies posted
        // there are delivered.
        idleUntil(() -> result[0] != null);
        return result[1];
    }

    /** Installs a package with one launcher activity. */
    static void install(Context context, String pkg, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // With no permissions given this is an empty array, not null.
        info.requestedPermissions = permissions;
        shadowOf(context.getPackageManager()).installPackage(info);
        // Each installed package gets a launcher activity named pkg.Main, so it can be launched as
        // a dedicated-device app.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Queues a command (key, value, key, value...) for the device. */
    static void queue(String deviceID, String... pairs) {
        Map<String, String> command = new HashMap<>();
        // pairs must have an even length, or the last key throws ArrayIndexOutOfBoundsException.
        // For example, "action", "authorize", "msgID", "m1" gives {action=authorize, msgID=m1}.
        for (int i = 0; i < pairs.length; i += 2) {
            command.put(pairs[i], pairs[i + 1]);
        }
        server().queue(deviceID, command);
    }

    /** Runs a check-in through WorkManager; returns the first message with that action it brings. */
    static Map<String, String> checkinUntil(Context context, String replyAction) {
        // Messages already received are skipped, so an earlier reply with the same action cannot
        // match.
        int seen = server().received().size();
        PeriodicJobService.scheduleSingleCheckin(context);
        idleUntil(() -> receivedSince(seen, replyAction) != null);
        return receivedSince(seen, replyAction);
    }

    static Map<String, String> receivedSince(int index, String action) {
        List<Map<String, String>> received = server().received();
        for (int i = index; i < received.size(); i++) {
            if (action.equals(received.get(i).get("action"))) {
                return received.get(i);
            }
        }
        return null;
    }

    /** The state of the unique work of that name (a PeriodicJobService tag), or null. */
    static WorkInfo.State work(Context context, String name) {
        List<WorkInfo> infos = result(WorkManager.getInstance(context).getWorkInfosForUniqueWork(name));
        // The last entry is taken as the newest for that name. The result is null when the name
        // was never enqueued.
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    private static <T> T result(Future<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A renamed or missing field fails here as IllegalStateException instead of silently skipping
     * the reset.
     */
    private static Object staticField(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField on the runtime class finds only fields declared there, not in its
            // superclasses.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
