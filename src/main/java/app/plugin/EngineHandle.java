/*
 * Holds one process-wide wrapper around a native engine handle: create replaces it and release
 * drops it.
 */
package app.plugin;

public class EngineHandle {

    private static EngineHandle instance = null;

    static void create(long handle) {
        instance = new EngineHandle(handle);
    }

    static void release() {
        instance = null;
    }

    private long handle = 0;

    private EngineHandle(long handle) {
        this.handle = handle;
    }
}
