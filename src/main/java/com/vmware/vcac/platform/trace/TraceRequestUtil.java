package com.vmware.vcac.platform.trace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceRequestUtil {

    private static final Logger logger = LoggerFactory.getLogger(TraceRequestUtil.class);

    /**
     * Start standalone request trace
     */
    public static void startTraceRequest() {
        // A thread that is already traced keeps its ids, and a second start is ignored.
        if (!ContextProvider.isTraceEnable()) {
            ContextProvider.enableTrace();
            ContextProvider.create();
            logger.debug("Trace request started");
        }
    }

    /**
     * Start trace request from parent request
     *
     * @param requestTraceId - trace from parent request
     */
    public static void cascadeTraceRequest(String requestTraceId) {
        // Always runs, so it replaces any existing context with one rooted at the parent's id.
        ContextProvider.enableTrace();
        ContextProvider.create(requestTraceId);
        logger.debug("Trace request cascaded");
    }

    /**
     * Stop trace request
     */
    public static void stopTraceRequest() {
        // This is logged before cleanup, while the trace ids are still set.
        logger.debug("Trace request stopped");
        ContextProvider.disableTrace();
    }

}
