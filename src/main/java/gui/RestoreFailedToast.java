/*
 * Shows a long toast saying restore from SD failed, using the context held by the given GetData.
 */
package gui;

import android.widget.Toast;

class RestoreFailedToast implements Runnable{
	final SplashScreen.GetData getData;

		RestoreFailedToast(SplashScreen.GetData getData){
			this.getData = getData;
		}

		@Override
		public void run() {
			Toast.makeText(getData.context, "Restore from SD failed", Toast.LENGTH_LONG).show();
		}

	}
