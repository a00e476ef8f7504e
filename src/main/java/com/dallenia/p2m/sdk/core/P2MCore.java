/*
 * Process-wide core that owns the object dispatcher, a server state store, a registration handler,
 * a registry of plugin APIs, and a task queue. getInstance lazily builds one instance, runs plugin
 * bootstrap on it and clears observers before publishing it. Resource and instance change calls,
 * and observe and execute requests, are forwarded to the dispatcher. Queued tasks live in
 * pendingTasks. An enqueue onto an empty queue starts RunInQueueTask, and runNextTask runs the
 * head, removes it and wakes waiters. runNowInTaskQueue blocks until its own runnable has been run
 * and removed.
 */
package com.dallenia.p2m.sdk.core;

import android.content.Context;

import com.dallenia.p2m.core.ICore;
import com.dallenia.p2m.core.IP2MExecutorPluginAPI;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.plugin.PluginBootstrap;
import com.dallenia.p2m.sdk.plugin.framework.database.ClientApiDbImpl;
import com.dallenia.p2m.sdk.task.tasks.RunInQueueTask;
import com.dallenia.p2m.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class P2MCore implements ICore {
    private static final String TAG = "P2M_Core";

    /**
     * The field is volatile so that the unlocked read in getInstance sees a fully built core.
     */
    private static volatile P2MCore INSTANCE = null;
    private final Context context;
    private final P2MObjectManager dispatcher;
    private final DummyServerState store;
    private final RegistrationHandler registration;
    private final HashMap<Class<?>, Set<Object>> pluginApis = new HashMap<>();
    /**
     * This is a FIFO of queued runnables and also the monitor for queue access and for
     * runNowInTaskQueue waiters. The head stays in the list while it runs.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();

    private P2MCore(Context context, String sslPskIdentity) {
        this.context = context;
        store = new DummyServerState(context);
        dispatcher = new P2MObjectManager(context, store, ClientApiDbImpl.getInstance(this.context, this).getDatabase());
        registration = new RegistrationHandler();
    }

    /**
     * The outer null check skips locking once the core exists. The inner check stops two threads
     * that both saw null from building two cores. The context from the first call is kept, and
     * contexts from later calls are ignored.
     */
    public static P2MCore getInstance(Context context) {
        if (INSTANCE == null) { // improve performance
            synchronized (P2MCore.class) {
                if (INSTANCE == null) {
                    P2MCore core = new P2MCore(context, "testSrv??");
                    PluginBootstrap.initialize(context, core);
                    core.getDispatcher().clearObservers(); // clear all observers on new instance / restart
                    // Publishing happens last, so other threads only see a core whose plugins are
                    // bootstrapped and whose observers are cleared.
                    INSTANCE = core;
                }
            }
        }
        return INSTANCE;
    }

    public static void initialize(Context context) {
        getInstance(context);
    }

    public DummyServerState getStore() {
        return store;
    }

    public boolean addObject(IP2MObject object) {
        return dispatcher.addObject(object);
    }

    /**
     * Stops at the first object the dispatcher rejects and returns false, and objects added before
     * it stay added. A null list returns false, and an empty list returns true.
     */
    public boolean addObjects(List<IP2MObject> objects) {
        if (objects != null) {
            for (IP2MObject object : objects) {
                if (!dispatcher.addObject(object)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    public IP2MObject getObject(int objectID) {
        return dispatcher.findObject(objectID);
    }

    public P2MObjectManager getDispatcher() {
        return dispatcher;
    }

    public P2MError handleRegister() {
        Logger.d(TAG, "handleRegister");
        return registration.register();
    }

    public void handleUnregister() {
        Logger.d(TAG, "handleUnregister");
        registration.unregister();
    }

    @Override
    public void asyncResourceChange(int objId, int instId, Set<Integer> resIdSet) {
        dispatcher.startObserveResources(objId, instId, resIdSet);

    }

    @Override
    public void asyncResourceChange(int objId, int instId, int resId) {
        dispatcher.startObserveResources(objId, instId, Collections.singleton(resId));
    }

    @Override
    public void asyncInstanceChange(int objId, int instId) {
        dispatcher.startObserveInstance(objId, instId);
    }

    public P2MError observe(P2MUri uri, Integer pmin, Integer pmax, int serverID) {

        // Only pmin and pmax are set on the range; the other three attributes are null.
        AttributeRange r = new AttributeRange(pmin, pmax, null, null, null);
        return dispatcher.applyFilter(uri, serverID, r);
    }

    @Override
    public P2MError executeUri(P2MUri uri, P2MValue payload) {
        return dispatcher.executeObject(uri, payload);
    }

    @Override
    public <T> void registerPluginAPI(Class<T> apiClass, T implementation) {
        // Implementations are kept in a set per API class, so registering the same implementation
        // twice keeps one entry.
        Set<Object> set = pluginApis.get(apiClass);
        if (set == null) {
            set = new HashSet<>();
            pluginApis.put(apiClass, set);
        }
        set.add(implementation);
    }

    /**
     * Returns null when nothing is registered for the class. It throws IllegalArgumentException
     * when more than one implementation is registered, and otherwise returns the single one.
     */
    @Override
    public <T> T getUniquePluginAPI(Class<T> apiClass) {
        T uniqueAPI;
        Set<Object> set = pluginApis.get(apiClass);
        if (set == null) {
            uniqueAPI = null;
        } else {
            if (set.size() > 1) {
                throw new IllegalArgumentException("API class " + apiClass + " not unique");
            }

            uniqueAPI = (T) set.iterator().next();
        }
        return uniqueAPI;
    }

    @Override
    public <T> Set<T> getPluginAPI(Class<T> apiClass) {
        Set<Object> set = pluginApis.get(apiClass);
        if (set == null) {
            return Collections.emptySet();
        } else {
            // Returns a read-only view of the live set, so later registrations show through it.
            return Collections.unmodifiableSet((Set<T>) set);
        }
    }

    @Override
    public IP2MExecutorPluginAPI getExecutorPluginAPI(int objectID) {
        // Returns the first executor whose getObjectID matches, in the set's unspecified iteration
        // order, or null if none does.
        final Set<IP2MExecutorPluginAPI> executorPluginAPIs = getPluginAPI(IP2MExecutorPluginAPI.class);
        if (executorPluginAPIs != null) {
            for (final IP2MExecutorPluginAPI executorPluginAPI : executorPluginAPIs) {
                if (executorPluginAPI.getObjectID() == objectID) {
                    return executorPluginAPI;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isTaskQueueThread() {
        // Because this always returns false, runNowInTaskQueue always enqueues and waits instead
        // of running inline.
        return false;
    }

    @Override
    public void runNowInTaskQueue(Runnable runnable) {
        if (isTaskQueueThread()) {
            runnable.run();
        } else {
            boolean runNow;
            synchronized (pendingTasks) {
                // Only a caller that finds the queue empty starts RunInQueueTask. A non-empty
                // queue means an earlier enqueue already started it, since the head stays queued
                // until it has run.
                runNow = pendingTasks.isEmpty();
                pendingTasks.add(runnable);
            }

            if (runNow) {
                RunInQueueTask.start(context);
            }

            try {
                synchronized (pendingTasks) {
                    // Waits while this runnable is still queued. runNextTask removes the head
                    // only after running it, then notifies.
                    while (pendingTasks.contains(runnable)) {
                        pendingTasks.wait();
                    }
                }
            } catch (final InterruptedException e) {
                // An interrupt while waiting becomes an unchecked exception. The runnable stays
                // queued and may still run later.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void runLaterInTaskQueue(Runnable runnable) {
        boolean runNow;
        synchronized (pendingTasks) {
            runNow = pendingTasks.isEmpty();
            pendingTasks.add(runnable);
        }

        if (runNow) {
            RunInQueueTask.start(context);
        }
    }

    /**
     * Runs the head outside the lock so other threads can keep enqueuing, and removes it only
     * afterwards. Returns true if more tasks remain, and false at once on an empty queue.
     */
    public boolean runNextTask() {
        final Runnable task;
        synchronized (pendingTasks) {
            if (pendingTasks.isEmpty()) {
                return false;
            }

            task = pendingTasks.getFirst();
        }

        // Perform outside synchronized block - MUST NOT panic.
        // Otherwise system will deadlock or be unusable!
        try {
            task.run();
        } catch (Throwable x) {
            // Any Throwable from the task is logged and swallowed, so the head is still removed
            // and waiters are still woken.
            Logger.e(TAG, x);
        }

        synchronized (pendingTasks) {
            pendingTasks.removeFirst();
            // Wakes every runNowInTaskQueue waiter; each one rechecks whether its own runnable is
            // still queued.
            pendingTasks.notifyAll();
            return !pendingTasks.isEmpty();
        }
    }
}
