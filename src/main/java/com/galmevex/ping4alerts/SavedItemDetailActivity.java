/*
 * Detail screen for one SavedItem passed as a serializable extra under SAVED_ITEM_INFO. onCreate
 * shows the item's image file when it exists on disk. The menu's delete action asks for
 * confirmation, then deletes through MainActivity's shared DatabaseHelper and closes the screen.
 */
package com.galmevex.ping4alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import com.galmevex.ping4alerts.data.SavedItem;
import com.galmevex.ping4alerts.mass.R;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows details of a saved item.
 */
public class SavedItemDetailActivity extends AppCompatActivity {
  private static final Logger log = LoggerFactory.getLogger(SavedItemDetailActivity.class);
  private Context mContext;
  private SavedItem savedItemDetail;
  public ImageView Image;
  public static final String SAVED_ITEM_INFO = "SavedItemInfo";

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.menu_delete:
        // Without an item there is nothing to delete, yet the tap is still consumed by returning
        // true.
        if (savedItemDetail != null) {
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
              new ContextThemeWrapper(mContext, R.style.ThemedAlertDialog));
          alertDialogBuilder.setTitle(getString(R.string.title_saved_items));
          alertDialogBuilder.setMessage(R.string.message_delete_saved_items);
          alertDialogBuilder.setCancelable(false);
          alertDialogBuilder.setPositiveButton(getString(R.string.yes_btn),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // getHelper creates the shared helper if needed. finish then returns to the
                  // previous screen.
                  MainActivity.getHelper().deleteSavedItem(savedItemDetail);
                  dialog.dismiss();
                  finish();
                }
              });
          alertDialogBuilder.setNegativeButton(getString(R.string.no_button),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              });
          AlertDialog alertDialog = alertDialogBuilder.create();
          alertDialog.show();
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;
    setContentView(R.layout.saved_item_detail);

    // Null when the activity is started without the extra, which leaves the image empty and
    // disables delete.
    savedItemDetail = (SavedItem) getIntent().getSerializableExtra(SAVED_ITEM_INFO);
    if (savedItemDetail != null) {
      ImageView imageView = (ImageView) findViewById(R.id.saved_item_image);
      String path = savedItemDetail.getFile();
      if (path != null) {
        File imgFile = new File(path);
        // A missing path or a file that no longer exists leaves the image view with its layout
        // default.
        if (imgFile.exists()) {
          imageView.setImageURI(Uri.fromFile(imgFile));
        }
      }
    }
    ActionBar actionBar = getSupportActionBar();
    // Together with the android.R.id.home case above, the up arrow simply finishes this activity.
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    setTitle(getString(R.string.title_saved_item_detail));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.delete_option_menu, menu);
    // The base implementation returns true, so the inflated delete menu is displayed.
    return super.onCreateOptionsMenu(menu);
  }
}
