package com.vmware.vcac.platform.trace;

/**
 * A caller's part: traces a request on the main thread and hands its root id to a worker thread.
 */
public class TraceExample {

    /**
     * Starts a trace, cascades it on a worker, prints the ids and stops both traces.
     *
     * @param args - not used
     */
    public static void main(String[] args) throws InterruptedException {
        TraceRequestUtil.startTraceRequest();
        String rootId = ContextProvider.getRootId();

        Thread worker = new Thread(() -> {
            TraceRequestUtil.cascadeTraceRequest(rootId);
            System.out.println("worker root id: " + ContextProvider.getRootId()
                    + ", current id: " + ContextProvider.getCurrentId());
            TraceRequestUtil.stopTraceRequest();
        }, "worker");
        worker.start();
        worker.join();

        TraceRequestUtil.stopTraceRequest();
        System.out.println("context empty after stop: " + ContextProvider.isContextEmpty());
    }
}
