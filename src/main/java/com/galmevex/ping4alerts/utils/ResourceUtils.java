package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUtils {
    private static final Logger log = LoggerFactory.getLogger(ResourceUtils.class);

    /**
     * Reads an XML resource of the form
     * {@code <map><entry key="Display Name">value</entry>...</map>} into a map that keeps the
     * entries in file order. On a parse error the entries read so far are returned.
     */
    public static LinkedHashMap<String, String> getHashMapResource(Context context, int xmlResId) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "key");
                    // nextText leaves the parser on the entry's end tag.
                    map.put(key, parser.nextText());
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            log.error("Error reading map resource " + xmlResId, e);
        } finally {
            parser.close();
        }
        return map;
    }
}
