/*
 * Loads contact photos into ImageViews off the UI thread and keeps them in a soft-reference cache
 * keyed by the contact id as a string. loadDrawable shows a cached image at once. Otherwise it
 * shows the placeholder while queueJob runs the lookup on a thread pool and posts the result back
 * through a Handler. imageViews records the latest id requested for each view, so the handler can
 * compare each reply against it. The placeholder is null until setPlaceholder is called.
 */
package adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import com.selvotia.usagemonitor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum DrawableManager {
	INSTANCE;
	private Drawable placeholder;
	/**
	 * Weak keys let an ImageView be collected once nothing else holds it.
	 */
	private Map<ImageView, Long> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, Long>());
	/**
	 * Soft references let the runtime clear images under memory pressure; a cleared entry reads
	 * back as null and counts as a miss.
	 */
	private final Map<String, SoftReference<Drawable>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	private final ExecutorService pool = Executors
			.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	public void setPlaceholder(Drawable draw) {
		placeholder = draw;
	}

	public Drawable getDrawableFromCache(long id) {
		return cache.containsKey(Long.toString(id)) ? cache.get(
				Long.toString(id)).get() : null;
	}

	public void queueJob(final long id, final ImageView imageView,
			final Context ctx) {
		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				long tag = imageViews.get(imageView);
				if (tag == id) {
					if (msg.obj != null) {
						imageView.setImageDrawable((Drawable) msg.obj);
					} else {
						imageView.setImageDrawable(placeholder);
						Log.d(null, "fail " + id);

					}
				}
				imageView.setImageDrawable((Drawable) msg.obj);
			}
		};
		pool.submit(new Runnable() {
			@Override
			public void run() {
				final Drawable bmp = downloadDrawable(id, ctx);
				// if the view is not visible anymore, the image will be ready
				// for next time in cache
				final Message message = Message.obtain();
				message.obj = bmp;
				Log.d(null, "Item downloaded: " + id);
				handler.sendMessage(message);
			}
		});
	}

	public void loadDrawable(final long id, final ImageView imageView,
			final Context ctx) {
		// Recorded before the cache check so the handler can match replies against the newest id
		// for this view.
		imageViews.put(imageView, id);
		Drawable drawable = getDrawableFromCache(id);

		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		} else {
			imageView.setImageDrawable(placeholder);
			queueJob(id, imageView, ctx);
		}
	}

	private Drawable downloadDrawable(long id, Context ctx) {
		try {
			Drawable drawable;
			// An id of -1 skips the contacts query and uses the default contact image.
			if (id != -1) {
				InputStream is = openPhoto(id, ctx);
				// A missing photo row or a null blob also falls back to the default image, and
				// that fallback is cached under the id too.
				if (is != null)
					drawable = Drawable.createFromStream(is, Long.toString(id));
				else
					drawable = ctx.getResources().getDrawable(
							R.drawable.default_contact);
				cache.put(Long.toString(id), new SoftReference<Drawable>(
						drawable));
			} else {
				drawable = ctx.getResources().getDrawable(
						R.drawable.default_contact);
				cache.put(Long.toString(id), new SoftReference<Drawable>(
						drawable));
			}
			return drawable;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the photo blob from the first row of the contact's photo subdirectory; returns null
	 * when there is no cursor, no row or a null blob.
	 */
	public InputStream openPhoto(long contactId, Context ctx) {
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = ctx.getContentResolver().query(photoUri,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
				null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return new ByteArrayInputStream(data);
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

}
