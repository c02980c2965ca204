/*
 * Answers whether a named feature is available by scanning every registered feature entry for that
 * name. It throws when no entry matches, and returns true as soon as any matching entry reports
 * support from either the platform or a provider.
 */
package app.media;

import app.features.FeatureEntry;
import app.features.FeatureGroup;
import app.features.FeatureInfo;
import app.features.FeatureRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public abstract class FeatureChecker {

    public static boolean isFeatureSupported(String feature) {
        // reads the registry so that its class is initialized
        FeatureGroup group = FeatureRegistry.defaultGroup;
        Collection collection = Collections.unmodifiableSet(FeatureEntry.registered);
        // Matches are gathered first so that the unknown-name check runs before any support query.
        HashSet set = new HashSet<>();
        for (FeatureInfo info : (Collection<FeatureInfo>) collection) {
            if (((FeatureEntry) info).name.equals(feature)) {
                set.add(info);
            }
        }
        // An unknown name throws rather than reading as unsupported.
        if (set.isEmpty()) {
            throw new RuntimeException("Unknown feature ".concat(feature));
        }
        for (FeatureInfo info : (HashSet<FeatureInfo>) set) {
            FeatureEntry entry = (FeatureEntry) info;
            if (entry.isSupportedByPlatform() || entry.isSupportedByProvider()) {
                return true;
            }
        }
        return false;
    }
}
