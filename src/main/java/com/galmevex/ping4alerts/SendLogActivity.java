/*
 * Lets the user email a problem report with the app's log file attached. A non-cancelable dialog
 * asks first, and OK leads to a storage-permission check. The permission is granted at install
 * below API 23, may already be held, or is requested at runtime and answered in
 * onRequestPermissionsResult; each granted path ends in collectAndSendLog. That method copies the
 * private log to a temporary file on external storage, exposes it through a FileProvider URI,
 * opens a share chooser, dismisses the dialog and finishes the activity. Cancel or a refused
 * permission simply finishes.
 */
package com.galmevex.ping4alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendLogActivity extends Activity {
    private static final Logger log = LoggerFactory.getLogger(SendLogActivity.class);

    private Intent mSendIntent;
    private AlertDialog mMainDialog;
    Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        final SendLogActivity activity = this;

        // Not cancelable, so back presses and outside taps can't dismiss the dialog; the activity
        // leaves only through the OK or Cancel paths.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ThemedAlertDialog))
                .setTitle(getString(R.string.main_dialog_title))
                .setMessage(getString(R.string.main_dialog_text))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.askForStoragePermission())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> activity.finish())
                .setCancelable(false);
        mMainDialog = builder.show();
    }

    private void askForStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                log.debug("android.permission.WRITE_EXTERNAL_STORAGE: Permission is granted");
                collectAndSendLog(); // Already have permission.
            } else {
                log.debug("android.permission.WRITE_EXTERNAL_STORAGE: Ask for permission");
                // Uses request code 1. The answer arrives in onRequestPermissionsResult, which
                // ignores the code because this is the only permission request made here.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            log.debug("android.permission.WRITE_EXTERNAL_STORAGE: Permission is automatically granted");
            collectAndSendLog(); // Already have permission.
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because exactly one permission was requested. An empty
        // array, which Android delivers when the request is interrupted, counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            collectAndSendLog();
        } else {
            Toast.makeText(mContext, getString(R.string.storage_access_required), Toast.LENGTH_LONG).show();
            finish();
        }
    }


    private void collectAndSendLog() {
        String subject = "Problem report for " + getResources().getString(R.string.app_name);
        // Device details come back as HTML, which Html.fromHtml below turns into styled text for
        // the mail body.
        String body = CommonUtil.getDeviceDetails((Activity)mContext);

        // create and attach send the log file
        File logDirectory = getFilesDir();
        // The log sits in app-private storage, which a mail app can't read, so it is copied out
        // before being shared.
        File logFile = new File( logDirectory + File.separator + "ping4alerts.txt" );
        File logFileCopy;
        File basePath = Environment.getExternalStorageDirectory();

        Uri uri = null;
        try {
            // createTempFile puts a unique part in the name, so repeated reports don't overwrite
            // each other.
            logFileCopy = File.createTempFile("ping4alerts",".txt", basePath);
            copyFile(logFile, logFileCopy );
            if (logFileCopy.exists()) {
                // The authority, the package name plus ".provider", must match the FileProvider
                // declared for this app, or getUriForFile fails.
                uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", logFileCopy);
            }
        } catch (IOException e) {
            // If creating or copying the file fails, uri stays null and the email still opens,
            // just without an attachment.
            log.error("Error creating temporary file:",e);
        }

        mSendIntent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type narrows the chooser to apps that handle email.
        mSendIntent.setType("message/rfc822");
        mSendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        mSendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mSendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        mSendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

        startActivity(Intent.createChooser(mSendIntent, getString(R.string.chooser_title)));

        // Dismissing before finish keeps the dialog's window from outliving the activity.
        dismissMainDialog();
        finish();
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies the whole file in one transferTo call from offset 0. The finally block closes
            // each channel that was opened, even when opening the other one or the transfer
            // throws, and the IOException then reaches the caller.
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    void dismissMainDialog() {
        if (mMainDialog != null && mMainDialog.isShowing()) {
            mMainDialog.dismiss();
            // Clearing the field turns any later call into a no-op.
            mMainDialog = null;
        }
    }
}
