/*
 * Looks up the page behind an alert's more-info URL on a worker thread, pulls the text of the
 * description element inside info inside alert from the XML, and stores it as the alert's body.
 * parseAndSaveDescription starts the task, which runs downloadUrl then parseDescription.
 * parseDescription descends through readAlert, readInfo, readDescription and readText, and skip
 * consumes any child element that isn't wanted. Every step logs its failure and returns null
 * instead of throwing, so a null at any level ends the chain. The only shared state is the
 * AlertInfo passed in, which is read for its URL and then changed and saved on the main thread.
 */
package com.galmevex.ping4alerts.utils;

import android.os.AsyncTask;
import android.util.Xml;

import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoaaAlertParser {
    /**
     * With namespace processing turned off, require() is given a null namespace, so it matches
     * elements on their name only.
     */
    public static final String NAMESPACE = null;
    public static final String MAIN_ENTITY_NAME = "alert";
    private static final Logger log = LoggerFactory.getLogger(NoaaAlertParser.class);
    /**
     * Both timeouts are in milliseconds and go straight to HttpURLConnection: 10 s to read and 15
     * s to connect.
     */
    private static final int XML_READ_TIMEOUT = 10000;
    private static final int HTTP_CONNECTION_TIMEOUT = 15000;

    /**
     * Read in the background for its URL, and changed only in onPostExecute.
     */
    private AlertInfo alert;


    public NoaaAlertParser(AlertInfo alert){
        this.alert = alert;
    }

    public void parseAndSaveDescription(){
        // Each call starts a new task, so the download and parsing stay off the calling thread.
        new ParseAndSaveDescriptionTask().execute();
    }

    public void saveToDatabase(){
        try {
            // A failed save is only logged, so the caller gets no signal and the body change stays
            // in memory only.
            MainActivity.getHelper().getAlertInfoDao().createOrUpdate(this.alert);
        } catch (SQLException e) {
            log.error("Error trying to update alert information.", e);
        }
    }

    /**
     * A null stream, such as the one downloadUrl returns on failure, gives null without creating a
     * parser. A non-null stream is closed in the finally block whatever the outcome.
     */
    public String parseDescription(InputStream inputStream) {
        if (inputStream != null){
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the document itself.
                parser.setInput(inputStream, null);
                // Moves past leading whitespace to the root element's start tag, where readAlert
                // requires an element named alert.
                parser.nextTag();
                return readAlert(parser);
            } catch (IOException e) {
                log.error("parseDescription IOException", e);
                return null;
            } catch (XmlPullParserException e) {
                log.error("parseDescription XmlPullParserException", e);
                return null;
            } finally{
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("parseDescription IOException", e);
                }
            }
        }
        return null;
    }

    /**
     * Expects the parser on <alert>'s start tag. Each child element is consumed whole, either by
     * readInfo or by skip(), so the loop stops at </alert>. If there are several <info> elements,
     * the last one's description wins. A document that ends before </alert> gives null.
     */
    public String readAlert(XmlPullParser parser){
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, MAIN_ENTITY_NAME);
            String description = null;
            while(parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                }
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("info")) {
                    // An info element with no description still overwrites the result, so a later
                    // info element without a description turns an earlier description into null.
                    description = readInfo(parser);
                } else {
                    if (!skip(parser)){
                        log.error("readInfo: Unable to skip element");
                        return null;
                    }
                }
            }
            return description;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return null;
        } catch (IOException e) {
            log.error("IOException", e);
            return null;
        }
    }

    /**
     * Parses one info element the same way readAlert parses alert. Its description children are
     * read, other children are skipped whole, and the last description wins. The result is null if
     * there is none or on any error.
     */
    private String readInfo(XmlPullParser parser) {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "info");
            String description = null;
            while(parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                }
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("description")) {
                    description = readDescription(parser);
                } else {
                    if (!skip(parser)){
                        log.error("readInfo: Unable to skip element");
                        return null;
                    }
                }
            }
            return description;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return null;
        } catch (IOException e) {
            log.error("IOException", e);
            return null;
        }
    }

    private String readDescription(XmlPullParser parser) {
        try {
            // readText leaves the parser on description's end tag, and the second require checks
            // that. For an empty description element, readText returns null and the check still
            // passes.
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "description");
            String desc = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAMESPACE, "description");
            return desc;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return null;
        } catch (IOException e) {
            log.error("IOException", e);
            return null;
        }
    }

    /**
     * Reads a single TEXT event and then moves to the next tag. For example,
     * <description>Flood</description> gives "Flood". If the next event isn't text, nothing is
     * consumed beyond it and the result is null.
     */
    private String readText(XmlPullParser parser) {
        String result = null;
        try {
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return null;
        } catch (IOException e) {
            log.error("IOException", e);
            return null;
        }
        return result;
    }

    /**
     * Consumes the current element and all its children and ends on its end tag. For example,
     * <a><b/></a> moves depth 1, 2, 1, 0. Returns false if not started on a start tag, on a read
     * error or if the document ends first.
     */
    private boolean skip(XmlPullParser parser){
        try {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return false;
        } catch (IllegalStateException e){
            log.error("IllegalStateException", e);
            return false;
        }
        int depth = 1;
        while (depth != 0) {
            try {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        throw new XmlPullParserException("Unexpected end of document", parser, null);
                }
            } catch (XmlPullParserException e) {
                log.error("XmlPullParserException", e);
                return false;
            } catch (IOException e){
                log.error("IOException", e);
                return false;
            }
        }
        return true;
    }

    // Given a URL, sets up a connection and gets an input stream.
    public InputStream downloadUrl(URL url) {
        // The caller owns the returned stream (parseDescription closes it). Connect and read
        // timeouts arrive as IOException, and so does an HTTP error status when getInputStream
        // runs; each gives null.
        try {
            // Prepare the request
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(XML_READ_TIMEOUT);
            urlConnection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            return urlConnection.getInputStream();
        } catch (IOException e) {
            log.error("IOException", e);
            return null;
        }

    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the alert is
     * changed and saved only after the download and parse have finished.
     */
    private class ParseAndSaveDescriptionTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            URL url;
            try {
                // A malformed more-info URL ends the task with null, so the alert is left as it
                // was.
                url = new URL(alert.getMore_info_url());
            } catch (MalformedURLException e) {
                log.error("MalformedURLException", e);
                return null;
            }
            return parseDescription(downloadUrl(url));
        }

        @Override
        protected void onPostExecute(String result) {
            // Any non-null text, even an empty one, replaces the body and is saved. A null result
            // leaves both the alert and the database unchanged.
            if (result != null){
                alert.setBody(result);
                saveToDatabase();
            }
        }
    }
}
