/*
 * Stands in for the Android system around a screen in Robolectric tests. The constructor creates
 * AudioService and AudioCacheService once, registers their binders so a screen's bind calls reach
 * those same instances, and makes every media source report 240000 ms. run alternates idling the
 * main looper with taking the intents the app started, skipping the two bind intents and passing
 * the rest to the matching cached service with a rising start id. runUntil repeats run until a
 * condition holds, and close destroys every service made here, waiting for IntentService worker
 * threads.
 */
package com.obdeno.badbunny.ozuna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for a screen under Robolectric: the app's services are created once, bound
 * to whoever binds them, and handed each intent the app starts; media plays as 4 min tracks, so
 * none ends while a test looks.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** Every service intent the app has started, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Services by class name, so each class is built and created once and every start or bind
     * reaches the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts delivered start commands; it is pre-incremented, so the first delivered intent gets
     * start id 1.
     */
    private int startId;

    ScreenHost() {
        // 240000 ms with no preparation delay makes every track 4:00 long, the total time
        // ScreenJobsTest expects to see.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 0));
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        // Binding AudioService by its component returns the binder of the instance created above,
        // so the screen and the test see the same player state.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache is registered for the exact intent with no action that the screens bind with,
        // again returning the binder of the shared instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        // The unchecked cast holds because the value stored under a class name is only ever built
        // from that same class.
        return (T) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create().get());
    }

    /** Runs the main thread and delivers started intents until nothing is left to do. */
    void run() {
        Intent intent;
        do {
            // Idling first lets posted work queue new starts before the next started intent is
            // read, and the loop ends only when a pass finds none.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Robolectric lists bind intents among started ones: the screens bind AudioService with
            // START and the cache with no action, and start neither so.
            if (intent != null && !"com.obdeno.badbunny.ozuna.audio.action.START".equals(intent.getAction())
                    && !(intent.getAction() == null && intent.getComponent().getClassName().equals(
                            AudioCacheService.class.getName()))) {
                started.add(intent);
                try {
                    // The target is resolved from the intent's component by reflection, so any
                    // service class the app starts is created on first use; an unknown class fails
                    // the test.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (intent != null);
    }

    /** Ends the services as Android does when the process goes, waiting for their work. */
    void close() throws InterruptedException {
        for (Service service : services.values()) {
            service.onDestroy();
            // IntentService handles intents on its own looper thread; joining that thread for up
            // to 5 s after onDestroy lets queued work finish before the next test.
            if (service instanceof IntentService) {
                ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().join(5000);
            }
        }
    }

    /** Runs the main thread until the condition holds, as worker threads finish, for 5 s at most. */
    void runUntil(BooleanSupplier condition) {
        // The deadline is fixed before the first run, so the 5 s include that pass.
        long end = System.currentTimeMillis() + 5000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The 20 ms pause gives worker threads time to post results before the next run
                // drains them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }
}
