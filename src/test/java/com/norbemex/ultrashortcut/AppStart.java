package com.norbemex.ultrashortcut;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the app from SplashActivity through to MainActivity on a host set
 * up as a phone, printing what MainActivity shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Phone.setUp();
		MainActivity main = Phone.start();
		System.out.println("MainActivity shows:");
		print(main.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	static void print(View v, String indent) {
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String what = v instanceof CheckBox ? " [" + (((CheckBox) v).isChecked() ? "x" : " ") + "] " + ((TextView) v).getText()
				: v instanceof TextView ? " \"" + ((TextView) v).getText() + "\""
				: v instanceof GridView ? " " + ((GridView) v).getAdapter().getCount() + " saved shortcut(s)" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + what);
		if (v instanceof ViewGroup && !(v instanceof GridView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
