/*
 * Keeps one ServiceController per service class and feeds it Robolectric's recorded start intents
 * until nothing new arrives. The running map, the bound set and the start id counter are static
 * and shared by every test in the process. reset must open each test, and bind must come before
 * runStartedServices so the intents that bindService records are skipped. Services that called
 * stopSelf are destroyed and dropped from the map, so their next start builds a new instance.
 */
package com.zenleren.hamza_namira_song_2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part under Robolectric: Android runs the services that a component starts or binds,
 * Robolectric only records the intents. This builds one instance a service class, hands it each
 * recorded intent through the real onStartCommand, waits for the loopers, and destroys a service
 * that stopped itself, as Android would.
 */
final class ServiceRunner {
    /**
     * Filled on the first bind or start of a class. An entry is removed only when its service
     * stopped itself, or by reset.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Classes whose plain explicit intent is taken as a bind and never run as a start.
     */
    private static final Set<Class<?>> bound = new HashSet<>();
    /**
     * Never reset, so start ids keep rising across starts and across tests.
     */
    private static int startId;

    private ServiceRunner() {
    }

    /**
     * A new process for each test: no services running, and a LocalBroadcastManager of its own
     * (the support library keeps one a process, with the receivers of earlier tests).
     */
    static void reset() {
        running.clear();
        bound.clear();
        // With the singleton field set to null, the next getInstance builds a manager with no
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Builds the service (or takes the running one) and makes it the answer to bindService. */
    static <T extends Service> T bind(Class<T> serviceClass) {
        Application application = RuntimeEnvironment.getApplication();
        // Creates the service with a plain intent, or reuses the running one. onBind is called
        // once here, and its binder is what every later bindService for this component receives.
        ServiceController<? extends Service> controller = controllerFor(serviceClass, new Intent(application, serviceClass));
        bound.add(serviceClass);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, serviceClass), controller.get().onBind(new Intent(application, serviceClass)));
        return serviceClass.cast(controller.get());
    }

    /**
     * Returns null when the class is not running, either never started or already destroyed.
     */
    static <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Runs every recorded start, and those that they record in turn, until all is quiet. */
    static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        // The loop ends after five empty polls in a row, about 100 ms of sleeping, or after 2000
        // rounds. A start found in between resets the count, so slow background threads get time
        // to record more intents.
        int quietRounds = 0;
        for (int round = 0; round < 2000 && quietRounds < 5; round++) {
            // Idling before each poll lets work queued by earlier starts record its own starts
            // first.
            idleAll();
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) {
                // Self-stopped services are destroyed only on empty polls, after their queued work
                // has drained.
                stopServicesThatStoppedThemselves();
                quietRounds++;
                sleep();
                continue;
            }
            quietRounds = 0;
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                // Robolectric records a bindService as a start too; Android only binds.
                if (bound.contains(serviceClass) && intent.filterEquals(new Intent(application, serviceClass))) {
                    continue;
                }
                // Each delivered intent gets a fresh start id and flags 0.
                controllerFor(serviceClass.asSubclass(Service.class), intent).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Drains whatever the last rounds posted before returning.
        idleAll();
    }

    private static ServiceController<? extends Service> controllerFor(Class<? extends Service> serviceClass, Intent intent) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(serviceClass, controller);
        }
        return controller;
    }

    private static void stopServicesThatStoppedThemselves() {
        // Iterates a copy because entries are removed from running inside the loop.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new HashMap<>(running).entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                running.remove(entry.getKey());
                entry.getValue().destroy();
            }
        }
    }

    private static void idleAll() {
        // Background loopers are drained before the main one, so messages they post to the main
        // looper are handled in the same call.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
