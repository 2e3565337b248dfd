/*
 * Keeps one process-wide flag for each Transport in a static map, set up lazily through
 * double-checked locking on the class. Every public method calls ensureInitialized first, so
 * callers need no setup call. A transport that was never set counts as disabled.
 */
package com.oblevex.justinmobile.obscured;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide registry of which transports are enabled.
 */
public class StackFeatureRegistry {

    public enum Transport {
        None, HCE, BLE;
    }

    private static Map<Transport, Boolean> enabledMap;
    private static volatile StackFeatureRegistry instance = null;

    private StackFeatureRegistry() {
        enabledMap = new HashMap<>();
    }

    private static void ensureInitialized() {
        if (StackFeatureRegistry.instance == null) {
            synchronized (StackFeatureRegistry.class) {
                if (StackFeatureRegistry.instance == null) {
                    StackFeatureRegistry.instance = new StackFeatureRegistry();
                    enabledMap = new HashMap<>();
                }
            }
        }
    }

    public static boolean isEnabled(Transport type) {
        ensureInitialized();
        // Transports that were never set report false, so HCE, BLE and None are all disabled until
        // setEnabled is called.
        if (!enabledMap.containsKey(type)) {
            return false;
        } else {
            return enabledMap.get(type);
        }
    }

    public static void setEnabled(Transport type, boolean enabled) {
        ensureInitialized();
        enabledMap.put(type, enabled);
    }

    /**
     * Builds a new set on each call, so changes a caller makes to it do not reach the registry.
     */
    public static Set<Transport> enabledTypes() {
        ensureInitialized();
        Set<Transport> types = new HashSet<>();
        for (Map.Entry<Transport, Boolean> entry : enabledMap.entrySet()) {
            if (entry.getValue()) {
                types.add(entry.getKey());
            }
        }
        return types;
    }
}
