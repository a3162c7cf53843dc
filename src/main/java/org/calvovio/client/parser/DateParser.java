package org.calvovio.client.parser;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.json.client.JSONValue;

import java.util.Date;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss" strings, the form the server's GsonParser reads and writes.
 * A number is taken as milliseconds since the epoch.
 */
public class DateParser extends AbstractJSONParser<Date> {
    public static final DateParser INSTANCE = new DateParser();

    private static final DateTimeFormat format = DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss");

    public Date parse(JSONValue object) {
        if (object == null)
            return null;
        else if (object.isString() != null)
            return format.parse(object.isString().stringValue());
        else if (object.isNumber() != null)
            return new Date((long) object.isNumber().doubleValue());
        return null;
    }

    public void write(StringBuilder builder, Date object) {
        if (object == null)
            builder.append("null");
        else
            StringParser.INSTANCE.write(builder, format.format(object));
    }
}
