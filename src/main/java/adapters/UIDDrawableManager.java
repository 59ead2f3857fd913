/*
 * Loads app icons into ImageViews keyed by uid, with the same scheme as the contact photo loader.
 * That scheme is a soft-reference cache keyed by the uid string, a per-view record of the latest
 * uid, a thread pool for lookups and a Handler that posts results back. Icons come from the
 * PackageManager by package name, and fixed images cover the special cases.
 */
package adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.selvotia.usagemonitor.R;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum UIDDrawableManager {
	INSTANCE;

	/**
	 * Log tag used only for package lookup failures.
	 */
	private static final String TAG = "Call SMS Data";
	private Drawable placeholder;
	private Map<ImageView, Long> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, Long>());
	private final Map<String, SoftReference<Drawable>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	private final ExecutorService pool = Executors
			.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	public void setPlaceholder(Drawable draw) {
		placeholder = draw;
	}

	/**
	 * Null means the icon was never loaded or was cleared by the collector; either way
	 * loadDrawable queues a new lookup.
	 */
	public Drawable getDrawableFromCache(long uid) {
		return cache.containsKey(Long.toString(uid)) ? cache.get(
				Long.toString(uid)).get() : null;
	}

	public void queueJob(final long uid, final String packageName,
			final ImageView imageView, final Context ctx) {
		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				long tag = imageViews.get(imageView);
				if (tag == uid) {
					if (msg.obj != null) {
						imageView.setImageDrawable((Drawable) msg.obj);
					} else {
						imageView.setImageDrawable(placeholder);
						Log.d(null, "fail " + uid);

					}
				}
				imageView.setImageDrawable((Drawable) msg.obj);
			}
		};
		pool.submit(new Runnable() {
			@Override
			public void run() {
				final Drawable bmp = downloadDrawable(uid, packageName, ctx);
				// if the view is not visible anymore, the image will be ready
				// for next time in cache
				final Message message = Message.obtain();
				message.obj = bmp;
				Log.d(null, "Item downloaded: " + uid);
				handler.sendMessage(message);
			}
		});
	}

	public void loadDrawable(final long uid, final String packageName,
			final ImageView imageView, final Context ctx) {
		// Stored first so each reply can be checked against this view's newest uid.
		imageViews.put(imageView, uid);
		Drawable drawable = getDrawableFromCache(uid);

		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		} else {
			imageView.setImageDrawable(placeholder);
			queueJob(uid, packageName, imageView, ctx);
		}
	}

	private Drawable downloadDrawable(long uid, String packageName, Context ctx) {
		try {
			Drawable drawable = null;
			// The uid check comes before the package name checks, so uid 999999 gets the gear
			// image whatever its package.
			if (uid == 999999)
				drawable = ctx.getResources().getDrawable(R.drawable.gear);
			else if (packageName.equals("Uninstalled App"))
				drawable = ctx.getResources().getDrawable(R.drawable.discard);
			else if (packageName.equals("misc"))
				drawable = ctx.getResources().getDrawable(R.drawable.android);
			else {
				try {
					ApplicationInfo appInfo;
					appInfo = ctx.getPackageManager().getApplicationInfo(
							packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
					drawable = appInfo.loadIcon(ctx.getPackageManager());
					if (drawable == null)
						drawable = ctx.getResources().getDrawable(
								R.drawable.android);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "Error!!! " + packageName
							+ " not found in PackageManager");
				}
			}
			cache.put(Long.toString(uid), new SoftReference<Drawable>(drawable));
			return drawable;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
