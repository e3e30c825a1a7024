/*
 * Tests for TraceRequestUtil and ContextProvider, which keep a root id and a current id per thread
 * and copy both into the log4j ThreadContext. Each test drives start, cascade and stop, then
 * compares ContextProvider's ids with the sorted values of ThreadContext. Worker threads come from
 * onOtherThread, which shows that a trace on one thread leaves another untouched. The @AfterEach
 * stop keeps one test's trace from leaking into the next on the same thread.
 */
package com.vmware.vcac.platform.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TraceRequestUtilTest {

    @AfterEach
    void stop() {
        // Needed because some tests end with a trace still active, such as the cascade test.
        TraceRequestUtil.stopTraceRequest();
    }

    // the ids that ThreadContext holds, sorted
    private static List<String> logged() {
        return ThreadContext.getContext().values().stream().sorted().toList();
    }

    private static List<String> ids(String rootId, String currentId) {
        // Sorting makes the comparison with logged() ignore which key holds which id; for a fresh
        // start with id "abc12345", both sides become [abc12345, abc12345].
        return Stream.of(rootId, currentId).sorted().toList();
    }

    // runs the task on a new thread and returns what it gave
    private static <T> T onOtherThread(Supplier<T> task) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        // The AtomicReference lets the lambda hand its result out of the thread.
        Thread thread = new Thread(() -> result.set(task.get()));
        thread.start();
        // join waits for the task to finish, so result.get() sees the value it set.
        thread.join();
        return result.get();
    }

    @Test
    void startGivesOneFreshIdAndASecondStartKeepsIt() {
        TraceRequestUtil.startTraceRequest();
        String id = ContextProvider.getRootId();
        // A started trace has an 8-character alphanumeric root id, and the current id equals it.
        assertTrue(id.matches("[A-Za-z0-9]{8}"), id);
        assertEquals(id, ContextProvider.getCurrentId());
        assertEquals(ids(id, id), logged());

        // A second start on the same thread keeps the existing id instead of making a new one.
        TraceRequestUtil.startTraceRequest();
        assertEquals(List.of(id, id), List.of(ContextProvider.getRootId(), ContextProvider.getCurrentId()));
    }

    @Test
    void cascadeRootsAtTheParentAndReplacesATrace() throws InterruptedException {
        TraceRequestUtil.startTraceRequest();
        String parent = ContextProvider.getRootId();
        List<Object> worker = onOtherThread(() -> {
            TraceRequestUtil.cascadeTraceRequest(parent);
            List<Object> seen = List.of(ContextProvider.getRootId(), ContextProvider.getCurrentId(), logged());
            TraceRequestUtil.stopTraceRequest();
            return seen;
        });
        assertEquals(parent, worker.get(0));
        assertNotEquals(parent, worker.get(1));
        assertEquals(ids(parent, (String) worker.get(1)), worker.get(2));
        // The worker's cascade and stop leave the main thread's ids in place.
        assertEquals(ids(parent, parent), logged());

        // Cascading over an existing trace replaces it: the root becomes the given string and the
        // current id is new.
        TraceRequestUtil.cascadeTraceRequest("parent01");
        assertEquals("parent01", ContextProvider.getRootId());
        assertNotEquals(parent, ContextProvider.getCurrentId());
        assertEquals(ids("parent01", ContextProvider.getCurrentId()), logged());
    }

    @Test
    void stopClearsEverythingAndANewStartGetsANewId() {
        TraceRequestUtil.startTraceRequest();
        String id = ContextProvider.getRootId();
        TraceRequestUtil.stopTraceRequest();
        assertTrue(ContextProvider.isContextEmpty());
        // Stop clears both ContextProvider and the ThreadContext copy.
        assertTrue(ThreadContext.isEmpty());

        TraceRequestUtil.startTraceRequest();
        assertNotEquals(id, ContextProvider.getRootId());
    }

    @Test
    void contextIsEmptyOnAThreadThatNeverStarted() throws InterruptedException {
        assertTrue(onOtherThread(ContextProvider::isContextEmpty));
    }

    @Test
    void debugLinesCarryTheIds() {
        List<String> lines = new ArrayList<>();
        // Each captured line holds the message and the sorted ThreadContext values at the moment
        // of logging.
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, null) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage() + " "
                        + event.getContextData().toMap().values().stream().sorted().toList());
            }
        };
        appender.start();
        LoggerConfig root = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger();
        root.addAppender(appender, null, null);
        try {
            TraceRequestUtil.startTraceRequest();
            String id = ContextProvider.getRootId();
            TraceRequestUtil.cascadeTraceRequest(id);
            String current = ContextProvider.getCurrentId();
            TraceRequestUtil.stopTraceRequest();
            // The stop line still carries the ids, so stop logs before it clears them.
            assertEquals(List.of("Trace request started " + ids(id, id),
                    "Trace request cascaded " + ids(id, current),
                    "Trace request stopped " + ids(id, current)), lines);
        } finally {
            // Done in finally so later tests do not keep writing into this list.
            root.removeAppender("capture");
        }
    }
}
