package com.vmware.vcac.platform.trace;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.ThreadContext;

/**
 * Internal class that provides base functionality to trace requests.
 * Should be used only internally inside trace package by other package classes
 */
public class ContextProvider {

    private static final String LOG_CONTEXT_KEY = "vcac.rootId";

    private static final String LOG_LOCAL_CONTEXT_KEY = "vcac.currentId";

    public static final String TRACE = "trace-id";

    private static ThreadLocal<Context> context = new ThreadLocal<Context>();
    private static ThreadLocal<Boolean> traceEnable = new ThreadLocal<Boolean>();

    /**
     * Create new tracer for current thread
     */
    protected static void create() {
        // Does nothing unless tracing is already enabled on this thread, so enableTrace must be
        // called first.
        if (isTraceEnable()) {
            String rootTraceId = generateRandomTraceId();
            Context ctx = new Context(rootTraceId, rootTraceId);
            context.set(ctx);
            // Both log keys get the same id, so a root request logs identical root and current
            // ids.
            ThreadContext.put(LOG_CONTEXT_KEY, rootTraceId);
            ThreadContext.put(LOG_LOCAL_CONTEXT_KEY, rootTraceId);
        }
    }

    /**
     * Create new tracer for current thread with root tracer provided.
     * Typically should be used when tracer is passed from another thread
     *
     * @param rootTraceId - root tracer
     */
    protected static void create(String rootTraceId) {
        if (isTraceEnable()) {
            // Only the current id is new. The root id passed in ties this thread's log lines to
            // the parent request.
            String currTraceId = generateRandomTraceId();
            Context ctx = new Context(rootTraceId, currTraceId);
            context.set(ctx);
            ThreadContext.put(LOG_CONTEXT_KEY, rootTraceId);
            ThreadContext.put(LOG_LOCAL_CONTEXT_KEY, currTraceId);
        }
    }

    /**
     * Check if tracing is enable for current thread
     *
     * @return true if trancing is enable for current thread, otherwise false
     */
    protected static boolean isTraceEnable() {
        // Null means tracing was never enabled on this thread. The null check avoids unboxing a
        // missing value.
        return traceEnable.get() != null && traceEnable.get();
    }

    /**
     * Enable tracing for current thread
     */
    protected static void enableTrace() {
        traceEnable.set(true);
    }

    /**
     * Disable tracing for current thread, clean up context
     */
    protected static void disableTrace() {
        // Removing the entries, rather than setting false, means a reused thread does not inherit
        // the ids.
        traceEnable.remove();
        context.remove();
        ThreadContext.remove(LOG_CONTEXT_KEY);
        ThreadContext.remove(LOG_LOCAL_CONTEXT_KEY);
    }

    /**
     * Returns current root tracer
     *
     * @return root trace Id
     */
    public static String getRootId() {
        // Throws NullPointerException when no context exists, so check isContextEmpty first.
        return context.get().getRootId();
    }

    /**
     * Returns current tracer
     *
     * @return current tracer
     */
    public static String getCurrentId() {
        return context.get().getCurrentId();
    }

    /**
     * Check if current thread context is empty
     *
     * @return true if context is empty, otherwise false
     */
    public static boolean isContextEmpty() {
        return context.get() == null;
    }


    protected static String generateRandomTraceId() {
        // Eight random letters or digits, new on every call, with no uniqueness check.
        return RandomStringUtils.randomAlphanumeric(8);
    }
}
