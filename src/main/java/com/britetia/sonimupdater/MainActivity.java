package com.britetia.sonimupdater;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.britetia.sonimupdater.app.SettingsActivity;
import com.britetia.sonimupdater.app.UpdaterAppReceiver;
import com.britetia.sonimupdater.app.UpdaterStateChangeNotifier;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.NetworkUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;
import com.britetia.sonimupdater.utils.StringUtils;

public class MainActivity extends AppCompatActivity
    implements UpdaterStateChangeNotifier.OnUpdaterStateChangeListener, View.OnClickListener {

  private AlertDialog alertDialog;
  private Button mHomeBtn;
  private Button mManualUpdateBtn;
  private Button mOkBtn;
  private ProgressBar mProgressBar;
  private Toast mToast;
  private Toolbar mToolbar;
  private TextView mTxtLastUpdate;
  private TextView mTxtStatus;

  // Pattern fo Triggerring Debug Settings in app.
  private final int[] DEBUG_KEYS = {
      KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6
  };
  // DO NOT EDIT THIS
  private final int mKeyRepeatCount = DEBUG_KEYS.length - 1;
  private boolean mIsPatternMatch = false;
  private int mKeyCount = 0;
  private String TAG = "MainActivity";

  private String[] permission = new String[]{Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE};
  private int mCounter =0;
  private Handler mHandler = new Handler();

  /**
   * Runnable to reset the mCounter .
   */
  private Runnable mResetCounter = new Runnable() {
    @Override
    public void run() {
      mCounter = 0;
    }
  };
  private void initiateUpdates() {
    // If mobile data or WIFI is not connected then show a toast message.
    if(!NetworkUtils.isNetworkAvailable()){
      UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
      showToastMessage(getString(R.string.network_unavailable));
    } else if(NetworkUtils.isWiFiConnected() || NetworkUtils.isMobileDataConnected() ||
        NetworkUtils.isCBSNetworkAvailable()){
      AppUtils.scheduleUpdateWork(0L, "com.britetia.sonimupdater", 2);
    }
  }

  /**
   * permission check for phone call read, external storage read and write
   */
  private boolean permissionCheck(int[] grantResult) {

    if (grantResult.length == 0) {
      return false;
    } else {
      for (int i = 0; i < grantResult.length; i++) {
        if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
      return true;
    }
  }

  private void showAboutDialog() {
    Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
    dialog.setCancelable(false);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_layout);

    TextView versionName = (TextView) dialog.findViewById(R.id.version_name);
    TextView okButton = (TextView) dialog.findViewById(R.id.btn_ok_dialog);

    versionName.setText(String.format(getString(R.string.about_message), AppUtils.getAppVersionName()));
    dialog.show();

    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    versionName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mCounter == 0) {
          // Counter is incremented for the first time. So need to post the runnable.
          mHandler.postDelayed(mResetCounter, 3000);
        }
        mCounter++;

        if (mCounter >= 5) {
          // Keyword is correctly typed. So need to remove and reset mCounter.
          mHandler.removeCallbacks(mResetCounter);
          // Typed correctly
          dialog.dismiss();
          PreferenceUtils.showDebugSettings();
          Intent launchSettings = new Intent(getBaseContext(), SettingsActivity.class);
          startActivity(launchSettings);
        }
      }
    });
  }

  /**
   * Displays the mToast message which is passed as an param to this method.
   *
   * @param message message to be displayed using mToast.
   */
  private void showToastMessage(String message) {
    if (mToast != null) {
      mToast.cancel();
    }

    mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
    mToast.show();
  }

  private void updateLastCICTime() {
    String timeStamp = AppUtils.getDate(PreferenceUtils.getLastCIC());

    if(StringUtils.isNotEmpty(timeStamp)){
      mTxtLastUpdate.setVisibility(View.VISIBLE);
      mTxtLastUpdate.setText(getString(R.string.last_checked_on, timeStamp));
    }else{
      mTxtLastUpdate.setVisibility(View.GONE);
    }
  }

  private void updateStatus(String message) {
    mTxtStatus.setText(message);
    mTxtStatus.setVisibility(View.VISIBLE);
    mHomeBtn.setVisibility(View.VISIBLE);
    mProgressBar.setVisibility(View.VISIBLE);
  }

  public void checkForUpdates(View view) {
    if (UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE) {
      UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_CHECKING_FOR_UPDATES);
      initiateUpdates();
    } else {
      showToastMessage(getString(R.string.progress_wait));
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_home:
        // Finish the activity.
        finish();
        break;
      case R.id.btn_ok:
        // Set idle state
        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app_bar_ecsmain);

    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    if ((ContextCompat.checkSelfPermission(this, permission[0]) != PackageManager.PERMISSION_GRANTED)
        || ContextCompat.checkSelfPermission(this, permission[1]) != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, permission[2]) != PackageManager.PERMISSION_GRANTED) {
      this.requestPermissions(permission, 123);
    }

    UpdaterAppReceiver.sIsBootCompleteCheckUpdateIsPending = false;

    mTxtLastUpdate = (TextView) findViewById(R.id.txt_last_updated);
    mTxtStatus = (TextView) findViewById(R.id.txt_status);
    mHomeBtn = (Button) findViewById(R.id.btn_home);
    mOkBtn = (Button) findViewById(R.id.btn_ok);
    mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    mManualUpdateBtn = (Button) findViewById(R.id.btn_check_updates);

    mManualUpdateBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkForUpdates(v);
      }
    });

    String appName = getResources().getString(R.string.app_name);
    String myDevice = Build.MANUFACTURER + " " + Build.MODEL;
    if ((myDevice.contains("XP3900")) || myDevice.contains("KWSA50K") || myDevice.contains("XP5900")) {
      mToolbar.setTitle(appName);
    } else {
      setSupportActionBar(mToolbar);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = new MenuInflater(this);
    inflater.inflate(R.menu.main_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Pass to SuperClass if back key is pressed.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      // Reset the values
      mKeyCount = 0;
      mIsPatternMatch = false;
      // Call to super method.
      return super.onKeyDown(keyCode, event);
    }

    // Advance through the pattern; the last key has to be held until the repeat count is reached.
    if ((event.getAction() == KeyEvent.ACTION_DOWN && mKeyCount < DEBUG_KEYS.length - 1 &&
        DEBUG_KEYS[mKeyCount] == keyCode) ||
        (event.getRepeatCount() == mKeyRepeatCount && mKeyCount == DEBUG_KEYS.length - 1 &&
            DEBUG_KEYS[mKeyCount] == keyCode)) {
      mKeyCount++;
      mIsPatternMatch = true;
    } else if ((event.getAction() == KeyEvent.ACTION_DOWN &&
            DEBUG_KEYS[mKeyCount] != keyCode) || keyCode == KeyEvent.KEYCODE_ENTER) {
      // Reset the values on invalid data
      mKeyCount = 0;
      mIsPatternMatch = false;
      return false;
    }
    // Pattern is matched. So launch the Settings Activity.
    if (mKeyCount == DEBUG_KEYS.length && mIsPatternMatch && keyCode == DEBUG_KEYS[DEBUG_KEYS.length - 1]) {
      mIsPatternMatch = false;
      mKeyCount = 0;
      // Settings Menu to be shown or hidden.
      PreferenceUtils.showDebugSettings();
      Intent launchSettings = new Intent(this, SettingsActivity.class);
      startActivity(launchSettings);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_settings) {
      PreferenceUtils.hideDebugSettings();
      Intent launchSettings = new Intent(this, SettingsActivity.class);
      startActivity(launchSettings);
      return true;
    } else if (id == R.id.action_about) {
      if (android.os.Build.MODEL.contains("RS80")) {
        showAboutDialog();
      } else {
        AppUtils.showAlertDialog(this, String.format(getString(R.string.about_message),
            AppUtils.getAppVersionName()) + "\n" +
            "\n" + getString(R.string.copyright_message));
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (null != AppUpdater.getApplication()) {
      AppUpdater.getApplication().decrementActivityCount();
    }
    UpdaterStateChangeNotifier.Instance.removeListener(this);
    mKeyCount = 0;
    mIsPatternMatch = false;
    /* When back is pressed, the app goes into pause state. So cancelling
     * the mToast message.
     */
    if (mToast != null) {
      mToast.cancel();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    if (grantResults == null || permissions == null) {
      return;
    }
    if (permissionCheck(grantResults)) {
      Toast.makeText(this, R.string.access_granted, Toast.LENGTH_SHORT).show();
    } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) &&
        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      AlertDialog.Builder permissionAlert = new AlertDialog.Builder(this);
      permissionAlert.setTitle(R.string.app_name);
      permissionAlert.setMessage(R.string.permission_recquired);
      permissionAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          requestPermissions(permission, 123);
        }
      });

      AlertDialog permissionDialog = permissionAlert.create();
      // Turn on the flag for drawing the dialog over other window
      permissionDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
      permissionDialog.show();
      permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).
          setTextColor(getResources().getColor(R.color.colorPrimary));
      permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).
          setTextColor(getResources().getColor(R.color.colorPrimary));
    } else {
      showLaunchSettingsDialog();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (null != AppUpdater.getApplication()) {
      AppUpdater.getApplication().incrementActivityCount();
    }
    updateLastCICTime();
    UpdaterStateChangeNotifier.Instance.addListener(this, true);

    mCounter = 0;
    mHandler.removeCallbacks(mResetCounter);

    if ((Build.MODEL.contains("XP3900")) || (Build.MODEL.contains("XP5900"))) {
      Intent mIntent = new Intent("android.intent.action.CHANGE_NAV_BAR").putExtra("left", getString(R.string.options));
      this.sendBroadcast(mIntent);
    }
  }

  @Override
  public void onUpdaterStateChange(int newState) {
    updateLastCICTime();
    switch (newState) {
      case UpdaterStateChangeNotifier.STATE_CHECKING_FOR_UPDATES:
        mOkBtn.setVisibility(View.GONE);
        mManualUpdateBtn.setEnabled(false);
        updateStatus(getString(R.string.status_checking_updates));
        mManualUpdateBtn.setVisibility(View.GONE);
        mTxtLastUpdate.setVisibility(View.GONE);
        mHomeBtn.setOnClickListener(this);
        break;
      case UpdaterStateChangeNotifier.STATE_DOWNLOADING_UPDATES:
        mOkBtn.setVisibility(View.GONE);
        mManualUpdateBtn.setVisibility(View.GONE);
        mTxtLastUpdate.setVisibility(View.GONE);
        updateStatus(getString(R.string.status_downloading_updates));
        mHomeBtn.setOnClickListener(this);
        break;
      case UpdaterStateChangeNotifier.STATE_INSTALLING_UPDATES:
        mOkBtn.setVisibility(View.GONE);
        mManualUpdateBtn.setVisibility(View.GONE);
        mTxtLastUpdate.setVisibility(View.GONE);
        mHomeBtn.setOnClickListener(this);
        updateStatus(getString(R.string.status_installing_updates));
        break;
      case UpdaterStateChangeNotifier.STATE_NO_UPDATES:
        updateStatus(getString(R.string.no_updates_available));
        mProgressBar.setVisibility(View.INVISIBLE);
        mHomeBtn.setVisibility(View.GONE);
        mOkBtn.setVisibility(View.VISIBLE);
        mOkBtn.setEnabled(true);
        mOkBtn.requestFocus();
        mManualUpdateBtn.setVisibility(View.GONE);
        mTxtLastUpdate.setVisibility(View.GONE);
        mOkBtn.setOnClickListener(this);
        break;
      case UpdaterStateChangeNotifier.STATE_NEXT_UPDATE:
        // check for updates scheduled. Waiting for the CIC response.
        mOkBtn.setVisibility(View.GONE);
        mManualUpdateBtn.setEnabled(false);
        updateStatus(getString(R.string.status_checking_updates));
        mManualUpdateBtn.setVisibility(View.GONE);
        mTxtLastUpdate.setVisibility(View.GONE);
        mHomeBtn.setOnClickListener(this);
        break;
      default:
        mManualUpdateBtn.setVisibility(View.VISIBLE);
        mManualUpdateBtn.setEnabled(true);
        mTxtStatus.setVisibility(View.GONE);
        mHomeBtn.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mOkBtn.setVisibility(View.GONE);
        break;
    }
  }

  public void showLaunchSettingsDialog() {
    if (alertDialog != null && alertDialog.isShowing()) {
      alertDialog.dismiss();
    }
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
        new ContextThemeWrapper(this, R.style.AlertDialogCustom));
    alertDialogBuilder.setTitle(R.string.app_name);
    alertDialogBuilder.setCancelable(false);
    alertDialogBuilder.setMessage(R.string.permission_recquired);
    alertDialogBuilder.setPositiveButton(R.string.launch_settings, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent appSetting = new Intent();
        appSetting.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSetting.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(appSetting);
      }
    });
    alertDialogBuilder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
      }
    });


    // create alert dialog
    alertDialog = alertDialogBuilder.create();
    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    // set text colour
    alertDialog.show();
    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).
        setTextColor(getResources().getColor(R.color.colorPrimary));
    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).
        setTextColor(getResources().getColor(R.color.colorPrimary));
  }
}
