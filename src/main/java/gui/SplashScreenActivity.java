/*
 * Shows the splash layout and stores the requested tab in the static SplashScreen.tabID, then
 * finishes once the splash task reports it is done.
 */
package gui;

import android.app.Activity;
import android.os.Bundle;

import com.selvotia.usagemonitor.R;

public class SplashScreenActivity extends Activity implements SplashScreen.Callbacks{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_main);
		
		// When extras exist but carry no "ID", getInt returns 0; when there are no extras at all,
		// the tab is set to -1.
		if(getIntent().getExtras()!=null) SplashScreen.tabID = getIntent().getExtras().getInt("ID");
		else SplashScreen.tabID =-1;
	}
	@Override
	public void onTaskFinished() {
		finish();
	}
}
