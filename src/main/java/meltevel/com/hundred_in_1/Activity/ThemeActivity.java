/*
 * Base activity that applies the user's saved colour theme before creation. The stored value picks
 * one of four styles, defaulting to orange; any other value leaves the manifest theme in place.
 */
package meltevel.com.hundred_in_1.Activity;

import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * Base activity which is set theme.
 */
public class ThemeActivity extends AppCompatActivity{
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// setTheme must run before super.onCreate so that views inflated afterwards use the chosen
		// style.
		int sTheme = Utility.getPreference(this).getInt("PREFERENCE_THEME", 2);
		switch(sTheme) {
			case 1: setTheme(R.style.AppTheme);
				super.onCreate(savedInstanceState);
				break;
			case 2: setTheme(R.style.AppTheme_orange);
				super.onCreate(savedInstanceState);
				break;
			case 3: setTheme(R.style.AppTheme_red);
				super.onCreate(savedInstanceState);
				break;
			case 4: setTheme(R.style.AppTheme_green);
				super.onCreate(savedInstanceState);
				break;
			default: {
				super.onCreate(savedInstanceState);
				break;
			}
		}
	}
	
}
