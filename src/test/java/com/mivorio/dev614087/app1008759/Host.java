package com.mivorio.dev614087.app1008759;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android host's part for the app under Robolectric: binds AudioService and
 * AudioCacheService to the screens, and runs each service the app starts with its intent.
 */
final class Host implements AutoCloseable {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    final AudioCacheService cacheService = bind(AudioCacheService.class);
    final AudioService audioService = bind(AudioService.class);

    /** The screens bind AudioService with several intents, and AudioCacheService with one. */
    private <T extends Service> T bind(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        Intent intent = new Intent(app, type);
        if (type == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    controller.get().onBind(intent));
        }
        return controller.get();
    }

    /**
     * Until the app starts no more services: each started intent goes to its service, and its work
     * is done. Robolectric lists bind intents with them; those of the app carry no action or START.
     */
    void runStartedServices() {
        startServices(true);
    }

    /** Hands the started intents to their services, without waiting for their worker threads. */
    void startServices() {
        startServices(false);
    }

    private void startServices(boolean waitForWorkers) {
        for (Intent next; ; ) {
            if (waitForWorkers) {
                idle();
            } else {
                shadowOf(getMainLooper()).idle();
            }
            if ((next = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (next.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || "com.mivorio.dev614087.app1008759.audio.action.START".equals(next.getAction())) {
                continue;
            }
            ServiceController<?> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, 1);
        }
    }

    /** Runs what is queued on the main thread and on the services' worker threads. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    @Override
    public void close() {
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
    }
}
