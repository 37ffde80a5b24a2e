/*
 * Shows a disclosure screen that hosts DisclosureListFragment in its content frame, a help button
 * that offers email or a phone call, and a FAB that opens RegisterActivity. Three agreement flags,
 * a clicked-button string, the buttons and enableFab/disableFab are public so other classes can
 * read and change this screen's state. On every resume it re-runs
 * AllowPermissionsActivity.allPermissionsGranted and opens that screen when a permission or
 * notifications are missing. A call is placed directly when CALL_PHONE is held; otherwise the
 * permission is requested and the call is placed from onRequestPermissionsResult once granted.
 */
package com.norridex.drive.ui.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.R;
import com.norridex.drive.ui.fragments.DisclosureListFragment;
import com.norridex.drive.utils.Constants;
import com.norridex.drive.utils.Utility;

public class DisclosureActivity extends AppCompatActivity {

	private static final String TAG = DisclosureActivity.class.getSimpleName();
	private ImageButton mCloseButton;
	private ImageButton mBackButton;
	private FloatingActionButton mFab;
	/**
	 * Boolean wrappers start at false; the getters unbox them to boolean, so storing null through
	 * a setter makes the next get throw a NullPointerException.
	 */
	private Boolean stateAgreed = false;
	private Boolean authAgreed = false;
	private Boolean termsAgreed = false;

	private String whichButtonWasClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclosure);
		mBackButton = (ImageButton) findViewById(R.id.login_back_button);
		ImageButton mHelpBtn = (ImageButton) findViewById(R.id.help_button);
		mFab = (FloatingActionButton) findViewById(R.id.fab);

		mCloseButton = (ImageButton) findViewById(R.id.disclosure_close_button);

		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The support manager, which holds the fragments and their back stack.
				FragmentManager fm = getSupportFragmentManager();

				// Pops only when an entry exists, so a press with nothing stacked does nothing.
				if(fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
				}
			}
		});


		// Hidden at creation; getmCloseButton hands the button out so its visibility can be
		// changed later.
		mCloseButton.setVisibility(View.GONE);

		mHelpBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});


		// bringToFront draws the FAB above its sibling views, so it stays clickable over the
		// content frame.
		mFab.bringToFront();
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent myIntent = new Intent(DisclosureActivity.this, RegisterActivity.class);
				// RegisterActivity receives the value 5 under the key "fragmentNumber".
				myIntent.putExtra("fragmentNumber",5); //Optionnal parameters
                DisclosureActivity.this.startActivity(myIntent);
			}
		});

		// Fragment setup is skipped when the layout has no disclosure_content_frame.
		if (findViewById(R.id.disclosure_content_frame) != null) {
			// Only on first creation: after a recreation the fragment manager restores the
			// fragment it held, and adding here again would stack a second copy.
			if (savedInstanceState == null) {
				Fragment mFragment1 = new DisclosureListFragment();
				android.support.v4.app.FragmentManager mFragmentManager = getSupportFragmentManager();
				FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.add(R.id.disclosure_content_frame, mFragment1).commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also rewrites AllowPermissionsActivity's static flags. This activity is not
		// finished, so it stays beneath the permissions screen and checks again each time it
		// returns to the front.
		boolean allPermsOk = AllowPermissionsActivity.allPermissionsGranted( this );
		if ( !allPermsOk ){

			Intent mMainIntent = new Intent(this, AllowPermissionsActivity.class);
			startActivity(mMainIntent);
		}
	}

	/**
	 * Enabled state and alpha change together, so a disabled FAB also looks faded.
	 */
	public void enableFab() {
		mFab.setEnabled(true);
		mFab.setAlpha(Constants.FAB_ENABLED);
	}

	public void disableFab() {
		mFab.setEnabled(false);
		mFab.setAlpha(Constants.FAB_DISABLED);
	}

	public ImageButton getmBackButton() {
		return mBackButton;
	}

	public void setmBackButton(ImageButton mBackButton) {
		this.mBackButton = mBackButton;
	}

	public ImageButton getmCloseButton() {
		return mCloseButton;
	}

	public void setmCloseButton(ImageButton mCloseButton) {
		this.mCloseButton = mCloseButton;
	}

	public FloatingActionButton getFab() {
		return mFab;
	}

	public void setStateAgreed(Boolean stateAgreed) {
		this.stateAgreed = stateAgreed;
	}

	public void setAuthAgreed(Boolean authAgreed) {
		this.authAgreed = authAgreed;
	}

	public void setTermsAgreed(Boolean termsAgreed) {
		this.termsAgreed = termsAgreed;
	}

	public boolean getStateAgreed() {
		return this.stateAgreed;
	}

	public boolean getAuthAgreed() {
		return this.authAgreed;
	}

	public boolean getTermsAgreed() {
		return this.termsAgreed;
	}

	public String getWhichButtonWasClicked() {
		return whichButtonWasClicked;
	}

	public void setWhichButtonWasClicked(String whichButtonWasClicked) {
		this.whichButtonWasClicked = whichButtonWasClicked;
	}

	private void showHelpDialog() {
		// Posting to the main looper builds the dialog on the UI thread in a later pass of its
		// message queue, whatever thread calls this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				AlertDialog helpDialog = new AlertDialog.Builder(DisclosureActivity.this)
						.setTitle("Help")
						.setMessage("Having trouble with the app? Don't worry, we got you!")
						.setPositiveButton("Email", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Uri.encode escapes the spaces in subject and body so the mailto
								// URI parses into the right fields.
								String mailto = "mailto:help@support.example?subject=" +
										Uri.encode("Driver help needed") + "&body=" +
										Uri.encode("I need help with the following: ");

								// ACTION_SENDTO with mailto data matches only apps that handle
								// mailto; with none installed startActivity throws
								// ActivityNotFoundException, caught below as a toast.
								Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
								emailIntent.setData(Uri.parse(mailto));

								try {
									startActivity(emailIntent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(Copia_Drive_Android.getAppContext(), "No email apps found", Toast.LENGTH_SHORT).show();
								}
							}
						})
						.setNegativeButton("Call", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showCallDialog();
							}
						})
						.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
				helpDialog.show();
				// With cancelable false, back presses and outside touches no longer close the
				// dialog, so one of its three buttons must be used.
				helpDialog.setCancelable(false);
			}
		});
	}

	private void showCallDialog() {

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				AlertDialog callDialog = new AlertDialog.Builder(DisclosureActivity.this)
						.setTitle("Need help?")
						.setMessage("You are about to place a call to Acme.")
						.setPositiveButton("Call", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								checkCallPermissionsAndGenerateCall();
							}
						})
						.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
				callDialog.show();
				callDialog.setCancelable(false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed, so every back press lowers the static counter by one,
		// whether it popped a fragment or closed the activity.
		RegisterActivity.mFabCount--;
	}

	private void checkCallPermissionsAndGenerateCall() {
		// The application context is enough for a grant check; the request below needs the
		// activity so the result comes back to it.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)
				== PackageManager.PERMISSION_GRANTED) {
			Utility.initCall(DisclosureActivity.this);
		} else {
			// CALL_PERMISSION_REQUEST_CODE must match the case in onRequestPermissionsResult, which places
			// the call once the permission is granted.
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.CALL_PHONE},
					Constants.CALL_PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case Constants.CALL_PERMISSION_REQUEST_CODE:
				// grantResults is empty when the request was cancelled; only index 0 is read
				// because exactly one permission was requested.
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Utility.initCall(DisclosureActivity.this);
				}
				break;
		}
	}
}
