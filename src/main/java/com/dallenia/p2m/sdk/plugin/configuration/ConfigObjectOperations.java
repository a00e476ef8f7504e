/*
 * Serves whole-instance reads and writes of the configuration object by mapping literal resource
 * ids to ConfigurationPlugin accessors. The ids are 0 server id, 1 operations URL, 2 poll URL, 3
 * notification URL, 4 sender id, 10 poll enabled and 11 poll timeout in minutes. Reads return all
 * seven; writes apply only the ids present in the value.
 */
package com.dallenia.p2m.sdk.plugin.configuration;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * Instance read and write operations for the configuration object.
 */
class ConfigObjectOperations implements IP2MImmutableObjectOperations {
	final ConfigurationPlugin configuration;
	
	ConfigObjectOperations(ConfigurationPlugin plugin) {
		this.configuration = plugin;
	}

	@Override
	public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri objectInstance) {
		// Null string settings become empty strings, so every resource has a value and a reader
		// cannot tell unset from empty.
		P2MObjInstanceValue instValue = new P2MObjInstanceValue();
		
		instValue.resources.put(10, new P2MValue(configuration.isPollEnabled()));
		instValue.resources.put(11, new P2MValue(configuration.getPollTimeoutMinutes()));
		String pollUrl = configuration.getPollUrl();
		pollUrl = (pollUrl != null) ? pollUrl : "";
		instValue.resources.put(2, new P2MValue(pollUrl));
		String senderId = configuration.getGcmSenderId();
		senderId = (senderId != null) ? senderId : "";
		instValue.resources.put(4, new P2MValue(senderId));
		String operationsUrl = configuration.getOperationsUrl();
		operationsUrl = (operationsUrl != null) ? operationsUrl : "";
		instValue.resources.put(1, new P2MValue(operationsUrl));
		String notificationUrl = configuration.getNotificationUrl();
		notificationUrl = (notificationUrl != null) ? notificationUrl : "";
		instValue.resources.put(3, new P2MValue(notificationUrl));
		String serverId = configuration.getServerId();
		serverId = (serverId != null) ? serverId : "";
		instValue.resources.put(0, new P2MValue(serverId));
		
		return new ReadResult<P2MObjInstanceValue>(P2MError.P2M_205_CONTENT, instValue);
	}

	@Override
	public P2MError onWriteInst(P2MUri objectInstance,
			P2MObjInstanceValue value) {
		
		// Starts as changed, so a value carrying none of these ids succeeds without touching
		// anything.
		P2MError status = P2MError.P2M_204_CHANGED;
		if (value.resources.containsKey(10)) {
			status = configuration.setPollEnabled(value.resources.get(10).asBoolean());
		}
		// Only poll enabled and poll timeout report a status. If either fails, the string settings
		// are not written. For example, a timeout of 0 gives 400 from setPollTimeout, yet poll
		// enabled, applied first, has already been stored.
		if (status.isSuccess()) {
			if (value.resources.containsKey(11)) {
				status = configuration.setPollTimeout(value.resources.get(11).asInteger());
			}
			if (status.isSuccess()) {
				// The string setters return nothing, so these writes cannot change the result. Id
				// 4 goes through setGcmSenderId, which also starts GCM registration after a
				// successful store.
				if (value.resources.containsKey(2)) {
					configuration.setPollUrl(value.resources.get(2).asString());
				}			
				if (value.resources.containsKey(4)) {
					configuration.setGcmSenderId(value.resources.get(4).asString());
				}			
				if (value.resources.containsKey(1)) {
					configuration.setOperationsUrl(value.resources.get(1).asString());
				}			
				if (value.resources.containsKey(3)) {
					configuration.setNotificationUrl(value.resources.get(3).asString());
				}			
				if (value.resources.containsKey(0)) {
					configuration.setServerId(value.resources.get(0).asString());
				}			
			}
		}
		return status;
	}

}
