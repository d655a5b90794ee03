package com.obnerel.foundrylogistics.storage;

/**
 * Where a storage source comes from. {@link NetStorage} orders its sources by this.
 */
public enum SourceKind {
    /** A drive in a bay. */
    DRIVE,
    /** The Warehouse Core's own storage. */
    CORE,
    /** Any other storage on the network. */
    EXTERNAL
}
