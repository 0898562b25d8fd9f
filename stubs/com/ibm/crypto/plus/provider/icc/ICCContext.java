/*
 * Stand-in for the Java binding of the native crypto library, which can't be
 * had here: the library's context. It keeps the keys that PQCKey hands
 * handles out for, for as long as the context lives.
 */
package com.ibm.crypto.plus.provider.icc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.crypto.params.MLKEMKeyParameters;

public final class ICCContext {

    private final Map<Long, MLKEMKeyParameters> keys = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    long addKey(MLKEMKeyParameters key) {
        long id = lastId.incrementAndGet();
        keys.put(id, key);
        return id;
    }

    MLKEMKeyParameters getKey(long id) throws ICCException {
        MLKEMKeyParameters key = keys.get(id);
        if (key == null) {
            throw new ICCException("No key with handle " + id);
        }
        return key;
    }
}
