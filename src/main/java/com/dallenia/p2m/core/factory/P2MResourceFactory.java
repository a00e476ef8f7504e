/*
 * Builds resource definitions from an id, a name, a value type and an access mode. Every public
 * method fixes the access mode and whether the resource holds multiple values, then goes through
 * createResource. createResource derives the descriptor's flags via createDescriptor and pairs the
 * descriptor with the operations callbacks in a DefaultResource. The "Stored" variants take an
 * IP2MApi and supply a new ApiResourceOperations instead of caller-given callbacks.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.framework.IP2MApi;

@SuppressWarnings("WeakerAccess")
public final class P2MResourceFactory {

    /**
     * Common path for all public factory methods, which differ only in the feature, the multiple
     * flag and where the operations come from.
     */
    private static IP2MResource createResource(final int id,
                                               final String name,
                                               final boolean multiple,
                                               final P2MType dataType,
                                               final P2MResourceFeature feature,
                                               final IP2MResourceOperations operations) {
        IP2MResourceDesc descriptor = createDescriptor(id, name, multiple, dataType, feature);
        return new DefaultResource(descriptor, operations);
    }

    private static IP2MResourceDesc createDescriptor(final int id,
                                                     final String name,
                                                     final boolean multiple,
                                                     final P2MType dataType,
                                                     final P2MResourceFeature feature) {
        // The flags come from the mode: READ_ONLY gives readable only and WRITE_ONLY gives
        // writable only. READ_WRITE gives readable and writable, READ_WRITE_ATOMIC gives the same
        // plus atomic, and EXEC gives executable only. No mode sets executable together with read
        // or write.
        boolean atomic = feature == P2MResourceFeature.READ_WRITE_ATOMIC;
        // Atomic implies read-write, so READ_WRITE_ATOMIC sets both readable and writable through
        // this shared flag.
        boolean readableOrWritable = feature == P2MResourceFeature.READ_WRITE || atomic;

        boolean readable = feature == P2MResourceFeature.READ_ONLY || readableOrWritable;
        boolean writable = feature == P2MResourceFeature.WRITE_ONLY || readableOrWritable;
        boolean executable = feature == P2MResourceFeature.EXEC;

        // The ResourceDescriptor constructor takes dataType before multiple, unlike the parameter
        // order of this method.
        return new ResourceDescriptor(id, name, dataType, multiple, readable, writable, executable, atomic);
    }

    public static IP2MResource createExecutableResource(final int id,
                                                        final String name,
                                                        final P2MType dataType,
                                                        final IP2MResourceOperations operations) {
        // Executable resources are always single-valued, because the multiple flag is fixed at
        // false.
        P2MResourceFeature feature = P2MResourceFeature.EXEC;
        return createResource(id, name, false, dataType, feature, operations);
    }

    public static IP2MResource createReadOnlyMultiResource(final int id,
                                                           final String name,
                                                           final P2MType dataType,
                                                           final IP2MResourceOperations operations) {
        // Same flags as createReadOnlyResource, but marked as holding multiple values.
        P2MResourceFeature feature = P2MResourceFeature.READ_ONLY;
        return createResource(id, name, true, dataType, feature, operations);
    }

    public static IP2MResource createReadOnlyResource(final int id,
                                                      final String name,
                                                      final P2MType dataType,
                                                      final IP2MResourceOperations operations) {
        // Single-valued and readable only, with caller-supplied operations.
        P2MResourceFeature feature = P2MResourceFeature.READ_ONLY;
        return createResource(id, name, false, dataType, feature, operations);
    }

    public static IP2MResource createReadOnlyStoredMultiResource(final int id,
                                                                 final String name,
                                                                 final P2MType dataType,
                                                                 final IP2MApi api) {
        // Multi-valued and read-only, backed by a new ApiResourceOperations over the given api for
        // each resource created.
        P2MResourceFeature feature = P2MResourceFeature.READ_ONLY;
        return createResource(id, name, true, dataType, feature, new ApiResourceOperations(api));
    }

    public static IP2MResource createReadOnlyStoredResource(final int id,
                                                            final String name,
                                                            final P2MType dataType,
                                                            final IP2MApi api) {
        // Single-valued counterpart of createReadOnlyStoredMultiResource, also backed by
        // ApiResourceOperations over the given api.
        P2MResourceFeature feature = P2MResourceFeature.READ_ONLY;
        return createResource(id, name, false, dataType, feature, new ApiResourceOperations(api));
    }

    @SuppressWarnings("WeakerAccess")
    public static IP2MResource createReadWriteMultiResource(final int id,
                                                            final String name,
                                                            final P2MType dataType,
                                                            final boolean atomic,
                                                            final IP2MResourceOperations operations) {
        // The caller chooses between READ_WRITE and READ_WRITE_ATOMIC, and atomic=true also sets
        // the descriptor's atomic flag.
        P2MResourceFeature feature = atomic ? P2MResourceFeature.READ_WRITE_ATOMIC : P2MResourceFeature.READ_WRITE;
        return createResource(id, name, true, dataType, feature, operations);
    }

    public static IP2MResource createReadWriteResource(final int id,
                                                       final String name,
                                                       final P2MType dataType,
                                                       final boolean atomic,
                                                       final IP2MResourceOperations operations) {
        // Same choice as the multi-valued variant, but single-valued. For example, atomic=false
        // yields readable and writable with atomic unset.
        P2MResourceFeature feature = atomic ? P2MResourceFeature.READ_WRITE_ATOMIC : P2MResourceFeature.READ_WRITE;
        return createResource(id, name, false, dataType, feature, operations);
    }

    public static IP2MResource createReadWriteStoredMultiResource(final int id,
                                                                  final String name,
                                                                  final P2MType dataType,
                                                                  final IP2MApi api) {
        // Unlike createReadWriteMultiResource, the stored variants take no atomic flag and always
        // use READ_WRITE_ATOMIC, so their descriptors are always atomic.
        P2MResourceFeature feature = P2MResourceFeature.READ_WRITE_ATOMIC;
        return createResource(id, name, true, dataType, feature, new ApiResourceOperations(api));
    }

    public static IP2MResource createReadWriteStoredResource(final int id,
                                                             final String name,
                                                             final P2MType dataType,
                                                             final IP2MApi api) {
        P2MResourceFeature feature = P2MResourceFeature.READ_WRITE_ATOMIC;
        // Also always atomic, matching the multi-valued stored variant.
        return createResource(id, name, false, dataType, feature, new ApiResourceOperations(api));
    }

    public static IP2MResource createWriteOnlyMultiResource(final int id,
                                                            final String name,
                                                            final P2MType dataType,
                                                            final IP2MResourceOperations operations) {
        // Write-only and multi-valued with caller-given operations. The descriptor is neither
        // readable, executable nor atomic.
        P2MResourceFeature feature = P2MResourceFeature.WRITE_ONLY;
        return createResource(id, name, true, dataType, feature, operations);
    }

    public static IP2MResource createWriteOnlyResource(final int id,
                                                       final String name,
                                                       final P2MType dataType,
                                                       final IP2MResourceOperations operations) {
        // Single-valued write-only resource with caller-given operations.
        P2MResourceFeature feature = P2MResourceFeature.WRITE_ONLY;
        return createResource(id, name, false, dataType, feature, operations);
    }

    public static IP2MResource createWriteOnlyStoredMultiResource(final int id,
                                                                  final String name,
                                                                  final P2MType dataType,
                                                                  final IP2MApi api) {
        // Write-only and multi-valued, backed by ApiResourceOperations over the given api.
        P2MResourceFeature feature = P2MResourceFeature.WRITE_ONLY;
        return createResource(id, name, true, dataType, feature, new ApiResourceOperations(api));
    }

    public static IP2MResource createWriteOnlyStoredResource(final int id,
                                                             final String name,
                                                             final P2MType dataType,
                                                             final IP2MApi api) {
        // Single-valued write-only counterpart, also backed by ApiResourceOperations.
        P2MResourceFeature feature = P2MResourceFeature.WRITE_ONLY;
        return createResource(id, name, false, dataType, feature, new ApiResourceOperations(api));
    }

}
