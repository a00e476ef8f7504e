/*
 * Runs one Workflow against incoming events. Each visit feeds the event to the workflow's
 * condition and compares the condition status before and after; on a change it runs the on or off
 * actions and reports a WorkflowNotification. Rule and timer events are ignored while the handler
 * is disabled, and workflow state events switch it on or off and register or release its rule URIs
 * in the engine registry. nextDelay turns the condition's relative delay into an absolute due time
 * for the controller's timer. The engine context is not serialized, so setEngine must be called
 * after construction or deserialization and before any visit.
 */
package com.dallenia.p2m.plugin.controller_rule.engine;

import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.Condition;
import com.dallenia.p2m.plugin.controller_rule.engine.condition.ConditionStatus;
import com.dallenia.p2m.plugin.controller_rule.engine.context.EngineContext;
import com.dallenia.p2m.plugin.controller_rule.engine.event.EventVisitor;
import com.dallenia.p2m.plugin.controller_rule.engine.event.RuleStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.TimerTriggeredEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.WorkflowStateChangedEvent;
import com.dallenia.p2m.plugin.controller_rule.engine.event.WorkflowState;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.util.Objects;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Set;

public final class WorkflowHandler implements EventVisitor, Externalizable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "RuleController";
    private Workflow workflow;
    /**
     * Set only by workflow state events, and serialized with the workflow so a restored handler
     * keeps it.
     */
    private boolean enabled;
    /**
     * Not part of the serialized form; RuleController sets it through setEngine when a workflow is
     * added and when state is restored.
     */
    private EngineContext engine;

    // Required for Externalizable
    public WorkflowHandler() {
    }

    public WorkflowHandler(Workflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void visit(WorkflowStateChangedEvent event) {
        Objects.requireNonNull(event);
        // Any state other than ENABLED counts as disabled.
        enabled = event.getState() == WorkflowState.ENABLED;

        final Condition condition = workflow.getCondition();
        final ConditionStatus lastStatus = condition.getStatus();
        final Set<P2MUri> labels = condition.getUris();
        final long time = event.getTimestamp();

        // Enabling registers the rules and feeds their current states to the condition;
        // disabling unregisters them and marks them as disabled.
        if (event.getState() == WorkflowState.ENABLED) {
            // All URIs are enabled in one pass before any state is read in the next.
            for (P2MUri uri : labels) {
                engine.getRegistry().enable(uri);
            }
            for (P2MUri uri : labels) {
                final RuleState state = engine.getRegistry().getRuleState(uri);

                condition.handleEvent(new RuleStateChangedEvent(uri, state, time));
            }
        } else {
            for (P2MUri uri : labels) {
                engine.getRegistry().disable(uri);
            }
            for (P2MUri uri : labels) {
                condition.handleEvent(new RuleStateChangedEvent(uri, RuleState.RULE_DISABLED, time));
            }
        }

        // Only a server-initiated DISABLED event marks the transition as external, which
        // suppresses the notification and skips actions the executor can't run.
        transition(lastStatus, condition.getStatus(), time,
            event.isServerInitiated() && event.getState() == WorkflowState.DISABLED);
    }

    @Override
    public void visit(RuleStateChangedEvent event) {
        if (!enabled) {
            return;
        }
        final Condition condition = workflow.getCondition();

        // Events for URIs outside the condition leave the status and the actions untouched.
        if (!condition.getUris().contains(event.getUri())) {
            //not interested
            return;
        }

        final ConditionStatus lastStatus = condition.getStatus();
        condition.handleEvent(event);

        transition(lastStatus, condition.getStatus(), event.getTimestamp());
    }

    @Override
    public void visit(TimerTriggeredEvent event) {
        if (!enabled) {
            return;
        }
        final Condition condition = workflow.getCondition();

        final ConditionStatus lastStatus = condition.getStatus();
        // Unlike rule events, timer events reach the condition without a URI check.
        condition.handleEvent(event);

        transition(lastStatus, condition.getStatus(), event.getTimestamp());
    }

    private void transition(ConditionStatus lastStatus, ConditionStatus newStatus, long time) {
        transition(lastStatus, newStatus, time, false);
    }

    private void transition(ConditionStatus lastStatus, ConditionStatus newStatus, long time,
                            boolean fromExternalEvent) {

        engine.getLog().d(TAG, workflow.getId() + ": " + workflow.getCondition().toString());

        // state has changed
        if (lastStatus != newStatus) {
            final Set<Integer> ruleIDs = workflow.getCondition().getIds();

            final boolean newStateSuccess = newStatus == ConditionStatus.SUCCESS;
            final boolean lastStateSuccess = lastStatus == ConditionStatus.SUCCESS;
            // Actions run only when success is entered or left; for example, a change between two
            // non-success statuses sends a notification but runs no actions.
            final boolean stateChange = newStateSuccess || lastStateSuccess;
            // The sender id carries timestamp 0 unless actions are run, in which case it carries
            // the event time.
            String senderId = buildSenderId(0);

            if (stateChange) {
                final List<Action> actions;
                if (newStateSuccess) {
                    engine.getLog().d(TAG, workflow.getId() + ": On transition");
                    actions = workflow.getOnActions();
                } else {
                    engine.getLog().d(TAG, workflow.getId() + ": Off transition");
                    actions = workflow.getOffActions();
                }
                if (!actions.isEmpty()) {
                    senderId = buildSenderId(time);
                    executeActions(actions, fromExternalEvent, senderId);
                }
            }

            boolean sendNotification = true;
            if (fromExternalEvent) {
                sendNotification = false;
            }
            if (sendNotification) {
                sendNotification(senderId, newStatus, ruleIDs, time);
            }
            // The workflow's name ends up holding the latest sender id, which is saved along with
            // it.
            workflow.setName(senderId);
        }
    }

    public Long nextDelay(long time) {
        final long delay = workflow.getCondition().nextDelay(time);
        // Non-positive delays mean no timer: with time 1000, a delay of 500 gives 1500, while a
        // delay of 0 gives null.
        return delay < 1 ? null : delay + time;
    }

    private void sendNotification(String senderId, ConditionStatus status, Set<Integer> ruleIDs,
                                  long time) {
        final WorkflowNotification notification = new WorkflowNotification(senderId, status, ruleIDs, time);
        if (!engine.getStatusReporter().report(notification)) {
            engine.getLog().w(TAG, "Could not send notification " + notification);
        }
    }

    private void executeActions(List<Action> actions, boolean fromExternalEvent, String senderId) {
        for (Action action : actions) {
            // skips the actions aimed at external devices
            if (fromExternalEvent && !engine.getActionExecutor().canExecute(action.getUri())) {
                engine.getLog().d(TAG, "Skipping external action " + action.getUri());
                continue;
            }

            // Each action is guarded on its own, so one failing action is logged and the rest
            // still run.
            try {
                engine.getActionExecutor().execute(action, senderId);
            } catch (Throwable ex) {
                engine.getLog().w(TAG, "Failed to execute action", ex);
            }
        }
    }

    private String buildSenderId(long timestamp) {
        // The format is the P2MUri built from 35 and the workflow id, a colon, then the timestamp.
        return String.format("%s:%d", new P2MUri(35, workflow.getId()), timestamp);
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public EngineContext getEngine() {
        return engine;
    }

    public void setEngine(EngineContext engine) {
        this.engine = Objects.requireNonNull(engine);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the workflow and the enabled flag are written, in the order readExternal reads
        // them.
        out.writeObject(workflow);
        out.writeBoolean(enabled);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        workflow = (Workflow) in.readObject();
        enabled = in.readBoolean();
    }
}
