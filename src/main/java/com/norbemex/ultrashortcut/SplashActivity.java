/*
 * Gates entry to MainActivity. It first asks for contacts and call permissions, and a denial
 * closes the screen. Once they are granted it waits SPLASH_TIME_OUT. If overlay permission is
 * missing, it opens the overlay settings and moves on to MainActivity when that screen returns,
 * whether or not permission was granted.
 */
package com.norbemex.ultrashortcut;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class SplashActivity extends Activity {
	/**
	 * Delay before leaving the splash screen, in milliseconds.
	 */
	private static int SPLASH_TIME_OUT = 2000;
	String[] PERMISSIONS = { Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE };
	private static final int PERMISSION_REQUEST_CODE = 200;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // HIDE TITLE BAR

		setContentView(R.layout.activity_splash);
		
		if(!checkPermission()) {
			requestPermission();// Requesting Permission
		} else {
			setUpUIComplte();
		}
	}

	private void chkSettingResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                Toast.makeText(getApplicationContext(), "please overlay setting",Toast.LENGTH_LONG).show();
            }
        }
    }
	/**
	 * Request code for the overlay settings screen, matched in onActivityResult.
	 */
	private static final int ADDWIND_REQ = 1234000;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		switch (requestCode)
		{
			case ADDWIND_REQ:
				// Only a toast is shown if overlay permission is still missing; MainActivity
				// starts either way.
				chkSettingResult();
				Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				finish();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setUpUIComplte()
	{

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				boolean bFlag = true;
				// Before M no runtime overlay check is needed, so bFlag stays true and
				// MainActivity opens at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if(!Settings.canDrawOverlays(SplashActivity.this)) {
						bFlag=false;
						Toast.makeText(getApplicationContext(), "please overlay setting",Toast.LENGTH_LONG).show();
						Intent windowIntent = new Intent(
								Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));
						startActivityForResult(windowIntent, ADDWIND_REQ);
					}
				}

				if(bFlag){

					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				}

			}

		}, SPLASH_TIME_OUT);
	}
	private boolean checkPermission() {
		// Stops at the first permission not granted; all must be granted to return true.
		for(int i=0;i<PERMISSIONS.length;i++) {
			if (ActivityCompat.checkSelfPermission(getApplicationContext(), PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}
	private void requestPermission() {

		ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as when the request is interrupted, is ignored, and the activity stays
		// on the splash screen.
		if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {

			boolean flag = true;
			// A single denied permission is enough to close the screen.
			for (int i=0;i<grantResults.length;i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				} else {
					flag = false;
					break;
				}
			}
			if(flag) {
				setUpUIComplte();
			} else {
				Toast.makeText(this, "please accept requested permission", Toast.LENGTH_LONG).show();
				finish();
			}
			return;
		}
	}
}
