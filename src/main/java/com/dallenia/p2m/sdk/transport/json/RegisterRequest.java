/*
 * Holds the identity fields of a device request (ids, name, manufacturer, model, serial number and
 * a set of objects) as a value built through RegisterRequestBuilder. build() passes the builder to
 * the package-private constructor, which hands each field to Objects.requireNonNull and then
 * stores its reference. Callers read the values only through getters, with the set exposed as a
 * read-only view. toString renders every field for logging.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.util.Objects;

import java.util.Collections;
import java.util.Set;

public final class RegisterRequest {

    private final String requestId;

    private final String clientId;
    private final String name;
    private final String manufacturer;
    private final String modelNumber;
    private final String serialNumber;
    private final Set<IP2MObject> objects;

    /**
     * Checks the fields in declaration order, so requestId is checked first. The objects set is
     * stored by reference, not copied, so later changes to the builder's set show through
     * getObjects.
     */
    RegisterRequest(RegisterRequestBuilder builder) {
        Objects.requireNonNull(builder.requestId);
        this.requestId = builder.requestId;

        Objects.requireNonNull(builder.clientId);
        this.clientId = builder.clientId;

        Objects.requireNonNull(builder.name);
        this.name = builder.name;

        Objects.requireNonNull(builder.manufacturer);
        this.manufacturer = builder.manufacturer;

        Objects.requireNonNull(builder.modelNumber);
        this.modelNumber = builder.modelNumber;

        Objects.requireNonNull(builder.serialNumber);
        this.serialNumber = builder.serialNumber;

        Objects.requireNonNull(builder.objects);
        this.objects = builder.objects;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getName() {
        return this.name;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModelNumber() {
        return this.modelNumber;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Wraps the stored set in a new read-only view on each call; callers cannot add or remove
     * through it, but it still reflects changes made to the underlying set.
     */
    public Set<IP2MObject> getObjects() {
        return Collections.unmodifiableSet(this.objects);
    }

    @Override
    public String toString() {
        // Wraps each string field in single quotes, e.g. name='x', and appends the set using its
        // own toString.
        return "RegisterRequest{" +
                "requestId='" + this.requestId + '\'' +
                ", clientId='" + this.clientId + '\'' +
                ", name='" + this.name + '\'' +
                ", manufacturer='" + this.manufacturer + '\'' +
                ", modelNumber='" + this.modelNumber + '\'' +
                ", serialNumber='" + this.serialNumber + '\'' +
                ", objects=" + this.objects +
                '}';
    }
}
