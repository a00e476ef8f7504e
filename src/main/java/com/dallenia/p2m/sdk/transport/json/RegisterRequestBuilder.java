/*
 * Collects the seven RegisterRequest fields through chained setters that each return this, then
 * build() hands the builder to the RegisterRequest constructor. The fields are package-private so
 * that constructor can read them directly. Setters accept anything, including null, and a later
 * call overwrites an earlier one.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.core.IP2MObject;

import java.util.Set;

public final class RegisterRequestBuilder {
    String requestId;
    String clientId;
    String name;
    String manufacturer;
    String modelNumber;
    String serialNumber;
    Set<IP2MObject> objects;

    /**
     * Each call creates a new request from the current values, so several builds share the same
     * objects set.
     */
    public RegisterRequest build() {
        return new RegisterRequest(this);
    }

    public RegisterRequestBuilder setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public RegisterRequestBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public RegisterRequestBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public RegisterRequestBuilder setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public RegisterRequestBuilder setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public RegisterRequestBuilder setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public RegisterRequestBuilder setObjects(Set<IP2MObject> objects) {
        this.objects = objects;
        return this;
    }
}
