/*
 * Shows a long toast saying restore from SD succeeded, using the context held by the given
 * GetData.
 */
package gui;

import android.widget.Toast;

class RestoreSuccessToast implements Runnable{
	final SplashScreen.GetData getData;

		RestoreSuccessToast(SplashScreen.GetData getData){
			this.getData = getData;
		}

		@Override
		public void run() {
			Toast.makeText(getData.context, "Restore from SD successful", Toast.LENGTH_LONG).show();
		}

	}
