package com.ixlevan.usarock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plumbing for the service tests: Robolectric only records the services one service starts, so
 * these run them; their onHandleIntent runs on a real thread and their local broadcasts arrive
 * once the main looper idles.
 */
final class ServiceWork {
    private static final long TIMEOUT_MILLIS = 20000;

    /**
     * The support library's LocalBroadcastManager outlives a test, so the services and recorders
     * of one test are stopped and unregistered before the next (finish).
     */
    private static final List<ServiceController<?>> running = new ArrayList<ServiceController<?>>();
    private static final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    private ServiceWork() {
    }

    /** Creates cls and hands it intent, as the system does for startService. */
    static <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        running.add(controller);
        return controller;
    }

    /** Destroys a service started here. */
    static void stop(ServiceController<?> controller) {
        running.remove(controller);
        controller.destroy();
    }

    /** Drops the LocalBroadcastManager, with the receivers other tests left registered in it. */
    static void begin() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the services started and unregisters the recorders of this test. */
    static void finish() {
        while (!running.isEmpty()) {
            stop(running.get(0));
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    /** Records the local broadcasts of these actions, in order. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return received;
    }

    /** The next recorded start of cls; starts of other services before it are dropped. */
    static Intent nextStarted(Class<? extends Service> cls) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no start of " + cls.getSimpleName());
    }

    /** Runs the next recorded start of cls. */
    static <T extends Service> ServiceController<T> runNext(Class<T> cls) {
        return start(cls, nextStarted(cls));
    }

    /** Idles the main looper until condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the count-th (1-based) recorded broadcast of action and returns it. */
    static Intent await(final List<Intent> recorded, final String action, final int count) {
        final List<Intent> matching = new ArrayList<Intent>();
        await(action + " #" + count, () -> {
            matching.clear();
            for (Intent intent : recorded) {
                if (action.equals(intent.getAction())) {
                    matching.add(intent);
                }
            }
            return matching.size() >= count;
        });
        return matching.get(count - 1);
    }
}
