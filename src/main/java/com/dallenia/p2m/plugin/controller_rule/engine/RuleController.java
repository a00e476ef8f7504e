package com.dallenia.p2m.plugin.controller_rule.engine;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.context.EngineContext;
import com.dallenia.p2m.plugin.controller_rule.engine.event.EventVisitor;
import com.dallenia.p2m.plugin.controller_rule.engine.event.RuleStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimerTriggeredEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.WorkflowStateChangedEvent;
import com.dallenia.p2m.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Routes engine events to workflow handlers under one lock. Keeps a single scheduler timer set to
 * the earliest absolute due time any handler asks for. Persists its whole state after each change
 * once running is set.
 */
public final class RuleController implements EventVisitor {

    private static final String TAG = "RuleController";
    private static final int SERIAL_VERSION = 1;
    /**
     * Sentinel for "no timer". Long.MAX_VALUE makes any real due time win "delay < timerDue", and
     * "time > timerDue" can never be true while no timer is pending.
     */
    private static final long NO_TIMER = Long.MAX_VALUE;
    private final Object lock = new Object();
    private final EngineContext engine;
    /**
     * Keyed by workflow id. Not final because restoreState replaces the whole map.
     */
    private Map<Integer, WorkflowHandler> workflows = new HashMap<>();
    private File stateFile = new File("/data/data/com.dallenia.p2m/files", "rule_controller.bin");
    /**
     * Always the state file path plus ".tmp"; setStateFile keeps the two paired.
     */
    private File tempFile = new File(stateFile.getAbsolutePath() + ".tmp");
    /**
     * Absolute timestamp on the same clock as event timestamps, not a relative delay.
     */
    private long timerDue;
    private boolean running = false;
    /**
     * Events posted and not yet processed, in posting order.
     */
    private final Queue<TimedEvent> events = new ConcurrentLinkedQueue<>();

    public RuleController(EngineContext engine) {
        this.engine = engine;
        clearTimer();
    }

    public void postEvent(TimedEvent event) {
        events.add(Objects.requireNonNull(event));
    }

    /**
     * Processes the posted events in order, each by the visit overload of its class.
     */
    public void processEvents() {
        TimedEvent event;
        while ((event = events.poll()) != null) {
            if (event instanceof RuleStateChangedEvent) {
                visit((RuleStateChangedEvent) event);
            } else if (event instanceof TimerTriggeredEvent) {
                visit((TimerTriggeredEvent) event);
            } else if (event instanceof WorkflowStateChangedEvent) {
                visit((WorkflowStateChangedEvent) event);
            }
        }
    }

    @Override
    public void visit(WorkflowStateChangedEvent event) {
        synchronized (lock) {
            processEvent(event);
        }
    }

    private void processEvent(WorkflowStateChangedEvent event) {
        Objects.requireNonNull(event);
        engine.getLog().d(TAG, "processEvent: " + event);

        final WorkflowHandler handler = workflows.get(event.getWorkflowId());
        if (handler == null) {
            engine.getLog().w(TAG, "Workflow " + event.getWorkflowId() + " not found");
            return;
        }

        handler.visit(event);

        // Absolute due time for this workflow, or null if it needs no timer.
        final Long delay = handler.nextDelay(event.getTimestamp());
        // With no due time, cancel only when no workflow is enabled, since other workflows may
        // still rely on the pending timer.
        if (delay == null) {
            if (hasTimer() && !anyWorkflowEnabled()) {
                cancelTimer();
            }
        } else if (delay < timerDue) {
            // Only moves the timer earlier. A later due time is picked up when the earlier timer
            // fires and every handler is asked again.
            scheduleTimer(delay);
        }

        // Nothing is written before setRunning(true), so setup calls leave the state file alone.
        if (running) {
            saveState();
        }
    }

    @Override
    public void visit(RuleStateChangedEvent event) {
        synchronized (lock) {
            processEvent(event);
        }
    }

    private void processEvent(RuleStateChangedEvent event) {
        Objects.requireNonNull(event);
        engine.getLog().d(TAG, "processEvent: " + event);

        final long time = event.getTimestamp();
        // The event is later than the pending timer, so the scheduler fired late. This is never
        // true without a timer because timerDue is then Long.MAX_VALUE.
        if (time > timerDue) {
            // The timer is overdue; process it first so the conditions are current before the
            // state change is applied.
            engine.getLog().d(TAG, "Timer is late due to platform restrictions, condition should "
                + "be updated before state change");
            // Clears and reschedules the timer before the rule change is applied.
            processEvent(new TimerTriggeredEvent(time));
        }

        // Every handler is asked for a due time, not only the ones the event concerned, so the
        // timer always reflects all workflows. A copy is walked, since an action may start or stop
        // a workflow.
        final List<Long> delays = new ArrayList<>();
        for (WorkflowHandler handler : new ArrayList<>(workflows.values())) {
            handler.visit(event);
            final Long delay = handler.nextDelay(time);
            if (delay != null) {
                delays.add(delay);
            }
        }
        // Replaces the timer with the earliest due time, or cancels it when no handler needs one.
        scheduleEarliest(delays);

        if (running) {
            saveState();
        }
    }

    @Override
    public void visit(TimerTriggeredEvent event) {
        synchronized (lock) {
            processEvent(event);
        }
    }

    private void processEvent(TimerTriggeredEvent event) {
        Objects.requireNonNull(event);

        // Drops triggers that arrive after the timer was cancelled or already handled. Below, only
        // the field is cleared; the scheduler is not cancelled because this timer has already
        // fired.
        if (!hasTimer()) {
            return;
        }
        engine.getLog().d(TAG, "processEvent: " + event);

        // the pending timer has fired
        clearTimer();

        final long time = event.getTimestamp();
        final List<Long> delays = new ArrayList<>();

        for (WorkflowHandler handler : new ArrayList<>(workflows.values())) {
            handler.visit(event);
            final Long delay = handler.nextDelay(time);
            if (delay != null) {
                delays.add(delay);
            }
        }

        scheduleEarliest(delays);

        if (running) {
            saveState();
        }
    }

    /**
     * Adds a workflow to the controller.
     *
     * @param workflow the workflow
     * @return true, if assign was successful, false otherwise
     */
    public boolean addWorkflow(Workflow workflow) {
        synchronized (lock) {
            Objects.requireNonNull(workflow);

            // Ids are unique; a duplicate returns false and the existing handler is kept.
            if (workflows.containsKey(workflow.getId())) {
                engine.getLog().w(TAG, "Could not assign workflow with id " + workflow.getId()
                    + ", already assigned.");
                return false;
            }

            final WorkflowHandler handler = new WorkflowHandler(workflow);
            // The handler needs the engine before it sees any event. It starts disabled, so no
            // timer is scheduled here.
            attachHandler(handler);
            workflows.put(workflow.getId(), handler);

            if (running) {
                saveState();
            }
            return true;
        }
    }

    /**
     * Removes a workflow from the controller.
     *
     * @param workflowId ID of the workflow to be removed
     * @return true, if removal was successful, false otherwise
     */
    public boolean removeWorkflow(int workflowId) {
        // Events posted before the removal still reach the workflow, so a queued DISABLED event
        // releases its rules and runs its OFF actions.
        processEvents();
        synchronized (lock) {
            if (!workflows.containsKey(workflowId)) {
                engine.getLog().w(TAG, "Could not remove workflow with id " + workflowId +
                    ", not found");
                return false;
            }

            workflows.remove(workflowId);

            // Cancelled only when the last workflow goes. Otherwise the next trigger recomputes
            // from the remaining workflows.
            if (hasTimer() && workflows.isEmpty()) {
                cancelTimer();
            }

            if (running) {
                saveState();
            }
            return true;
        }
    }

    /**
     * Removes all workflows from the controller.
     * Also clears the related rule registry.
     */
    public void clearWorkflows() {
        synchronized (lock) {
            workflows.clear();
            // Empties the whole rule registry at once instead of unregistering each handler's
            // rules.
            engine.getRegistry().clear();
            cancelTimer();
            if (running) {
                saveState();
            }
        }
    }

    /**
     * Returns the set of registered workflows.
     *
     * @return the set of registered workflows
     */
    public Set<Workflow> getWorkflows() {
        synchronized (lock) {
            // A new set on each call, but it holds the same Workflow objects the handlers use.
            final HashSet<Workflow> set = new HashSet<>(workflows.size());
            for (WorkflowHandler workflow : workflows.values()) {
                set.add(workflow.getWorkflow());
            }
            return set;
        }
    }

    /**
     * Returns whether the specified workflow is enabled.
     *
     * @param id the id of the workflow
     * @return {@code true}, if the workflow is enabled,
     * {@code false} otherwise or if it doesn't exist
     */
    public boolean isWorkflowEnabled(int id) {
        synchronized (lock) {
            final WorkflowHandler handler = workflows.get(id);
            return handler != null && handler.isEnabled();
        }
    }

    private boolean anyWorkflowEnabled() {
        for (WorkflowHandler workflow : workflows.values()) {
            if (workflow.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    private void scheduleEarliest(List<Long> delays) {
        // An empty list means no handler needs a timer.
        if (delays.isEmpty()) {
            if (hasTimer()) {
                cancelTimer();
            }
            return;
        }

        // Due times are absolute. For example, [5000, 3000] schedules 3000.
        final Long earliest = Collections.min(delays);
        // Always reschedules, even when the earliest time is later than the current timer.
        scheduleTimer(earliest);
    }

    private void scheduleTimer(long timestamp) {
        engine.getScheduler().schedule(timestamp);
        timerDue = timestamp;
        engine.getLog().d(TAG, "Scheduled timer to " + new Date(timestamp).toString());
    }

    private void cancelTimer() {
        engine.getScheduler().cancel();
        clearTimer();
    }

    private void clearTimer() {
        timerDue = NO_TIMER;
    }

    private boolean hasTimer() {
        return timerDue != NO_TIMER;
    }

    private void attachHandler(WorkflowHandler handler) {
        handler.setEngine(engine);
    }

    /**
     * Serializes workflows to a file.
     *
     * @return {@code true}, if the operation was successful,
     * {@code false} otherwise.
     */
    public boolean save() {
        synchronized (lock) {
            return saveState();
        }
    }

    private boolean saveState() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // The new state is written to the temp file first, so an interrupted write leaves the
            // previous state file untouched.
            fos = new FileOutputStream(tempFile);
            oos = new ObjectOutputStream(fos);
            // Field order must match restoreState: version, timerDue, workflows, running, rule
            // counts.
            oos.writeInt(SERIAL_VERSION);
            oos.writeLong(timerDue);
            oos.writeObject(workflows);
            oos.writeBoolean(running);
            oos.writeObject(engine.getRegistry().getCounts());
            oos.flush();
            fos.flush();

            // Guarantees that the bytes really hit the filesystem so it does not lose its contents
            // in case of sudden reboot.
            fos.getFD().sync();

            // 'oos.close()' is called before 'fos.close()' in every case
            oos.close();
            // Nulling each stream after closing it keeps the finally block from closing it again.
            oos = null;
            fos.close();
            fos = null;

            // Replace the state file with the freshly written temp file
            if (stateFile.exists() && !stateFile.delete()) {
                throw new IOException("Could not remove state file");
            }

            // If the process stops between the delete and this rename, only the temp file remains,
            // and restoreState moves it into place.
            if (!tempFile.renameTo(stateFile)) {
                throw new IOException("Could not rename temp file");
            }
            return true;
        } catch (IOException e) {
            engine.getLog().e(TAG, "Failed to save data", e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    engine.getLog().e(TAG, "Could not close OOS. File " + stateFile.getAbsolutePath(), e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    engine.getLog().e(TAG, "Could not close FOS. File " + stateFile.getAbsolutePath(), e);
                }
            }
        }
        // Reached only after an IOException; other exceptions propagate to the caller.
        return false;
    }

    /**
     * Restores workflows from a file.
     *
     * @return {@code true}, if the operation was successful,
     * {@code false} otherwise.
     */
    public boolean restore() {
        synchronized (lock) {
            return restoreState();
        }
    }

    private boolean restoreState() {
        // A missing state file with a leftover temp file means a save stopped after the delete.
        // The temp file is complete because it was synced before the delete.
        if (!stateFile.exists()) {
            // Check if the temp file can be moved from an interrupted previous write
            if (tempFile.exists()) {
                if (!tempFile.renameTo(stateFile)) {
                    engine.getLog().w(TAG, "Temp file exists, but could not be moved to data file.");
                    return false;
                }
            } else {
                engine.getLog().d(TAG, "File " + stateFile.getAbsolutePath() + " does not exist (nothing to restore).");
                return false;
            }
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(stateFile);
            ois = new ObjectInputStream(fis);

            final int version = ois.readInt();
            // Equal or older versions are read. A newer one throws IllegalStateException, which is
            // not caught here and reaches the caller.
            if (version > SERIAL_VERSION) {
                throw new IllegalStateException("Future serial version read. Serial version: "
                    + SERIAL_VERSION + ", read: " + version);
            }

            // Only the field is restored; no scheduler call is made here.
            final long restoredTimerDue = ois.readLong();

            // Deserialized handlers have no engine. Each gets one before the map replaces the
            // current workflows.
            @SuppressWarnings("unchecked") final Map<Integer, WorkflowHandler> workflows
                = (Map<Integer, WorkflowHandler>) ois.readObject();
            for (WorkflowHandler workflow : workflows.values()) {
                attachHandler(workflow);
            }

            // The running flag comes from the file, so a restore can switch persistence on.
            final boolean restoredRunning = ois.readBoolean();

            @SuppressWarnings("unchecked") final Map<P2MUri, Integer> ruleCounts
                = (Map<P2MUri, Integer>) ois.readObject();
            timerDue = restoredTimerDue;
            this.workflows = workflows;
            running = restoredRunning;
            engine.getRegistry().setCounts(ruleCounts);

            return true;
        } catch (IOException | ClassNotFoundException e) {
            engine.getLog().e(TAG, "Failed to restore data", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    engine.getLog().e(TAG, "Could not close OOS. File " + stateFile.getAbsolutePath(), e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    engine.getLog().e(TAG, "Could not close FOS. File " + stateFile.getAbsolutePath(), e);
                }
            }
        }
        return false;
    }

    /**
     * Returns the running state.
     *
     * @return {@code true} if the controller is running, {@code false} otherwise
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Sets the running state.
     * If set to {@code true} the controller will try to save its status to a file.
     *
     * @param running the running state
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    public File getStateFile() {
        return stateFile;
    }

    public void setStateFile(File stateFile) {
        synchronized (lock) {
            // Same file: no-op. Otherwise the old temp file is deleted and the new temp path is
            // derived; the old state file stays where it is.
            if (!this.stateFile.equals(stateFile)) {
                if (tempFile.exists() && !tempFile.delete()) {
                    engine.getLog().w(TAG, "Could not delete tmp file");
                }

                this.stateFile = stateFile;
                this.tempFile = new File(this.stateFile.getAbsolutePath() + ".tmp");
            }
        }
    }

    public EngineContext getEngine() {
        return engine;
    }
}
