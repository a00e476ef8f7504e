/*
 * Immutable value describing one resource: its id, its name, its data type, whether it holds
 * multiple values, and which of read, write, execute and atomic access it permits. equals compares
 * all eight fields and requires the exact same class. hashCode combines the same fields, so equal
 * descriptors always hash alike.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MType;

final class ResourceDescriptor implements IP2MResourceDesc {

    private final int id;

    private final String name;

    private final P2MType type;

    private final boolean multi;

    private final boolean readable;

    private final boolean writable;

    private final boolean executable;

    private final boolean supportsAtomic;

    ResourceDescriptor(int id, String name, P2MType type,
        boolean multi, boolean readable, boolean writable, boolean executable,
        boolean supportsAtomic) {

        this.id = id;
        this.name = name;
        this.type = type;
        this.multi = multi;
        this.readable = readable;
        this.writable = writable;
        this.executable = executable;
        this.supportsAtomic = supportsAtomic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // A descriptor from any other IP2MResourceDesc implementation is never equal to this one,
        // even with identical values.
        if (o == null || getClass() != o.getClass())
            return false;

        ResourceDescriptor that = (ResourceDescriptor) o;

        if (id != that.id)
            return false;
        if (multi != that.multi)
            return false;
        if (readable != that.readable)
            return false;
        if (writable != that.writable)
            return false;
        if (executable != that.executable)
            return false;
        if (supportsAtomic != that.supportsAtomic)
            return false;
        // The cheap primitive fields are compared first; name must be non-null here, because the
        // constructor does not check it.
        if (!name.equals(that.name))
            return false;
        return type == that.type;

    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public P2MType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold: starting from id, each step multiplies the running value by
        // 31 and adds the next field's hash, with booleans counting as 1 or 0. For example, id 5
        // gives 155 plus the name's hash after the first step, and int overflow simply wraps.
        int result = id;
        result = 31 * result + name.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (multi ? 1 : 0);
        result = 31 * result + (readable ? 1 : 0);
        result = 31 * result + (writable ? 1 : 0);
        result = 31 * result + (executable ? 1 : 0);
        result = 31 * result + (supportsAtomic ? 1 : 0);
        return result;
    }

    @Override
    public boolean isExecutable() {
        return executable;
    }

    @Override
    public boolean isMulti() {
        return multi;
    }

    @Override
    public boolean isReadable() {
        return readable;
    }

    @Override
    public boolean isWritable() {
        return writable;
    }

    @Override
    public boolean supportsAtomic() {
        return supportsAtomic;
    }
}
