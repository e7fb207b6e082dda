package com.fenvetix.amber.util.ref;

import org.springframework.util.ConcurrentReferenceHashMap;

/**
 * A concurrent map whose entries are held by reference, handed on to spring-core's
 * ConcurrentReferenceHashMap. An entry is held as weakly as the weaker of the key and value
 * types: WEAK or PHANTOM on either side gives weak entries, otherwise they are soft.
 */
public class ReferenceMap<K, V> extends ConcurrentReferenceHashMap<K, V> {

    public ReferenceMap(com.fenvetix.amber.util.ref.ReferenceType keyType,
            com.fenvetix.amber.util.ref.ReferenceType valueType) {
        super(16, keyType.compareTo(com.fenvetix.amber.util.ref.ReferenceType.WEAK) >= 0
                || valueType.compareTo(com.fenvetix.amber.util.ref.ReferenceType.WEAK) >= 0 ? ReferenceType.WEAK
                        : ReferenceType.SOFT);
    }
}
