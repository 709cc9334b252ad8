/*
 * Activity that, when created, only shows the activity_main layout from the imported plugin
 * resources.
 */
package com.elberio.main;

import android.app.Activity;
import android.os.Bundle;

import com.torrono.brainadventure.plugin.R;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
	}

}
