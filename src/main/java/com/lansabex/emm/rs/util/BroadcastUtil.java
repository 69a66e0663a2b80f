/*
 * Keeps one shared list of registrations, each pairing a listener with its actions and Context; a
 * global entry also owns a system BroadcastReceiver that forwards to the listener.
 * sendLocalBroadcast picks the matching local entries under the list's lock and delivers to them
 * later on the main thread. remove takes entries out under the lock and then unregisters their
 * system receivers outside it.
 */
package com.lansabex.emm.rs.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Global receivers are registered with the system on the Context given; local ones stay inside
 * this process and get their intents on the main looper. Each registration remembers its Context,
 * so unregisterAll(appContext) also ends what a Service or Activity of this app registered.
 */
public class BroadcastUtil {
    public interface IBroadcastReceiver {
        /**
         * The returned String is ignored on both delivery paths.
         */
        String onBroadcastReceive(Context context, Intent intent);
    }

    private static class Registration {
        Context context;
        IBroadcastReceiver listener;
        List<String> actions;
        BroadcastReceiver receiver; // null for a local registration
    }

    /**
     * Guarded by synchronizing on the list itself; every read or change goes through that lock.
     */
    private static final List<Registration> registrations = new ArrayList<Registration>();

    public static void registerGlobal(Context context, final IBroadcastReceiver listener, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        Registration reg = add(context, listener, actions);
        reg.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The listener gets the Context the system passes in, not the one stored in the
                // entry.
                listener.onBroadcastReceive(ctx, intent);
            }
        };
        context.registerReceiver(reg.receiver, filter);
    }

    public static void registerLocal(Context context, IBroadcastReceiver listener, String... actions) {
        add(context, listener, actions);
    }

    public static void sendLocalBroadcast(Context context, String action) {
        final Intent intent = new Intent(action);
        // Targets are collected under the lock and delivered outside it, so a listener can
        // register or unregister during delivery without a ConcurrentModificationException.
        final List<Registration> targets = new ArrayList<Registration>();
        synchronized (registrations) {
            for (Registration reg : registrations) {
                // Only local entries match. Example: a listener registered locally for "A" and "B"
                // gets sendLocalBroadcast "B", while one registered globally for "B" does not.
                if (reg.receiver == null && reg.actions.contains(action)) {
                    targets.add(reg);
                }
            }
        }
        // Delivery is always asynchronous, even when called on the main thread, and an entry
        // removed after the snapshot still gets this intent.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Registration reg : targets) {
                    reg.listener.onBroadcastReceive(reg.context, intent);
                }
            }
        });
    }

    public static void unregister(Context context, IBroadcastReceiver listener) {
        // Matches by listener identity only, so the Context argument doesn't narrow it; the
        // listener's entries from every Context are removed, global and local.
        remove(null, listener);
    }

    public static void unregisterAll(Context context) {
        // Normalised to the application context so it compares equal to the app-level context of
        // any Activity or Service entry.
        remove(context.getApplicationContext() != null ? context.getApplicationContext() : context, null);
    }

    private static Registration add(Context context, IBroadcastReceiver listener, String[] actions) {
        Registration reg = new Registration();
        reg.context = context;
        reg.listener = listener;
        reg.actions = Arrays.asList(actions);
        synchronized (registrations) {
            registrations.add(reg);
        }
        return reg;
    }

    /** Removes the registrations of the listener, or (listener null) all made in that app. */
    private static void remove(Context appContext, IBroadcastReceiver listener) {
        List<Registration> removed = new ArrayList<Registration>();
        synchronized (registrations) {
            for (Registration reg : registrations) {
                // With a listener, identity decides; without one, an entry matches when its own
                // Context or that Context's application context is appContext.
                if (listener != null ? reg.listener == listener
                        : (reg.context == appContext || reg.context.getApplicationContext() == appContext)) {
                    removed.add(reg);
                }
            }
            registrations.removeAll(removed);
        }
        for (Registration reg : removed) {
            if (reg.receiver != null) {
                // Unregistered on the same Context it was registered with, and outside the lock.
                reg.context.unregisterReceiver(reg.receiver);
            }
        }
    }
}
