/*
 * Activity that shows a heading and a WebView for the URL passed in the URL extra, using the Title
 * extra as the heading. A market: URL is handed to an external app and the activity finishes,
 * falling back to the web store page when no app handles it. rtsp: and vnd.youtube: links followed
 * inside the page also open externally. The WebView's cache, history and form data are cleared at
 * start, the app cache directory is emptied in onDestroy, and the home button finishes the
 * activity.
 */
package com.galmevex.ping4alerts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galmevex.ping4alerts.mass.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebActivity extends AppCompatActivity {

    /**
     * Lets the anonymous chrome client update this activity's title and progress bar.
     */
    final Activity activity = this;
    WebView webView;
    Button btnPlay;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home action is handled here; every other item goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        clearApplicationCache();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this precedes
        // setContentView.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_web);
        // The URL extra must be present: url.startsWith below is called on it without a null
        // check.
        final String url = getIntent().getStringExtra("URL");
        TextView txtTitle =
                (TextView)findViewById(R.id.txtInfo);
        String title = getIntent().getStringExtra("Title");
        // A null or empty title falls back to " Information ".
        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        } else {
            txtTitle.setText(" Information ");
        }
        webView = (WebView) findViewById(R.id.homeWeb);

        webView.getSettings()
                .setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Turn off caching here.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //Here the loading title is done
        webView.setWebChromeClient(new WebChromeClient()
        {
            // WebView progress runs 0 to 100 while the window progress bar runs 0 to 10000, hence
            // the factor: 45 becomes 4500. The title reads Loading... on every update and returns
            // to the app name at 100.
            public void onProgressChanged(WebView view, int progress)
            {
                activity.setTitle("Loading...");
                activity.setProgress(progress * 100);
                if(progress == 100)
                    activity.setTitle(R.string.app_name);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i;
                // An rtsp stream is handed to an external viewer.
                if (url.startsWith("rtsp:")) {
                    Uri uri = Uri.parse(url);
                    i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    return true;
                } else if (url.startsWith("vnd.youtube:")) {
                    // extract starting video id
                    int ix = url.indexOf("?");
                    if (ix < 0)
                        ix = url.length();
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://www.youtube.com/v/%s", url.substring("vnd.youtube:".length(), ix))));
                    startActivity(i);
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (url.startsWith("market:")) {
            try {
                Context context = webView.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                webView.loadUrl(url.replaceFirst("market://", "https://market.android.com/"));
            }
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Scales display width against 1024 as a truncated percentage, e.g. 768 pixels gives 75.
     */
    private int getScale() {
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        Double val = Double.valueOf(display.getWidth())
                / Double.valueOf(1024);
        val = val * 100d;
        return val.intValue();
    }

    /**
     * Deletes everything under the cache directory depth first, using the list as a stack: the
     * last entry is handled and popped when done, and any exception stops the pass and is only
     * printed. For cache/a/b.txt, a is pushed, fails to delete while non-empty, is marked opened
     * and b.txt is pushed. b.txt is then deleted and popped, after which a deletes and is popped.
     */
    private void clearApplicationCache() {
        File dir = getCacheDir();
        if (dir != null && dir.isDirectory()) {
            try {
                List<File> files = new ArrayList<File>();
                Set<File> opened = new HashSet<File>();
                for (File file : dir.listFiles()) {
                    files.add(file);
                }
                while (files.size() > 0) {
                    File curr = files.get(files.size() - 1);
                    if (curr.isDirectory()) {
                        // A directory is popped once it deletes or once its children have been
                        // pushed and removed and it still won't delete. The first time it won't,
                        // its children are pushed and removed before it is tried again.
                        if (curr.delete() || !opened.add(curr)) {
                            files.remove(files.size() - 1);
                        } else {
                            File[] dirCoreFiles = curr.listFiles();
                            // An opened directory that lists nothing pushes nothing; the next pass
                            // pops it because opened already holds it.
                            if (dirCoreFiles.length != 0) {
                                for (File file : dirCoreFiles) {
                                    files.add(file);
                                }
                            }
                        }
                    } else {
                        // A file is popped whether or not its delete succeeds, so one that will
                        // not delete cannot stall the loop.
                        curr.delete();
                        files.remove(files.size() - 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
