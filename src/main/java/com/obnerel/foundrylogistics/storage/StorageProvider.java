package com.obnerel.foundrylogistics.storage;

import java.util.List;

/**
 * A network node that contributes storage sources to {@link NetStorage}.
 */
public interface StorageProvider {

    /**
     * Appends this node's storage sources.
     */
    void collectSources(List<StorageSource> into);
}
