/*
 * Formats logging records as a bracketed header, then the message, then a newline. When the record
 * has a thrown exception, a stack trace of it and its cause chain comes between the message and
 * that newline. The header holds the time in the default locale's medium time style and the level.
 * If a source class is named, it also holds the short class name and the method. appendStackTrace
 * is protected so subclasses can change how traces are printed.
 */
package org.calvovio.logger;

import com.google.gwt.core.shared.SerializableThrowable;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

    private static final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    @Override
    public String format(LogRecord record) {

        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(dateFormat.format(new Date(record.getMillis())));
        buffer.append(" ");
        buffer.append(record.getLevel());
        if (record.getSourceClassName() != null) {
            buffer.append(" ");
            if (record.getSourceClassName().contains(".")) {
                // The substring keeps the last dot. For class a.b.Foo and method run, the header
                // reads [time INFO .Foo.run].
                buffer.append(record.getSourceClassName().substring(record.getSourceClassName().lastIndexOf(".")));
            } else {
                buffer.append(record.getSourceClassName());
            }
            buffer.append(".");
            buffer.append(record.getSourceMethodName());
        }
        buffer.append("] ");
        buffer.append(record.getMessage());
        if (record.getThrown() != null) {
            buffer.append("\n");
            appendStackTrace(buffer, record.getThrown());
        }
        buffer.append("\n");
        return buffer.toString();

    }

    protected void appendStackTrace(StringBuffer buffer, Throwable th) {
        if (th == null) {
            return;
        }
        String prefix = "";
        Set<Throwable> previousCauses = new HashSet<Throwable>();
        // Each printed throwable is remembered, so a cause chain that loops back ends instead of
        // repeating forever.
        while (th != null && !previousCauses.contains(th)) {
            previousCauses.add(th);
            buffer.append(prefix);
            // The prefix is set only after the first append, so each cause after the top throwable
            // starts a new line with Caused by.
            prefix = "\nCaused by: ";
            if (th instanceof SerializableThrowable) {
                // A SerializableThrowable prints the type it designates rather than its own class
                // name.
                buffer.append(((SerializableThrowable) th).getDesignatedType());
            } else {
                buffer.append(th.getClass().getName());
            }
            buffer.append(": " + th.getMessage());

            StackTraceElement[] stackElems = th.getStackTrace();
            if (stackElems != null) {
                for (StackTraceElement se : stackElems) {
                    buffer.append("\n\tat ");
                    buffer.append(se.toString());
                }
            }

            th = th.getCause();
        }
    }

}
