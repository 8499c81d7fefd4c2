/*
 * Binds the panel's buttons to tasks: most hand off to the ViewListener, settings and the picture
 * picker start activities on the Privetro activity, and save runs the file helper's save and
 * reports the result in a toast. start() binds the buttons and stores that activity, so it must
 * run before any click can do anything. The listener is read at click time, so it may be set
 * before or after start().
 */
package org.privetro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import org.privetro.pro.R;
import org.privetro.surface.HistoryState;
import org.privetro.util.Tools;

/**
 * The actions panel: new, open, share, save, settings, support and opening a picture from another
 * app. Each action closes the panel.
 */
public class ActionsMenu extends RelativeLayout {
	private Privetro mContext;
	private ViewListener listener = null;

	public ActionsMenu(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.actions_menu, this);
	}

	public void setListener(ViewListener listener) {
		this.listener = listener;
	}

	public interface ViewListener {
		void onPrepareShare(Bitmap bmImg, HistoryState state);

		void onShowSupport();

		void onShowGallery();

		void onClose();

		void onShowCreate();
	}

	public void start(Privetro context) {
		mContext = context;
		setAction(R.id.action_new, new Runnable() {
			@Override
			public void run() {
				listener.onShowCreate();
			}
		});
		setAction(R.id.action_open, new Runnable() {
			@Override
			public void run() {
				listener.onShowGallery();
			}
		});
		setAction(R.id.action_share, new Runnable() {
			@Override
			public void run() {
				// getBitmap() returns a copy of the strokes, which is passed along with the
				// history state it belongs to.
				listener.onPrepareShare(mContext.getSurface().getBitmap(),
						mContext.getSurface().getHistory().getCurrentState());
			}
		});
		setAction(R.id.action_save, new Runnable() {
			@Override
			public void run() {
				save();
			}
		});
		setAction(R.id.action_settings, new Runnable() {
			@Override
			public void run() {
				// The result reaches the Privetro activity's onActivityResult with request code
				// 102; the picker below uses 1.
				mContext.startActivityForResult(new Intent(mContext, PreferencesActivity.class), 102);
			}
		});
		setAction(R.id.action_support, new Runnable() {
			@Override
			public void run() {
				listener.onShowSupport();
			}
		});
		setAction(R.id.action_open_picked, new Runnable() {
			@Override
			public void run() {
				mContext.startActivityForResult(Tools.newOpenImageIntent(), 1);
			}
		});
	}

	private void setAction(int id, final Runnable action) {
		findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener no task runs, even the tasks that never call it; after each
				// task the panel is closed through onClose.
				if (listener != null) {
					action.run();
					listener.onClose();
				}
			}
		});
	}

	private void save() {
		final Context context = mContext.getApplicationContext();
		// saveToSD yields the saved path as a future; the main executor runs the callbacks on the
		// main thread, where Toast must be shown.
		Futures.addCallback(mContext.getFileHelper().saveToSD(), new FutureCallback<String>() {
			@Override
			public void onSuccess(String path) {
				Toast.makeText(context, context.getString(R.string.saved_to, path), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(Throwable t) {
				Toast.makeText(context, R.string.error_save, Toast.LENGTH_LONG).show();
			}
		}, ContextCompat.getMainExecutor(context));
	}
}
