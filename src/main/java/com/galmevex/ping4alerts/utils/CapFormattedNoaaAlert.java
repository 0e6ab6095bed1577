/*
 * Fetches a CAP-formatted XML alert document from a URL, copies the text of its
 * alert/info/description element into the body of an existing AlertInfo, and stores that alert.
 * The caller constructs it with the URL and the alert and calls parseAndSaveDescription. That runs
 * downloadUrl and parseDescription on an AsyncTask background thread and applies the result on the
 * main thread in onPostExecute. Parsing descends through readAlert, readInfo, readDescription and
 * readText, with skip consuming unwanted elements. Every network, parse or skip failure is logged
 * and becomes a null result, and a null description leaves the alert unchanged and unsaved.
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

public class CapFormattedNoaaAlert {

    private static final Logger log = LoggerFactory.getLogger(CapFormattedNoaaAlert.class);

    private static final String MAIN_ENTITY_NAME = "alert";
    /**
     * A null namespace makes XmlPullParser.require check only the event type and the element name.
     */
    private static final String NAMESPACE = null;

    /**
     * Milliseconds: 15 s to establish the connection, 10 s for each blocking read.
     */
    private static final int XML_READ_TIMEOUT = 10000;
    private static final int HTTP_CONNECTION_TIMEOUT = 15000;

    private String uri;
    private AlertInfo alert;

    public CapFormattedNoaaAlert(String uri, AlertInfo alert){
        this.uri = uri;
        this.alert = alert;
    }

    public void parseAndSaveDescription(){
        new ParseAndSaveDescriptionTask().execute();
    }

    /**
     * createOrUpdate inserts the alert or updates the row with the same id; a SQLException is only
     * logged, so callers cannot tell the save failed.
     */
    public void saveToDatabase(){
        try {
            MainActivity.getHelper().getAlertInfoDao().createOrUpdate(alert);
        } catch (SQLException e) {
            log.error("Error trying to update alert information.", e);
        }
    }

    /**
     * A null stream, meaning the download failed, returns null without parsing. Passing a null
     * encoding lets the parser detect it. nextTag moves past the XML declaration and whitespace
     * onto the root start tag that readAlert requires. Once the stream is non-null, it is closed
     * in the finally block on every path.
     */
    private String parseDescription(InputStream in) {
        String alertDescription = null;
        if(in != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                alertDescription = readAlert(parser);
            } catch (IOException e) {
                log.error("parseDescription IOException",e);
            } catch (XmlPullParserException e) {
                log.error("parseDescription XmlPullParserException",e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("parseDescription IOException",e);
                }
            }
        }
        return alertDescription;
    }

    private String readAlert(XmlPullParser parser) {
        try {
            // parse data
            parser.require(XmlPullParser.START_TAG, NAMESPACE, MAIN_ENTITY_NAME);
            String description = null;
            // Each child is either read fully by readInfo or consumed by skip, so the first
            // END_TAG reached at this level is the root's own closing tag, which ends the loop.
            // Text and other non-start events between children are passed over.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Each info element overwrites description, so the result comes from the last info
                // element; with two info elements where only the first has a description, null is
                // returned.
                if (name.equals("info")) {
                    description = readInfo(parser);
                } else {
                    // A child that cannot be skipped aborts the whole parse with null rather than
                    // continuing from an unknown parser position.
                    if (!skip(parser)) {
                        log.error("readInfo: Unable to skip element");
                        return null;
                    }
                }
            }

            return description;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
        } catch (IOException e) {
            log.error("IOException",e);
        }
        return null;
    }

    private String readInfo(XmlPullParser parser) {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "info");
            String description = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("description")) {
                    description = readDescription(parser);
                } else {
                    if (!skip(parser)) {
                        log.error("readInfo: Unable to skip element");
                        return null;
                    }
                }
            }

            return description;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
        } catch (IOException e) {
            log.error("IOException",e);
        }
        return null;
    }

    private String readDescription(XmlPullParser parser) {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "description");
            String text = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAMESPACE, "description");
            return text;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
        } catch (IOException e) {
            log.error("IOException",e);
        }
        return null;
    }

    /**
     * When the element holds text, it is returned and nextTag moves onto the closing tag that
     * readDescription requires. For an empty <description/>, the next event is already that
     * END_TAG, so null is returned and the parser stays on the end tag, which still satisfies the
     * require.
     */
    private String readText(XmlPullParser parser) {
        try {
            String result = null;
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
        } catch (IOException e) {
            log.error("IOException",e);
        }
        return null;
    }

    /**
     * Consumes the current element and all its descendants by counting depth, leaving the parser
     * on the element's END_TAG. For <a><b/></a> starting on a: START b raises depth to 2, END b
     * lowers it to 1, END a lowers it to 0 and stops. Returns false after logging if it is not
     * started on a start tag or if reading fails.
     */
    private boolean skip(XmlPullParser parser) {
        try {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
            return true;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
        } catch (IllegalStateException e) {
            log.error("IllegalStateException",e);
        } catch (IOException e) {
            log.error("IOException",e);
        }
        return false;
    }

    /**
     * Opens a GET connection and returns its response stream, which parseDescription closes. A
     * malformed URL or any I/O failure returns null; HttpURLConnection also raises the latter from
     * getInputStream for error status codes.
     */
    private InputStream downloadUrl(String urlString)  {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(XML_READ_TIMEOUT);
            conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            return conn.getInputStream();
        } catch (MalformedURLException e) {
            log.error("MalformedURLException",e);

        } catch (IOException e) {
            log.error("IOException",e);
        }
        return null;
    }

    /**
     * The Integer parameters are never read; parseAndSaveDescription calls execute() with none.
     */
    private class ParseAndSaveDescriptionTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            InputStream in = downloadUrl(uri);
            return parseDescription(in);
        }

        @Override
        protected void onPostExecute(String description){
            // Only a non-null description changes the body and triggers the save, so a failed
            // fetch never blanks an existing body.
            if(description != null){
                alert.setBody(description);
                saveToDatabase();
            }
        }


    }

}
