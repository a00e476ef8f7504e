package com.dallenia.p2m.plugin.rule_airplane_mode;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rule plugin that reacts to airplane mode changes.
 * When the airplane mode changes, every enabled rule instance whose
 * trigger matches the new state is activated and its command URI
 * is executed.
 *
 * The resources of the rule object are:
 *
 * <table border="1">
 *   <tr>
 *     <td width="10%">ST</td>
 *     <td width="25%">Resource ID</td>
 *     <td width="65%">Resource Description</td>
 *   </tr>
 *   <tr>
 *     <td width="10%">RW</td>
 *     <td width="25%">0</td>
 *     <td width="65%">Trigger</td>
 *   </tr>
 *   <tr>
 *     <td width="10%">RW</td>
 *     <td width="25%">1</td>
 *     <td width="65%">Command URI</td>
 *   </tr>
 *   <tr>
 *     <td width="10%">R</td>
 *     <td width="25%">4</td>
 *     <td width="65%">Status</td>
 *   </tr>
 *   <tr>
 *     <td width="10%">E</td>
 *     <td width="25%">2</td>
 *     <td width="65%">Enable</td>
 *   </tr>
 *   <tr>
 *     <td width="10%">E</td>
 *     <td width="25%">3</td>
 *     <td width="65%">Disable</td>
 *   </tr>
 * </table>
 *
 * And the outstanding resources by operation
 *   - Enable: Execute Operation to enable the rule
 *   - Disable: Execute Operation to disable the rule
 *
 */
public final class RuleAirplaneModePlugin extends AbstractPlugin {

  public static final String TAG = "P2M_RuleAirplaneMode";

  /**
   * Null until the first getObjects() call, which builds it.
   */
  IP2MObject object;
  /**
   * Registered in onRegisterPluginAPI and also used by the change handler to report state changes.
   */
  AbstractRulePluginAPI ruleApi = new RuleApi(this);
  private final AirplaneModeListener listener = new AirplaneModeChangeHandler(this);
  private final IP2MResourceOperations enableOperations = new EnableOperations(this);
  private final IP2MResourceOperations disableOperations = new DisableOperations(this);

  /**
   * Create the object and register
   * @see com.dallenia.p2m.plugin.framework.AbstractPlugin#getObjects()
   * @return list of objects
   */
  @Override
  public List<IP2MObject> getObjects() {
    // Built once, so later calls return the same object instead of recreating resources.
    if (object == null) {
      List<IP2MResource> resources = Arrays.asList(
          P2MResourceFactory.createReadWriteStoredResource(Descriptor.TRIGGER.id, Descriptor.TRIGGER.displayName, P2MType.INTEGER, p2mApi()),
          P2MResourceFactory.createReadWriteStoredResource(Descriptor.COMMAND_URI.id, Descriptor.COMMAND_URI.displayName, P2MType.STRING, p2mApi()),
          P2MResourceFactory.createReadOnlyStoredResource(Descriptor.STATUS.id, Descriptor.STATUS.displayName, P2MType.INTEGER, p2mApi()),
          P2MResourceFactory.createExecutableResource(Descriptor.ENABLE.id, Descriptor.ENABLE.displayName, P2MType.NONE, enableOperations),
          P2MResourceFactory.createExecutableResource(Descriptor.DISABLE.id, Descriptor.DISABLE.displayName, P2MType.NONE, disableOperations)
      );
      object = P2MMutableObjectFactory.createStoredObject(
          Descriptor.OBJECT.id,
          Descriptor.OBJECT.displayName,
          resources,
          p2mApi()
      );
    }

    return Collections.singletonList(object);
  }

  @Override
  public void onInitFinished(boolean isFirstInit) {
    // Create default instance if none exist
    if (isFirstInit && object.getOperations().getInstances().isEmpty()) {
      object.getOperations().onCreateInst(new P2MUri(Descriptor.OBJECT.id, 0), createDefaultInstanceValue());
    }
  }

  @Override
  public void onRegisterPluginAPI(IPluginAPIRegistry ppApiRegistry) {
    ppApiRegistry.registerPluginAPI(IRulePluginAPI.class, ruleApi);
  }


  /**
   * Define the default value of the instance created.
   *
   * @return a P2MObjInstanceValue with an empty command URI,
   * status disabled and trigger BOTH
   */
  private static P2MObjInstanceValue createDefaultInstanceValue() {
    P2MObjInstanceValue value = new P2MObjInstanceValue();
    // An empty command URI means a triggered rule activates but executeCommand only logs.
    value.resources.put(Descriptor.COMMAND_URI.id, new P2MValue(""));
    // Status and trigger are stored as enum ordinals, matching how readers index values(). For
    // example, DISABLED is 0 and BOTH is 2.
    value.resources.put(Descriptor.STATUS.id, new P2MValue(RuleStatus.DISABLED.ordinal()));
    value.resources.put(Descriptor.TRIGGER.id, new P2MValue(RuleTrigger.BOTH.ordinal()));
    return value;
  }

  /**
   * Execute the command URI of a triggered rule
   *
   * @param commandUri uri of command
   */
  final void executeCommand(String commandUri) {
    // A null or empty URI is not an error. The rule can be active without running anything.
    if (TextUtils.isEmpty(commandUri)) {
      pluginLog().d(TAG, "Command URI empty");
      return;
    }

    P2MUri uri;
    try {
      // An unparsable URI is logged and skipped rather than thrown, so the change handler's loop
      // continues with the other instances.
      uri = P2MUri.fromString(commandUri);
    } catch (IllegalArgumentException e) {
      pluginLog().e(TAG, "Invalid command uri " + commandUri);
      return;
    }
    pluginLog().d(TAG, "Rule " + uri + " triggered. Executing "
                       + commandUri);
    // Executes with an empty argument value. Failures are only logged and never reach the caller.
    P2MError result = p2mApi().getObjectCore().executeUri(uri, new P2MValue());
    if (!result.isSuccess()) {
      pluginLog().e(TAG, "Execute failed. Uri: " + uri + ", error: " + result);
    }
  }

  /**
   * Change Status of the object
   *
   * @param instanceId Instance ID
   * @param status     status wanted
   * @return the P2MError.P2M_204_CHANGED if everything goes fine or
   * P2MError.P2M_500_INTERNAL_SERVER_ERROR in other case.
   */
  final P2MError writeStatus(int instanceId, RuleStatus status) {
    // Maps the boolean storage result to P2M codes; callers treat only P2M_204_CHANGED as success.
    return p2mApi().writeToStorage(Descriptor.OBJECT.id, instanceId, Descriptor.STATUS.id, new P2MValue(status.ordinal()))
           ? P2MError.P2M_204_CHANGED
           : P2MError.P2M_500_INTERNAL_SERVER_ERROR;
  }

  /**
   * Add receiver for airplane mode change trigger
   *
   * @see AirplaneModeReceiver
   * @return registry
   */
  @Override
  public PluginRegistry getRegistry() {
    // Subscribes to the airplane mode broadcast. This action must match the one
    // AirplaneModeReceiver checks, or the broadcasts are logged as unhandled.
    return new PluginRegistry().withReceiver(AirplaneModeReceiver.ACTION_AIRPLANE_MODE);
  }

  @Override
  public IGenericActivity<? extends AbstractPlugin> getPluginActivity() {
    return null;
  }

  @Override
  public IGenericReceiver<RuleAirplaneModePlugin> getPluginReceiver() {
    // A new receiver is created on each call, but all of them share the single listener.
    return new AirplaneModeReceiver(this, listener);
  }

  @Override
  public IGenericService<? extends AbstractPlugin> getPluginService() {
    return null;
  }

  @Override
  public int getAPIMajorVersion() {
    return 1;
  }

  @Override
  public int getAPITargetMinorVersion() {
    return 0;
  }

  @Override
  public int getAPIRequiredMinorVersion() {
    return 0;
  }

  @Override
  public String pluginName() {
    return "Airplane Mode Rule";
  }

  @Override
  public String pluginVersion() {
    return "1.0.1";
  }

  /**
   * Check status of airplane mode
   *
   * @return if airplane mode is on
   */
  final boolean isAirplaneModeOn() {
    boolean retVal;
    // Settings.Global exists from API level 17, so older releases read the flag from
    // Settings.System. A missing setting reads as 0, meaning off.
    if (Build.VERSION.SDK_INT < 17) {
      retVal = (Settings.System.getInt(p2mApi().getContext().getContentResolver(),
              Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    } else {
      retVal = (Settings.Global.getInt(p2mApi().getContext().getContentResolver(),
          Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }
    return retVal;
  }

  /**
   * Enumerator with all objects resources.
   * Every resource has an id and a display name.
   */
  enum Descriptor {

    //@formatter:off
    OBJECT(33, "Airplane Mode Rule"),
    /**
     * These ids address stored resource values and match the table in the class comment. Changing
     * one leaves data already written under the old id unread.
     */
    TRIGGER(0, "Trigger"),
    COMMAND_URI(1, "Command URI"),
    ENABLE(2, "Enable"),
    DISABLE(3, "Disable"),
    STATUS(4, "Status");
    //@formatter:on

    final int id;
    final String displayName;

    Descriptor(int id, String displayName) {
      this.id = id;
      this.displayName = displayName;
    }
  }

  /**
   * Status of the rule object.
   *
   * <table border="1">
   *   <tr>
   *     <td width="10%">ID</td>
   *     <td width="25%">Status</td>
   *     <td width="65%">Description</td>
   *   </tr>
   *   <tr>
   *     <td width="10%">0</td>
   *     <td width="25%">DISABLED</td>
   *     <td width="65%">A rule is disabled, and will not be able
   *                        to be executed.</td>
   *   </tr>
   *   <tr>
   *     <td width="10%">1</td>
   *     <td width="25%">ENABLED</td>
   *     <td width="65%">A rule is in enabled state, ready for use.</td>
   *   </tr>
   * </table>
   *
   */
  @SuppressWarnings("WeakerAccess")
  enum RuleStatus {
    /**
     * Persisted as ordinals, with DISABLED as 0 and ENABLED as 1. Keep this order, because stored
     * values and the default instance depend on it.
     */
    DISABLED,
    ENABLED
  }

  /**
   * Triggers for the airplane mode rule.
   */
  @SuppressWarnings("WeakerAccess")
  enum RuleTrigger {
    /**
     * Rule active when airplane mode is on.
     */
    ACTIVE,

    /**
     * Rule active when airplane mode is off.
     */
    INACTIVE,

    /**
     * Rule is always active.
     */
    BOTH
  }
}
