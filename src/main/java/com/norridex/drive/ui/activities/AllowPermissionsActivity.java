package com.norridex.drive.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.managers.PermissionManager;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.Utility;

import java.util.Arrays;

/**
 * Gate screen shown until notifications are enabled and every permission in Constants.PERMISSIONS
 * is granted; the FAB moves on only when both hold.
 */
public class AllowPermissionsActivity
        extends AppCompatActivity
{
	private final static String TAG = AllowPermissionsActivity.class.getSimpleName();
	private final Context mContext = this;
	private Switch mNotifications;
	private Switch mPermissions;
	private FloatingActionButton fab;
	private View rootView;
	/**
	 * These flags are static, so they are shared by every instance and by callers of the static
	 * helpers; each check overwrites them, so read them only right after the method that sets
	 * them.
	 */
	private static boolean NOTIFICATIONS_ENABLED = false;
	private static boolean PERMISSIONS_GRANTED = false;
	private static boolean PERMISSIONS_IGNORED = false;
	private static boolean ALL_GRANTED = false;


	private final CompoundButton.OnCheckedChangeListener onNotificationsCheckedChangeListener =
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					if (isChecked) {
						Log.d(TAG, "onCheckedChanged: switching from false to true");
						// The switch is forced back to the real system state, because
						// notifications cannot be turned on from inside the app; this re-enters
						// this listener with the actual value.
						mNotifications.setChecked(notificationsEnabled());
						if (!NOTIFICATIONS_ENABLED) {
							Snackbar.make(rootView,
									"Please enable notifications in your app's settings",
									Snackbar.LENGTH_INDEFINITE)
									.setAction("Settings>", new View.OnClickListener() {
										@Override
										public void onClick( final View v ) {
											// open this app's system settings page
											Intent intent = new Intent();
											intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
											intent.addCategory( Intent.CATEGORY_DEFAULT );
											intent.setData( Uri.parse( "package:" + getPackageName() ) );
											startActivity( intent );
										}
									})
									.show();
						}
					} else {
						Log.d(TAG, "onCheckedChanged: switching from true to false");
						// Turning the switch off only clears the cached flag; the system setting
						// is unchanged, so onResume will set the switch back on if notifications
						// are still enabled.
						NOTIFICATIONS_ENABLED = false;
					}
					updateFAB();
				}
			};

	private final CompoundButton.OnCheckedChangeListener onPermissionsCheckedChangeListener =
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					/**
					 * NOTE: changing the switch from code also fires onCheckedChanged,
					 * so the grant status is re-read here on every change
					 */
					Log.d(TAG, "onCheckedChanged: checked status");
					// Refreshes PERMISSIONS_GRANTED before branching; the return value is not
					// needed because the static flag is read below.
					permissionsGranted();
					if (isChecked) {
						Log.d(TAG, "onCheckedChanged: switching to true");
						if (!PERMISSIONS_GRANTED) {
							// NOTE: we need to check if a permission was previously denied
							// before we try to request permission again
							Log.d(TAG, "onCheckedChanged: checking if PERMISSIONS are ignored");
							// A missing permission that was asked for before and needs no
							// rationale was refused for good, so the snackbar is shown instead
							// of a new request.
							anyPermissionsIgnored();
							if (PERMISSIONS_IGNORED) {
								// a permission was ignored, show snackbar
								Log.d(TAG, "onCheckedChanged: PERMISSIONS where ignored, showing snackbar");
								showPermissionSnackbar();
								// Sets the switch back to unchecked while a permission is still
								// missing, which fires this listener again with isChecked false.
								mPermissions.setChecked(PERMISSIONS_GRANTED);
							} else {
								// no permissions were ignored, request permissions again
								Log.d(TAG, "onCheckedChanged: PERMISSIONS where not ignored, making standard request");
								// PERMISSIONS_REQUEST_CODE must match the case in
								// onRequestPermissionsResult, which updates the switch from the
								// result.
								ActivityCompat.requestPermissions(AllowPermissionsActivity.this, Constants.PERMISSIONS, Constants.PERMISSIONS_REQUEST_CODE);
							}
						} else {
							// this branch is not expected to be reached
							Log.e(TAG, "onCheckedChanged: switch to true and PERMISSIONS_GRANTED is already true");
						}
					} else {
						Log.d(TAG, "onCheckedChanged: switching to false");
						PERMISSIONS_GRANTED = false;
					}
					updateFAB();
				}
			};

	private final View.OnClickListener onFabClickListener = new View.OnClickListener() {
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onClick(View v) {
			Log.d(TAG, "FAB onClick: go to next view");
			SharedPreferences preferences = Copia_Drive_Android.getAppContext().getSharedPreferences("session_management",MODE_PRIVATE);
			// With no "logged_in" key the user goes to login; with the key set to false, nothing
			// happens and the screen stays open.
			if(preferences.contains("logged_in")) {
				if(preferences.getBoolean("logged_in",true)) {
					Intent tasks = new Intent(AllowPermissionsActivity.this, TaskActivity.class);
					AllowPermissionsActivity.this.startActivity(tasks);
					finish();
				}
			}
			else {
				Intent login = new Intent(AllowPermissionsActivity.this, LoginActivity.class);
				AllowPermissionsActivity.this.startActivity(login);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_allow_permissions);
		rootView = findViewById(android.R.id.content);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		mNotifications = (Switch) findViewById(R.id.switch_notifications);
		mPermissions = (Switch) findViewById(R.id.switch_permissions);
		mNotifications.setChecked(notificationsEnabled());
		// The switches are set before the listeners are attached, so setting the initial state
		// starts no request and shows no snackbar.
		mPermissions.setChecked(permissionsGranted());
		mNotifications.setOnCheckedChangeListener(onNotificationsCheckedChangeListener);
		mPermissions.setOnCheckedChangeListener(onPermissionsCheckedChangeListener);
		fab.setOnClickListener(onFabClickListener);
		updateFAB();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume: started");
		super.onResume();
		// Runs on every resume, including the return from the system settings page opened by a
		// snackbar.
		Utility.showLocationNeededDialog(mContext);
		mNotifications.setChecked(notificationsEnabled());
		// Calling setChecked here fires the listeners attached in onCreate, so a switch that is
		// still unchecked after resume can start a permission request or show a snackbar.
		mPermissions.setChecked(permissionsGranted());
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
	                                       @NonNull final int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult: starts");
		Log.d(TAG, "onRequestPermissionsResult: " + Arrays.toString(grantResults));
		Log.d(TAG, "onRequestPermissionsResult: " + requestCode );
		Log.d(TAG, "onRequestPermissionsResult: " + Arrays.toString(permissions));
		Log.d(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length );
		// grantResults is empty when the request was cancelled
		if (grantResults.length > 0) {
			Log.d(TAG, "onRequestPermissionsResult: grantResults[0] " + grantResults[0]);
		}
		switch (requestCode) {
			case Constants.PERMISSIONS_REQUEST_CODE: {
				Log.d(TAG, "onRequestPermissionsResult: for loop on grantResults");
				for( int grantResult : grantResults) {
					Log.d(TAG, "onRequestPermissionsResult: grantResults[i] = " + grantResult);
					// Any value other than PackageManager.PERMISSION_GRANTED is treated as a
					// denial. An empty result array leaves PERMISSIONS_GRANTED unchanged.
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						// if one permission was not granted, assume not all were granted
						Log.d(TAG, "onRequestPermissionsResult: a permission was not granted, setting to false");
						PERMISSIONS_GRANTED = false;
						break;
					}
				}

				break;
			}
		}
		// turn off the switch if we know these are not granted
		mPermissions.setChecked(PERMISSIONS_GRANTED);
		updateFAB();
	}

	private void showPermissionSnackbar() {
		Log.d(TAG, "showPermissionSnackbar: started");
		if (rootView == null) {
			Log.e(TAG, "showPermissionSnackbar: rootview is null");
		} else {
			Snackbar.make(rootView,
					"Please enable all permissions in your app's settings",
					Snackbar.LENGTH_INDEFINITE)
					.setAction("Settings>", new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// open this app's system settings page
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						}
					})
					.show();
		}
	}

	private void updateFAB() {
		Log.d(TAG, "updateFAB: starts");
		// The FAB reads the current system state, not the switch positions, so a switch the user
		// turned off does not disable it while access is still granted.
		ALL_GRANTED = allPermissionsGranted(this);
		fab.setEnabled(ALL_GRANTED);
		// A disabled FAB is shown at 25 % opacity so the locked state is visible.
		fab.setAlpha(ALL_GRANTED ? Constants.FAB_ENABLED : Constants.FAB_DISABLED);
	}

	/** Check and set notification status
	 *  @return boolean in NOTIFICATIONS_ENABLED */
	private boolean notificationsEnabled() {
		Log.d(TAG, "notificationsEnabled: started");
		NOTIFICATIONS_ENABLED =
				NotificationManagerCompat.from(this).areNotificationsEnabled();
		return NOTIFICATIONS_ENABLED;
	}

	/**
	 * Returns true as soon as one missing permission was refused for good: asked for before, yet
	 * needing no rationale ("don't ask again"). It also stores the result in PERMISSIONS_IGNORED,
	 * which the listener reads.
	 */
	private boolean anyPermissionsIgnored() {
		Log.d(TAG, "anyPermissionsIgnored: started");
		PERMISSIONS_IGNORED = false;
		for (String PERMISSION : Constants.PERMISSIONS) {
			Log.d(TAG, "anyPermissionsIgnored: checking permission = " + PERMISSION );
			// Check to see if any permissions were previously refused for good
			if (ContextCompat.checkSelfPermission(this, PERMISSION) != PackageManager.PERMISSION_GRANTED
					&& !PermissionManager.firstRequest(PERMISSION)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) {
				Log.d(TAG, "anyPermissionsIgnored: permission was ignored");
				PERMISSIONS_IGNORED = true;
				break;
			}
		}
		return PERMISSIONS_IGNORED;
	}

	/**
	 * Static so that other screens can check the gate; it also overwrites the shared static flags
	 * of this class.
	 */
	public static boolean allPermissionsGranted( final Context context ) {
		Log.d(TAG, "allPermissionsGranted: started");
		NOTIFICATIONS_ENABLED = NotificationManagerCompat.from(context).areNotificationsEnabled();
		PERMISSIONS_GRANTED = permissionsGranted();
		PERMISSIONS_GRANTED = permissionsGranted();
		// Both must hold: for example, with permissions granted but notifications off, the result
		// is false.
		ALL_GRANTED = PERMISSIONS_GRANTED && NOTIFICATIONS_ENABLED;
		Log.d(TAG, "allPermissionsGranted: ALL_GRANTED = " + ALL_GRANTED);
		return ALL_GRANTED;
	}

	/**
	 * Uses the application context, so it works without an activity; an empty
	 * Constants.PERMISSIONS gives true.
	 */
	public static boolean permissionsGranted() {
		Log.d(TAG, "permissionsGranted: started");
		Context context = Copia_Drive_Android.getAppContext();
		PERMISSIONS_GRANTED = true;
		for (String PERMISSION : Constants.PERMISSIONS)
		{
			Log.d(TAG, "permissionsGranted: checking permission = " + PERMISSION );
			// assume not all permissions are granted if one fails
			if (ContextCompat.checkSelfPermission(context, PERMISSION)
					!= PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "permissionsGranted: " + PERMISSION + " was not granted");
				PERMISSIONS_GRANTED = false;
				break;
			}
		}
		return PERMISSIONS_GRANTED;
	}
}
