/*
 * Binds a Context to the MobileTracker service and keeps the instance that the local binder hands
 * back, along with a flag for whether the connection is live. Bind must run first. The service
 * reference arrives later through the connection callback, so getService returns null until then.
 */
package adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import service.MobileTracker;

public class BindToService {
	private boolean isBound = false;
	private Context ctx;
	private MobileTracker service;

	public BindToService(Context ctx) {
		this.ctx = ctx;
	}

	public void Bind() {
		Intent intent = new Intent(ctx,
				MobileTracker.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void Unbind() {
		ctx.unbindService(mConnection);
	}

	public MobileTracker getService() {
		return service;
	}

	public void setService(MobileTracker service) {
		this.service = service;
	}

	public boolean getBound() {
		return isBound;
	}

	public void setBound(boolean isBound) {
		this.isBound = isBound;
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// cast the IBinder and get the MobileTracker instance
			setService(((MobileTracker.LocalBinder) service)
					.getService());
			setBound(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes here; the stored service reference is kept.
			setBound(false);
		}
	};
}
