/*
 * Screen that lets a user send an anonymous tip about an alert, with an optional text message and
 * one photo or video attachment, to a server that mails it on. The alert comes in through the
 * launching intent; the attach dialog and onActivityResult fill uri, inputStream and
 * attachedFileName, and the send button checks the network before starting a background task. That
 * task writes a screenshot, builds the request URL in send() and uploads or posts it, then shows
 * the outcome on the UI thread and, on success, stores a saved-item record. The progress dialog
 * and the size-limit flag are static, so the UI thread and the worker share them.
 */
package com.galmevex.ping4alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.SavedItem;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.CommonUtil;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.ServerResponse;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Date;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attachment state (uri, inputStream, attachedFileName and the lblFilePath text) must stay in
 * step: send() uses an attachment only when the label holds text, and then reopens uri.
 */
public class SendTipActivity extends AppCompatActivity {
	private final static Logger log = LoggerFactory.getLogger(SendTipActivity.class);
	private AlertInfo alertInfo;
	private String screenshotPath;
	/**
	 * Set by send() on the worker thread when the attachment is over the limit, read in
	 * onPostExecute, and cleared only when the user presses OK on the size dialog.
	 */
	private static boolean fileSizeTooLarge = false;
	/**
	 * Holds the stream for the current attachment; it is closed and reopened each time a new
	 * attachment is picked.
	 */
	private InputStream inputStream;
	private Uri uri;
	TextView lblTitle, lblDealText, lblFilePath, lblSubmissionNo, lblReciptNo, lblExpDate;
	Button tipCancel_button, btnAttach, sendSave_button;
	EditText txtMsg;
	LinearLayout lnrRoot;
	Integer no;
	ImageView img;
	Bitmap bm;
	private String attachedFileName;
	/**
	 * Request codes that tell onActivityResult which of the four attach-dialog actions returned.
	 */
	private static final int VIDEO_CAPTURE_CODE = 11, SELECT_PHOTO_CODE = 12, SELECT_VIDEO_CODE = 13, CAPTURE_PHOTO_CODE = 14;
	private Context mContext;
	/**
	 * Limit in megabytes, compared against a whole-megabyte count in send().
	 */
	private static final int MAX_FILE_SIZE = 8;
	/**
	 * Bundle keys for the attachment name and uri, so a result that arrives after the activity is
	 * recreated still finds the chosen file.
	 */
	public static final String ATTACHED_FILENAME = "image_filename";
	public static final String ATTACHED_URI = "attached_uri";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ATTACHED_FILENAME, attachedFileName);
		// The uri is null until something has been attached, so it is only saved when present.
		if (uri != null)
			outState.putString(ATTACHED_URI, uri.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		attachedFileName = savedInstanceState.getString(ATTACHED_FILENAME);
		if (savedInstanceState.getString(ATTACHED_URI) != null)
			uri = Uri.parse(savedInstanceState.getString(ATTACHED_URI));
	}

	public class RssLoadingTask extends AsyncTask<Void, Void, ServerResponse> {// Sends the tip in the background
		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs on a worker thread; any exception, including one from the screenshot step, becomes
		 * a failed response, so onPostExecute always receives a non-null result.
		 */
		@Override
		protected ServerResponse doInBackground(Void... params) {
			try {
				ScreenCapture();
				ServerResponse response = send();
				// A null response means send() chose not to upload, which happens when the file
				// was over the size limit; the generic failure text is used, and onPostExecute
				// then shows the size dialog because the flag is set.
				if (response == null) {
					response = new ServerResponse(false,
							getResources().getString(R.string.ATipActivity_atip_sendFailed), Command.GENERAL.ordinal());
					attachedFileName = "";
				}
				return response;
			} catch (Exception e) {
				log.error("Error taking screen capture", e);
				return new ServerResponse(false, "Error taking screen capture" + e, Command.GENERAL.ordinal());
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		/**
		 * Runs on the UI thread after the upload finishes; the progress dialog is dismissed first
		 * so the result dialog is not hidden behind it.
		 */
		@Override
		protected void onPostExecute(ServerResponse result) {
			if (progDailog != null) {
				progDailog.dismiss();
				progDailog = null;
			}
			try {
				if (result.isSuccessful()) {
					DatabaseHelper helper = MainActivity.getHelper();
					SavedItem item = new SavedItem();
					item.setTitle(alertInfo.getTitle());
					item.setSubTitle(alertInfo.getAgency().getName());
					item.setFile(screenshotPath);
					item.setTimeSaved(new Date(System.currentTimeMillis()).getTime());
					// A database failure is only logged, so the user still sees the success
					// dialog.
					try {
						helper.getSavedItemDao().create(item);
					} catch (SQLException e) {
						log.error("Error trying to create saved item for " + alertInfo.getTitle() + ": "
								+ alertInfo.getAgency().getName(), e);
					}
					// Pressing OK closes the screen, because the tip has already been sent.
					AlertDialog alert = new AlertDialog.Builder(SendTipActivity.this).create();
					alert.setTitle("Mail Successfully Sent");
					alert.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SendTipActivity.this.finish();
						}
					});
					alert.show();
				} else {
					// On OK, the size dialog clears the flag and hides the label and thumbnail, so
					// the next send goes without an attachment unless a new one is picked.
					if (fileSizeTooLarge) {
						AlertDialog alert = new AlertDialog.Builder(SendTipActivity.this).create();
						alert.setTitle(getResources().getString(R.string.ATipActivity_atip_msgNoHeader));
						alert.setMessage("File Attachment not allowed greater than " + MAX_FILE_SIZE + " MegaBytes");
						alert.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								fileSizeTooLarge = false;
								lblFilePath.setText("");
								lblFilePath.setVisibility(View.GONE);
								img.setVisibility(View.GONE);
							}
						});
						alert.show();
					} else {
						// Any other failure shows the server's or the exception's text and leaves
						// the form as it is, so the user can try again.
						AlertDialog alert = new AlertDialog.Builder(SendTipActivity.this).create();
						String errorMessage = getResources().getString(R.string.ATipActivity_atip_sendFailed);
						String received = result.getResponse();
						alert.setTitle(errorMessage);
						alert.setMessage(received);
						alert.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created while the activity is being built, so it handles messages on the main thread, where
	 * dialogs must be shown.
	 */
	private Handler showprogress = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			show();
		}
	};

	/**
	 * Shows at most one progress dialog; a second call while one is open does nothing.
	 */
	void show() {
		try {
			if (progDailog == null) {
				progDailog = ProgressDialog.show(SendTipActivity.this, progressMsg, "Please wait....", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it is shared with the background task and cleared both in onPostExecute and in
	 * onStop.
	 */
	private static ProgressDialog progDailog;
	static String progressMsg = "Data Uploading";

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Dismisses the progress dialog before the window goes away, so it does not outlive the
	 * screen.
	 */
	@Override
	protected void onStop() {
		if (progDailog != null) {
			progDailog.dismiss();
			progDailog = null;
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every item is reported as handled; only the toolbar home button does something, closing the
	 * screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.send_tip);

		// The alert must be passed under this key; the title, body, expiry and recipient are all
		// read from it later.
		alertInfo = (AlertInfo) getIntent().getSerializableExtra("AlertDetails");

		lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblExpDate = (TextView) findViewById(R.id.lblExpDate);
		lblDealText = (TextView) findViewById(R.id.lblDealText);
		lblReciptNo = (TextView) findViewById(R.id.lblReciptNo);
		lblSubmissionNo = (TextView) findViewById(R.id.lblSubmissionNo);
		lblFilePath = (TextView) findViewById(R.id.lblFilePath);
		lblFilePath.setVisibility(View.GONE);
		img = (ImageView) findViewById(R.id.attachment);

		// nextInt(1000000000) gives a value from 0 to 999,999,999; one draw becomes the receipt
		// number and a second one the submission number, and both end up in the request URL and
		// the screenshot name.
		Random random = new Random(System.nanoTime());
		no = Math.abs(random.nextInt(1000000000));
		lblReciptNo.setText(no.toString());
		no = Math.abs(random.nextInt(1000000000));
		lblSubmissionNo.setText(no.toString());
		txtMsg = (EditText) findViewById(R.id.txtMsg);
		lnrRoot = (LinearLayout) findViewById(R.id.lnrRoot);
		tipCancel_button = (Button) findViewById(R.id.tipCancel_button);
		btnAttach = (Button) findViewById(R.id.btnAttach);
		sendSave_button = (Button) findViewById(R.id.sendSave_button);

		tipCancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				SendTipActivity.this.finish();
			}
		});

		btnAttach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showAttachDialog();
			}
		});
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showAttachDialog();
			}
		});
		lblTitle.setText(alertInfo.getTitle());
		lblDealText.setText(alertInfo.getBody());

		// Sending goes through handlerStart so the network and input checks run as a queued
		// message on the main thread.
		sendSave_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				handlerStart.sendEmptyMessage(0);

			}
		});

		// An end time of 0 means the alert never expires; otherwise the expired check decides
		// between the date text and the expired notice.
		if (alertInfo.getEnd_at() == 0)
			lblExpDate.setText("This Alert does not Expire");
		else if (!alertInfo.isExpired())
			lblExpDate.setText("Expires: " + CommonUtil.getDateTimeString(alertInfo.getEnd_at()));
		else
			lblExpDate.setText("Sorry, This Alert has Expired");

	}

	private Handler handlerStart = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) {
				NetworkInfo netInfo = connManager.getActiveNetworkInfo();

				// Sending goes ahead only with an active or connecting network; otherwise a toast
				// is shown and nothing is sent.
				if (netInfo != null && netInfo.isConnectedOrConnecting()) {

					// A tip needs either some message text or an attached file; with neither, the
					// user gets the empty-tip dialog.
					if (txtMsg.getText().length() > 0 || (lblFilePath != null && lblFilePath.getText().length() > 0)) {
						// The progress message is queued before the task starts, so the dialog
						// appears on the next pass of the main loop while the upload runs.
						showprogress.sendEmptyMessage(0);
						new RssLoadingTask().execute();
					} else {
						AlertDialog alert = new AlertDialog.Builder(SendTipActivity.this).create();
						alert.setTitle(getResources().getString(R.string.no_atip_title));
						alert.setMessage(getResources().getString(R.string.no_atip_info));
						alert.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alert.show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	/**
	 * Returns null only when the attachment is over the size limit; every other path sets a
	 * success or failure response, and exceptions become failures.
	 */
	public ServerResponse send() {
		ServerResponse result = null;
		try {
			String propSubTitle = "";
			String propTitle = "";

			String server = String.format("https://%s/", Globals.getHost(mContext));
			String d4ucmd = server + "pipmailsndr?&FRMNME=S" + lblSubmissionNo.getText().toString() + ",R"
					+ URLEncoder.encode(lblReciptNo.getText().toString(), "UTF-8") + "&TOADR=";

			// With no recipient address on the alert, an encoded space fills the TOADR parameter.
			if (alertInfo.getAnonymous_tips().getEmail() != null) {
				String toEmail = alertInfo.getAnonymous_tips().getEmail();
				d4ucmd = d4ucmd + URLEncoder.encode(toEmail, "UTF-8");
			} else
				d4ucmd = d4ucmd + "%20";
			String tempTitle = alertInfo.getTitle();
			propTitle = URLEncoder.encode(tempTitle.trim(), "UTF-8");
			String tempSubTitle = alertInfo.getBody();
			propSubTitle = URLEncoder.encode(tempSubTitle.trim(), "UTF-8");

			// The subject is the trimmed, encoded title and body joined by ";;", followed by the
			// encoded message text.
			d4ucmd = d4ucmd + "&SUBJ=" + propTitle + ";;";

			d4ucmd = d4ucmd + propSubTitle;
			d4ucmd = d4ucmd + "&MSG=" + URLEncoder.encode(txtMsg.getText().toString(), "UTF-8");
			String filepath = lblFilePath.getText().toString();

			// The label reads "File Name: ..." whenever something is attached, so any non-empty
			// label passes this check.
			if (filepath.length() > 4 && !filepath.equals("")) {
				d4ucmd = d4ucmd + "&ATT=" + attachedFileName;
				// An upload reads and closes its stream, so each send opens the file afresh
				inputStream.close();
				inputStream = getContentResolver().openInputStream(uri);
				// Integer division rounds down, so a 8.9 MB stream counts as 8 and passes, while 9
				// MB counts as 9 and is over the limit of 8.
				if ((inputStream.available() / (1024 * 1024)) > MAX_FILE_SIZE) {
					fileSizeTooLarge = true;
				} else {

					String st = Globals.doFileUpload(d4ucmd, inputStream);

					// The upload counts as a success only when the reply is "success", ignoring
					// case; any other reply is shown to the user as the failure text.
					if (st.toLowerCase().equals("success"))
						result = new ServerResponse(true,
								getResources().getString(R.string.ATipActivity_atip_sendSuccessful), Command.GENERAL.ordinal());
					else
						result = new ServerResponse(false, st, Command.GENERAL.ordinal());
				}
			} else {
				// Without an attachment, any reply that does not start with "failed" (ignoring
				// case) counts as a success.
				String response = Globals.sendData(d4ucmd);
				if (response.toLowerCase().startsWith("failed")) {
					result = new ServerResponse(false, response, Command.GENERAL.ordinal());
				} else {
					result = new ServerResponse(true, "Successfully sent.", Command.GENERAL.ordinal());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = new ServerResponse(false, "Error sending: " + e, Command.GENERAL.ordinal());
		}
		return result;
	}

	/**
	 * Dialog with four choices: take a photo, pick a photo, record a video or pick a video; each
	 * one closes the dialog, whether or not an app was started.
	 */
	public void showAttachDialog() {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.atip_attachment_dialog);
		Window window = dialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		Button btnTakePicture = (Button) dialog.findViewById(R.id.take_picture_btn);
		btnTakePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file is named by the current millisecond count, for example 123456789.jpg,
				// inside the temp media folder.
				String fileName = System.currentTimeMillis() + ".jpg";
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// If no camera app can handle the request, nothing starts and uri is left
				// unchanged.
				if (intent.resolveActivity(getPackageManager()) != null) {
					File output = new File(getTempMediaDir(mContext) + "/" + fileName);
					// The uri is set before the camera starts because the camera result carries no
					// data; onActivityResult reads this field instead.
					uri = Uri.fromFile(output);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, CAPTURE_PHOTO_CODE);
				}
				dialog.dismiss();
			}
		});
		Button btnChoosePicture = (Button) dialog.findViewById(R.id.choose_picture_btn);
		btnChoosePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent();
				photoPickerIntent.setType("image/*");
				photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), SELECT_PHOTO_CODE);
				dialog.dismiss();
			}
		});
		Button btnTakeVideo = (Button) dialog.findViewById(R.id.take_video_btn);
		btnTakeVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(takeVideoIntent, VIDEO_CAPTURE_CODE);
				}
				dialog.dismiss();
			}
		});

		Button btnChooseVideo = (Button) dialog.findViewById(R.id.choose_video_btn);
		btnChooseVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent takeVideoIntent = new Intent();
				takeVideoIntent.setType("video/*");
				takeVideoIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(takeVideoIntent, "Select Video"), SELECT_VIDEO_CODE);
				dialog.dismiss();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.atip_dialog_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so any earlier attachment stays in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAPTURE_PHOTO_CODE:
				// The camera wrote to the uri chosen when the capture was started
				setPhotoInfo();
				break;
			case SELECT_PHOTO_CODE:
				if (data != null) {
					uri = data.getData();
					setPhotoInfo();
				}
				break;
			case VIDEO_CAPTURE_CODE:
			// Both video paths share this branch: the uri comes from the result, the stream is
			// reopened, and a frame of the video becomes the thumbnail.
			case SELECT_VIDEO_CODE:
				if (data != null) {
					uri = data.getData();
					try {
						if (inputStream != null)
							inputStream.close();
						inputStream = getContentResolver().openInputStream(uri);
					} catch (IOException ex) {
						log.error("Can't find file: " + ex);
						break;
					}
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(mContext, uri);
					Bitmap frame = retriever.getFrameAtTime();
					img.setImageBitmap(frame);
					try {
						retriever.release();
					} catch (IOException ex) { // declared by the SDK's release() since API 29
						log.error("Can't release the retriever: " + ex);
					}
					// Video attachments always get the .mp4 extension, whatever their real format.
					setAttachedInfo(".mp4");
				}
				break;
			}
		}
	}

	/**
	 * Closes any earlier stream before opening the new uri, so only one attachment stream is held;
	 * if opening fails, the label and thumbnail are left as they were.
	 */
	private void setPhotoInfo() {
		try {
			if (inputStream != null)
				inputStream.close();
			inputStream = getContentResolver().openInputStream(uri);
		} catch (IOException ex) {
			log.error("Can't find file: " + ex);
			return;
		}
		try {
			// Scales the thumbnail to fit inside a 500 by 500 box while keeping its aspect ratio;
			// out-of-memory errors are caught and logged so a large image does not crash the
			// screen.
			Picasso.with(mContext).load(uri).resize(500, 500).centerInside().into(img);
			setAttachedInfo(".jpg");
		} catch (Exception ex) {
			log.error("Something went wrong setting thumbnail: " + ex);
		} catch (OutOfMemoryError ex) {
			log.error("User tried to attach too many different images: " + ex);
		}
	}

	/**
	 * Builds the upload name from the current millisecond count plus the extension, for example
	 * 123456789.mp4, and shows the label and thumbnail that send() relies on.
	 */
	private void setAttachedInfo(String ext) {
		attachedFileName = System.currentTimeMillis() + ext;
		lblFilePath.setVisibility(View.VISIBLE);
		lblFilePath.setText("File Name: " + attachedFileName);
		img.setVisibility(View.VISIBLE);
	}

	/**
	 * Reports the menu as shown without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Called from the worker thread, so the drawing work is posted to the UI thread and runs
	 * separately from the upload.
	 */
	void ScreenCapture()
	{
		// Renders the whole window from its drawing cache and writes it to disk as a full-quality
		// JPEG.
		runOnUiThread(new Runnable() {
			public void run() {
				View v1 = lnrRoot.getRootView();
				v1.setDrawingCacheEnabled(true);
				bm = v1.getDrawingCache();
				ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
				byte[] screenShot = bitmapStream.toByteArray();
				// For receipt 123 and end time 0 the file is C123_1_0.jpg in the temp media
				// folder.
				File file = new File(getTempMediaDir(v1.getContext().getApplicationContext()),
						"/C" + lblReciptNo.getText().toString() + "_1_" + alertInfo.getEnd_at() + ".jpg");
				try {
					OutputStream outStream = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					outStream.flush();
					outStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The path is stored so that a successful send can save it on the saved item.
				screenshotPath = file.getPath();
			}
		}); // end of run
	}

	/**
	 * Returns the app's own external Pictures folder, creating it if it does not exist yet; both
	 * photo captures and screenshots are written there.
	 */
	public String getTempMediaDir(Context context) {
		String tempmediaDir = null;
		tempmediaDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		if (!(new File(tempmediaDir).exists())) {
			log.info("Creating temporary directory" + tempmediaDir);
			new File(tempmediaDir).mkdirs();
		}
		return tempmediaDir;
	}

}
