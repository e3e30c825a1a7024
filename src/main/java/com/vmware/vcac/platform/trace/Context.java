package com.vmware.vcac.platform.trace;

/**
 * Bean class that represent context associated with current thread
 */
public class Context {
    /**
     * Immutable pair of ids. A new root trace has both ids equal; a cascaded trace has them
     * differ.
     */
    private final String rootId;
    private final String currentId;

    public Context(String rootId, String currentId) {
        this.rootId = rootId;
        this.currentId = currentId;
    }

    public String getRootId() {
        return rootId;
    }

    public String getCurrentId() {
        return currentId;
    }
}
