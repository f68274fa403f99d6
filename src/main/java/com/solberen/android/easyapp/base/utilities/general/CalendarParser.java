/*
 * Turns a feed body into calendar items in one forward pass of an XML pull parser. Values gathered
 * from an entry's child tags are held in locals and become one EAGoogleCalandarItem when that
 * entry closes. Any XML or date error aborts the whole call, so no partial list is returned.
 */
package com.solberen.android.easyapp.base.utilities.general;

import android.util.Xml;

import com.solberen.android.easyapp.modules.models.EAGoogleCalandarItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the events of a calendar's Atom feed (the "full" projection): each entry's title,
 * content, gd:when start and end, and gd:where. A time with an offset is that instant; a date
 * alone is local midnight. The feed's order is kept.
 */
public class CalendarParser {

    public ArrayList<EAGoogleCalandarItem> parseEvents(String feedBody) throws XmlPullParserException, IOException, ParseException {
        ArrayList<EAGoogleCalandarItem> events = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(feedBody));
        String title = null, content = null, start = null, end = null, where = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // getName is null for text events, but equals is only reached for start and end tags.
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (tag.equals("entry")) {
                    // Clearing the values at each entry start stops one event's values from
                    // leaking into the next item. It also discards the feed-level title that is
                    // read before the first entry.
                    title = content = start = end = where = null;
                } else if (tag.equals("title")) {
                    // nextText consumes up to and including the end tag, so the loop resumes after
                    // this element.
                    title = parser.nextText();
                } else if (tag.equals("content")) {
                    content = parser.nextText();
                } else if (tag.equals("when")) {
                    // A missing attribute gives null, which parseTime passes through as a null
                    // date.
                    start = parser.getAttributeValue(null, "startTime");
                    end = parser.getAttributeValue(null, "endTime");
                } else if (tag.equals("where")) {
                    where = parser.getAttributeValue(null, "valueString");
                }
            } else if (event == XmlPullParser.END_TAG && tag.equals("entry")) {
                // The item is built at the entry's end tag, so its child tags may appear in any
                // order.
                events.add(new EAGoogleCalandarItem(title, content, parseTime(start), parseTime(end), where));
            }
        }
        return events;
    }

    private static Date parseTime(String value) throws ParseException {
        if (value == null) {
            return null;
        }
        // A ten-character value is a bare date; the formatter uses the default time zone, so the
        // result is local midnight.
        if (value.length() == 10) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
        }
        // A dot marks fractional seconds, as in a value ending ".000+02:00", which needs the SSS
        // pattern; XXX accepts an offset such as +02:00 or Z.
        String pattern = value.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX";
        return new SimpleDateFormat(pattern, Locale.US).parse(value);
    }
}
