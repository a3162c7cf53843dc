/*
 * Checks the logging helpers. Log.warn and Log.error must go through java.util.logging to the
 * org.calvovio logger, where a collecting handler sees them. LogFormatter must print the level,
 * the shortened source and the message, then each throwable in the cause chain. A cause cycle must
 * end after a single Caused by line.
 */
package org.calvovio.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gwt.core.shared.SerializableThrowable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LogFormatterTest {

    @Test
    public void logWritesThroughJavaUtilLogging() {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger("org.calvovio");
        // Added for this test only and removed in the finally block, so later tests do not collect
        // into it.
        logger.addHandler(handler);
        try {
            Exception e = new Exception("boom");
            Log.warn("careful");
            // Logging an exception must produce a SEVERE record that carries the same exception
            // object.
            Log.error(e);
            assertEquals(2, records.size());
            assertEquals(Level.WARNING, records.get(0).getLevel());
            assertEquals("careful", records.get(0).getMessage());
            assertEquals(Level.SEVERE, records.get(1).getLevel());
            assertSame(e, records.get(1).getThrown());
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    public void formatsSourceAndCauseChain() {
        IllegalStateException cause = new IllegalStateException("inner",
                new SerializableThrowable("com.example.ClientError", "on the client"));
        RuntimeException top = new RuntimeException("outer", cause);
        LogRecord record = new LogRecord(Level.SEVERE, "failed");
        record.setSourceClassName("org.calvovio.server.Worker");
        record.setSourceMethodName("run");
        record.setThrown(top);

        String text = new LogFormatter().format(record);
        // The source class org.calvovio.server.Worker is shortened to .Worker, followed by the
        // method name and the message.
        assertTrue(text, text.contains(" SEVERE .Worker.run] failed\njava.lang.RuntimeException: outer\n\tat "));
        assertTrue(text, text.contains("\nCaused by: java.lang.IllegalStateException: inner\n\tat "));
        // The last cause closes the text with its own line.
        assertTrue(text, text.endsWith("\nCaused by: com.example.ClientError: on the client\n"));

        RuntimeException loop = new RuntimeException("loop");
        loop.initCause(new IllegalStateException("back", loop));
        record.setThrown(loop);
        // loop and back cause each other; splitting on "Caused by: " gives two parts, which means
        // exactly one cause line, so the formatter stops at a throwable it has already printed.
        assertEquals(2, new LogFormatter().format(record).split("Caused by: ").length);
    }
}
