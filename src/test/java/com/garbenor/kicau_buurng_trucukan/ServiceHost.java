/*
 * Stands in for Android's service lifecycle with one ServiceController for each class name in
 * running. Each pump works in a fixed order. It destroys services stopped from outside, then
 * creates and starts those with pending start intents, runs the main looper, and finally destroys
 * any service whose stopSelf id matches its last start id. runUntil and awaitOpening repeat pump
 * until a condition holds, and get can create a service without starting it.
 */
package com.garbenor.kicau_buurng_trucukan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

/**
 * Does for the app's services what Android does and Robolectric leaves to the test: creates the
 * service that an intent starts (one instance a class while it runs), hands it the intent through
 * onStartCommand, destroys it when it is stopped or has stopped itself after its last intent, and
 * runs the main looper in between.
 */
final class ServiceHost {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds the last start id given to each class, so a stopSelf for an older intent never ends a
     * service that has had a newer one: after starts 3 and 4, stopSelf(3) keeps it running and
     * stopSelf(4) destroys it.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * A single counter shared by all classes that only goes up; the first start gets 1.
     */
    private int startId;

    /** The running instance of the class, created as binding creates it. */
    <T extends Service> T get(Class<T> serviceClass) {
        // If the class is not running, this creates it through onCreate only, with no
        // onStartCommand.
        return serviceClass.cast(controller(serviceClass.getName()).get());
    }

    void stop(Class<? extends Service> serviceClass) {
        // A class that isn't running is ignored.
        ServiceController<? extends Service> controller = running.remove(serviceClass.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Destroys every running service, as the end of the app's process would. */
    void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Cleared so a later get or start creates fresh instances.
        running.clear();
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                // The class names come from intent components, so a missing class is a test
                // failure.
                throw new AssertionError(e);
            }
            running.put(className, controller);
        }
        return controller;
    }

    void pump() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Stops are handled before starts, so a stop followed by a start for the same class in one
        // pump gives a new instance.
        for (Intent intent = application.getNextStoppedService(); intent != null;
                intent = application.getNextStoppedService()) {
            running.remove(intent.getComponent().getClassName()).destroy();
        }
        for (Intent intent = application.getNextStartedService(); intent != null;
                intent = application.getNextStartedService()) {
            String className = intent.getComponent().getClassName();
            controller(className).withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(className, startId);
        }
        // Runs the main-thread work that was posted, which is where a service may call stopSelf.
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates over a copy of the keys because matching entries are removed inside the loop.
        for (String className : new ArrayList<>(running.keySet())) {
            ShadowService service = shadowOf(running.get(className).get());
            if (service.isStoppedBySelf() && lastStartIds.containsKey(className)
                    && service.getStopSelfId() == lastStartIds.get(className)) {
                running.remove(className).destroy();
            }
        }
    }

    /** Pumps until a thread whose name holds the given part waits to open a file, such as a FIFO. */
    void awaitOpening(String threadNamePart) {
        // Scans the stacks of all live threads for a frame whose method name starts with "open",
        // which shows the thread is blocked opening its file.
        runUntil(threadNamePart + " at its file", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
                thread -> thread.getKey().getName().contains(threadNamePart)
                        && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().startsWith("open"))));
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    void runUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            pump();
            try {
                // The short sleep gives background threads time to make progress between pumps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
