/*
 * Runs the drawing app's single screen. It hosts the Surface canvas, four toggle menus and several
 * overlay views, which are added to and removed from parentLayout, and it wires in billing, ads
 * and a background preview thread for the file gallery. onCreate sets up the window, the views,
 * billing and the preview thread. It then either handles first start and restores history, or
 * first asks for storage permission on older releases. Lifecycle state is shared through flags:
 * checkPermission blocks autosave and restore while the permission request is pending,
 * currentState carries the drawing from onPause to the next onResume, and restored makes one
 * onResume skip reloading.
 */
package org.privetro;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

import org.privetro.adapter.GalleryAdapter;
import org.privetro.ads.AdsHelper;
import org.privetro.billing.BillingManager;
import org.privetro.billing.BillingUpdatesListener;
import org.privetro.cache.PreviewCache;
import org.privetro.cache.PreviewThread;
import org.privetro.colorpicker.Picker;
import org.privetro.pro.R;
import org.privetro.surface.HistoryState;
import org.privetro.surface.Surface;
import org.privetro.util.Tools;

public class Privetro extends AppCompatActivity  {

	/**
	 * Shared cached thread pool, wrapped so that submitted tasks return listenable futures;
	 * onPause uses it to run autosaves off the main thread. Being static, it outlives any single
	 * activity instance.
	 */
	public static final ListeningExecutorService EXECUTOR_SERVICE =
			MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

	/**
	 * Created at construction with this activity; it reads files, autosaves and copies
	 * backgrounds, and it is also handed to the preview thread.
	 */
	private final FileHelper fileHelper = new FileHelper(this);
	private Surface mSurface;
	BrushesMenu brushesMenu = null;
	ZoomMenu zoomMenu = null;
	BrushesColorPickerDialog brushesColorPicker = null;
	ActionsMenu actionsMenu = null;
	private BgColorPickerDialog bgColorPickerDialog = null;
	private CreateDialog createDialog = null;
	private FileGallery fileGallery = null;
	private SupportProject supportProject = null;
	private RelativeLayout parentLayout;
	private FrameLayout adView;
	private PreviewThread<GalleryAdapter.GalleryHolder> previewThread;
	private ImageView ivMenuBrushes;
	private ImageView ivMenuZoom;
	private ImageView ivMenuColorPicker;
	private ImageView ivMenuActions;
	/**
	 * Drawing state captured in the last onPause; updateDrawings puts it back into the history on
	 * the next onResume and then clears it.
	 */
	private HistoryState currentState = null;
	/**
	 * Set after a background image is picked, so that the next onResume skips updateDrawings once.
	 */
	private boolean restored = false;
	/**
	 * True only while the storage permission request is pending; during that time onPause skips
	 * autosave and updateDrawings returns early.
	 */
	private boolean checkPermission = false;
	/**
	 * Gates all four menu toggles; after a denied request it stays false, so the menus stay
	 * closed.
	 */
	private boolean permissionGranted = false;
	/**
	 * Null until loadInAppBilling runs in onCreate, which is why later uses check it.
	 */
	private BillingManager mBillingManager = null;

	/**
	 * Stores the pro purchase result in AD_REMOVED and then either strips the ads or loads one;
	 * the listener is detached in onPause and attached again in onResume.
	 */
	private BillingUpdatesListener billingUpdatesListener = new BillingUpdatesListener() {
		@Override
		public void onBillingError(int result) {
			// The int overload of makeText treats result as a string resource id.
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onProPurchased() {
			Prefs.getInstance().setValue("AD_REMOVED", true);
			removeAds();
		}

		@Override
		public void onProNotPurchased() {
			Prefs.getInstance().setValue("AD_REMOVED", false);
			loadAd();
		}
	};

	/**
	 * Hands each finished gallery preview to the holder that asked for it. It is kept as a field
	 * so that onResume can re-attach the same instance after detachListeners cleared it.
	 */
	private final PreviewThread.PreviewThreadListener<GalleryAdapter.GalleryHolder> previewThreadListener =
			new PreviewThread.PreviewThreadListener<GalleryAdapter.GalleryHolder>() {
				@Override
				public void onPreviewReady(GalleryAdapter.GalleryHolder holder, Bitmap bitmap) {
					holder.updatePreview(bitmap);
				}
			};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prefs is initialised first because every later step, including checkPermission, reads
		// it.
		Prefs.init(getApplicationContext());

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privetro);
		fixWindowInsetsController();
		// Has to run before loadAd and checkPermission, which use adView, parentLayout and
		// mSurface.
		findViews();
		loadAd();
		loadInAppBilling();
		setPreviewThread();
		checkPermission();
		AdsHelper.init(this);
	}

	private final AdsListener admobAdsListener = new AdsListener() {

	};

	/**
	 * On Android 11 and later no storage permission is requested: the flag is set at once, the
	 * create dialog is shown on first start and the saved history is loaded. Older releases need
	 * WRITE_EXTERNAL_STORAGE. If it is already granted, checkImportFiles runs; otherwise a request
	 * with code 101 is sent, and the answer arrives in onRequestPermissionsResult.
	 */
	private void checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			permissionGranted = true;
			if (Prefs.getInstance().getValue(
					"first_start", true)) {
				Prefs.getInstance().setValue(
						"first_start", false);
				showCreateDialog();
			}
			checkHistory();
		} else {
			if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
					== PackageManager.PERMISSION_GRANTED) {
				permissionGranted = true;
				// checkImportFiles calls checkHistory only when an import runs; otherwise the
				// onResume that follows onCreate loads history through updateDrawings.
				checkImportFiles();
			} else {
				checkPermission = true;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						101);
			}
		}
	}

	private void setPreviewThread() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = activityManager.getMemoryClass();
		// The cache budget is one eighth of the app's memory class, converted from megabytes to
		// bytes. A memory class of 256 gives 1024*1024*256/8 = 33554432, which is 32 MiB.
		int cacheSize = 1024 * 1024 * memClass / 8;
		PreviewCache previewCache = new PreviewCache(cacheSize);
		// The preview thread gets a handler on the main looper together with the cache and
		// fileHelper, and it is started before any gallery can use it.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		previewThread = new PreviewThread<GalleryAdapter.GalleryHolder>(uiHandler, previewCache, fileHelper);
		previewThread.setPreviewThreadListener(previewThreadListener);
		previewThread.start();
		previewThread.getLooper();
	}

	/**
	 * Hides the status and navigation bars. On Android 11 and later this goes through the insets
	 * controller, and a swipe shows the bars briefly; older releases use the fullscreen window
	 * flag. getInsetsController can return null, hence the check.
	 */
	private void fixWindowInsetsController() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
			final WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Caches the views from the layout and binds each menu dot to its toggle method.
	 */
	private void findViews() {
		mSurface = findViewById(R.id.surface);
		parentLayout = findViewById(R.id.parent_layout);
		adView = findViewById(R.id.ad_view);
		ivMenuColorPicker = findViewById(R.id.color_picker);
		ivMenuBrushes = findViewById(R.id.brushes_menu);
		ivMenuZoom = findViewById(R.id.zoom_menu);
		ivMenuActions = findViewById(R.id.actions_menu);
		ivMenuColorPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPickerMenu();
			}
		});
		ivMenuBrushes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBrushesMenu();
			}
		});
		ivMenuZoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showZoomMenu();
			}
		});
		ivMenuActions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionsMenu();
			}
		});
	}

	/**
	 * Billing events reach billingUpdatesListener; onResume attaches it again and queries
	 * purchases.
	 */
	private void loadInAppBilling() {
		mBillingManager = new BillingManager(getApplicationContext());
		mBillingManager.attachListener(billingUpdatesListener);
	}

	/**
	 * Runs once storage access is granted on older releases; its first-start check mirrors the
	 * Android 11 branch of checkPermission. PREF_FILES_IMPORTED_V2 defaults to true, meaning the
	 * import is still pending. It becomes false once the folder is found missing or empty, or
	 * after importOldFiles and checkHistory have run, so later starts skip the import.
	 */
	private void checkImportFiles() {
		if (Prefs.getInstance().getValue("first_start", true)) {
			Prefs.getInstance().setValue("first_start", false);
			showCreateDialog();
		}
		if (!Prefs.getInstance().getValue("PREF_FILES_IMPORTED_V2", true)) {
			return;
		}
		File path = new File(getFilesDir(), "Privetro Projects");
		// listFiles returns null when the path is not a readable directory; in that case the
		// folder is not treated as empty and the import still runs.
		if (!path.exists() || (path.listFiles() != null && path.listFiles().length == 0)) {
			Prefs.getInstance().setValue("PREF_FILES_IMPORTED_V2", false);
			return;
		}
		Tools.importOldFiles(getApplicationContext());
		checkHistory();
		Prefs.getInstance().setValue("PREF_FILES_IMPORTED_V2", false);
	}

	/**
	 * Restores the canvas on resume, but not while the permission request is pending. A state kept
	 * from onPause wins over the saved file and is used only once; when there is none, the saved
	 * state is read through checkHistory.
	 */
	private void updateDrawings() {
		if (checkPermission) {
			return;
		}
		HistoryState savedState = currentState;
		if (savedState != null) {
			getSurface().getHistory().putState(savedState);
			currentState = null;
			return;
		}
		checkHistory();
	}

    /**
     * Reads the autosaved state and, when present, pushes it onto the surface history; a null
     * result leaves the canvas as it is. Running out of memory while loading shows a toast instead
     * of ending the activity.
     */
    public void checkHistory() {
		try {
            HistoryState savedState = fileHelper.getSavedState();
            if (savedState != null) {
                getSurface().getHistory().putState(savedState);
            }
        } catch (OutOfMemoryError e) {
			Toast.makeText(this, R.string.out_of_memory_issue, Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            // other failures to restore the saved state are ignored
        }
    }

	/**
	 * Adds the support panel with no index, so it goes last in parentLayout and is drawn above the
	 * other children. A donate click starts the purchase flow for the given product id, and
	 * closeSupport removes the panel again.
	 */
	public void showSupport() {
		supportProject = new SupportProject(this);
		supportProject.setListener(new SupportProject.ViewListener() {
			@Override
			public void onDonateClick(String productId) {
				donate(productId);
			}
		});
		parentLayout.addView(supportProject);
	}

	/**
	 * Pauses the surface while the gallery covers it; closeFileGallery resumes it. The gallery
	 * gets the shared preview thread for its thumbnails, and picking an item opens that file on
	 * the surface.
	 */
	public void showFileGallery() {
		mSurface.pause();
		fileGallery = new FileGallery(this);
		fileGallery.setListener(new FileGallery.ViewListener() {
			@Override
			public void onItemClick(Uri fileUri) {
				open(fileUri);
			}

			@Override
			public void onClose() {
				closeFileGallery();
			}

		});
		parentLayout.addView(fileGallery);
		fileGallery.start(this, previewThread);
	}

	/**
	 * Shows the new-drawing dialog at index 1 of parentLayout. While createDialog is non-null, all
	 * four menu toggles return early, and the back key closes this dialog first.
	 */
	public void showCreateDialog() {
		createDialog = new CreateDialog(this);
		createDialog.setListener(new CreateDialog.ViewListener() {
			@Override
			public void onShowGallery() {
				showFileGallery();
			}

			@Override
			public void onClose() {
				closeCreateDialog();
			}

			@Override
			public void onShowBgColorPicker() {
				// The picker starts from the surface's current background color, wrapped in a
				// Paint.
				Paint p = new Paint();
				p.setColor(mSurface.getBgColor());
				bgColorPickerDialog = new BgColorPickerDialog(Privetro.this);
				bgColorPickerDialog.setListener(new BgColorPickerDialog.ViewListener() {
					@Override
					public void onClose() {
						if (bgColorPickerDialog != null) {
							bgColorPickerDialog.setListener(null);
							parentLayout.removeView(bgColorPickerDialog);
							bgColorPickerDialog = null;
						}
						// Closing the picker without accepting brings back a fresh create dialog.
						showCreateDialog();
					}

					@Override
					public void onAccept() {
						if (bgColorPickerDialog != null) {
							bgColorPickerDialog.setListener(null);
							parentLayout.removeView(bgColorPickerDialog);
							bgColorPickerDialog = null;
						}
					}
				});
				parentLayout.addView(bgColorPickerDialog, 1);
				bgColorPickerDialog.start(Privetro.this, mSurface, new Picker.OnColorChangedListener() {
					// Each color change sets the background, resets the canvas to its configured
					// default size and clears the surface, so any drawing is discarded.
					public void colorChanged(Paint color) {
						mSurface.setBgColor(color.getColor());
						mSurface.initDefaultCanvasSizeFromConfig();
						mSurface.clear();
					}
				}, p);
			}
		});
		parentLayout.addView(createDialog, 1);
		createDialog.start(this, mSurface);
	}

	/**
	 * The four menu toggles share one pattern. Each does nothing while the create dialog is open
	 * or permission is missing, sets the dot icons so that only its own dot is active, and closes
	 * the other three menus and any background picker. It then opens its panel if closed, or
	 * removes it if already open. Panels are inserted at index 1 of parentLayout, right after its
	 * first child.
	 */
	public void showActionsMenu(){
		if (createDialog != null || !permissionGranted) {
			return;
		}
		ivMenuActions.setImageResource(R.drawable.dot_small_active);
		ivMenuZoom.setImageResource(R.drawable.dot);
		ivMenuBrushes.setImageResource(R.drawable.dot);
		ivMenuColorPicker.setImageResource(R.drawable.dot_small);
		closeBrushesMenu();
		closeZoomMenu();
		closeColorPickerMenu();
		if (bgColorPickerDialog != null) {
			bgColorPickerDialog.setListener(null);
			parentLayout.removeView(bgColorPickerDialog);
			bgColorPickerDialog = null;
		}
		if (actionsMenu == null) {
			actionsMenu = new ActionsMenu(this);
			actionsMenu.setListener(new ActionsMenu.ViewListener() {
				@Override
				public void onPrepareShare(Bitmap bmImg, HistoryState state) {
					shareFile(bmImg, state);
				}

				@Override
				public void onShowSupport() {
					showSupport();
				}

				@Override
				public void onShowGallery() {
					showFileGallery();
				}

				@Override
				public void onClose() {
					closeActionsMenu();
				}

				@Override
				public void onShowCreate() {
					// Create is offered only when AdsHelper reports no interstitial on screen.
					if (!AdsHelper.isInterstitialShown()) {
						showCreateDialog();
					}
				}
			});
			parentLayout.addView(actionsMenu, 1);
			actionsMenu.start(this);
		} else {
			actionsMenu.setListener(null);
			parentLayout.removeView(actionsMenu);
			actionsMenu = null;
			// Closing resets this menu's dot to its inactive image.
			ivMenuActions.setImageResource(R.drawable.dot_small);
		}
	}

	/**
	 * Toggles the zoom panel, which works on the surface. It has no listener, so only this toggle,
	 * another menu or the back key removes it.
	 */
	public void showZoomMenu(){
		if (createDialog != null || !permissionGranted) {
			return;
		}
		ivMenuActions.setImageResource(R.drawable.dot_small);
		ivMenuZoom.setImageResource(R.drawable.dot_active);
		ivMenuBrushes.setImageResource(R.drawable.dot);
		ivMenuColorPicker.setImageResource(R.drawable.dot_small);
		closeBrushesMenu();
		closeColorPickerMenu();
		closeActionsMenu();
		if (bgColorPickerDialog != null) {
			bgColorPickerDialog.setListener(null);
			parentLayout.removeView(bgColorPickerDialog);
			bgColorPickerDialog = null;
		}
		if (zoomMenu == null) {
			zoomMenu = new ZoomMenu(this);
			parentLayout.addView(zoomMenu, 1);
			zoomMenu.start(this, getSurface());
		} else {
			parentLayout.removeView(zoomMenu);
			zoomMenu = null;
			ivMenuZoom.setImageResource(R.drawable.dot);
		}
	}

	/**
	 * Toggles the brushes panel; the panel's own onClose goes through closeBrushesMenu, which also
	 * detaches the listener.
	 */
	public void showBrushesMenu(){
		if (createDialog != null || !permissionGranted) {
			return;
		}
		ivMenuActions.setImageResource(R.drawable.dot_small);
		ivMenuZoom.setImageResource(R.drawable.dot);
		ivMenuBrushes.setImageResource(R.drawable.dot_active);
		ivMenuColorPicker.setImageResource(R.drawable.dot_small);
		closeZoomMenu();
		closeColorPickerMenu();
		closeActionsMenu();
		if (bgColorPickerDialog != null) {
			bgColorPickerDialog.setListener(null);
			parentLayout.removeView(bgColorPickerDialog);
			bgColorPickerDialog = null;
		}
		if (brushesMenu == null) {
			brushesMenu = new BrushesMenu(this);
			brushesMenu.setListener(new BrushesMenu.ViewListener() {
				@Override
				public void onClose() {
					closeBrushesMenu();
				}
			});
			parentLayout.addView(brushesMenu, 1);
			brushesMenu.start(this, getSurface());
		} else {
			brushesMenu.setListener(null);
			parentLayout.removeView(brushesMenu);
			brushesMenu = null;
			ivMenuBrushes.setImageResource(R.drawable.dot);
		}
	}

	/**
	 * Toggles the brush color picker, seeded with the surface's current paint; each color change
	 * is applied straight to the surface paint.
	 */
	public void showColorPickerMenu() {
		if (createDialog != null || !permissionGranted) {
			return;
		}
		ivMenuActions.setImageResource(R.drawable.dot_small);
		ivMenuZoom.setImageResource(R.drawable.dot);
		ivMenuBrushes.setImageResource(R.drawable.dot);
		ivMenuColorPicker.setImageResource(R.drawable.dot_small_active);
		closeBrushesMenu();
		closeZoomMenu();
		closeActionsMenu();
		if (bgColorPickerDialog != null) {
			bgColorPickerDialog.setListener(null);
			parentLayout.removeView(bgColorPickerDialog);
			bgColorPickerDialog = null;
		}
		if (brushesColorPicker == null) {
			brushesColorPicker = new BrushesColorPickerDialog(this);
			parentLayout.addView(brushesColorPicker, 1);
			brushesColorPicker.start(Privetro.this, getSurface(), new Picker.OnColorChangedListener() {
				public void colorChanged(Paint color) {
					getSurface().setPaint(color);
				}
			}, getSurface().getPaint());
		} else {
			parentLayout.removeView(brushesColorPicker);
			brushesColorPicker = null;
			ivMenuColorPicker.setImageResource(R.drawable.dot_small);
		}
	}

	/**
	 * Drops the callbacks this activity registered, so that nothing calls into it while paused or
	 * destroyed; onResume attaches them again. Runs in both onPause and onDestroy.
	 */
	private void detachListeners() {
		if (mBillingManager != null) {
			mBillingManager.detachListener();
		}

		previewThread.setPreviewThreadListener(null);

		AdsHelper.detachListeners();
		AdsHelper.onPause();
	}

	@Override
	protected void onPause() {
		detachListeners();
		// Autosave is skipped while the permission request is pending and when the history is
		// empty. The state and bitmap are read first, and only then is the surface paused.
		if (!checkPermission && !getSurface().getHistory().isEmpty()) {
            final HistoryState currentState = getSurface().getHistory().getCurrentState();
			final Bitmap bitmap = mSurface.getBitmap();
			mSurface.pause();
			if (bitmap != null) {
                // Kept in memory so that the next onResume can restore it directly; it is set only
                // when there is a bitmap to save.
                this.currentState = currentState;
                // The save runs on the shared pool. The task owns the bitmap and recycles it once
                // written, so the bitmap must not be used elsewhere after this point.
                EXECUTOR_SERVICE.submit(new Runnable() {
					@Override
					public void run() {
						fileHelper.autoSave(currentState, bitmap);
						bitmap.recycle();
					}
				});
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the surface, stops the preview thread after emptying its queue, ends billing
		// and tears down the ads.
		super.onDestroy();
		detachListeners();
		getSurface().destroy();
		previewThread.clearQueue();
		previewThread.onDestroy();

		if (mBillingManager != null) {
			mBillingManager.destroy();
		}

		adView.removeAllViews();
		AdsHelper.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-attaches what detachListeners removed in onPause, then queries purchases again.
		previewThread.setPreviewThreadListener(previewThreadListener);

		AdsHelper.attachListeners(admobAdsListener);
		AdsHelper.onResume();

		if (mBillingManager != null) {
			mBillingManager.attachListener(billingUpdatesListener);
			mBillingManager.queryPurchasesAsync();
		}
		String orientation;
		// If Prefs throws ClassCastException, the default "1" is used, which is the portrait
		// constant for setRequestedOrientation.
		try {
			orientation = Prefs.getInstance().getValue("canvas_orientation", "1");
		} catch (ClassCastException e) {
			orientation = "1";
		}
		int requestedOrientation = Integer.parseInt(orientation);
		setRequestedOrientation(requestedOrientation);
		// The canvas size is recomputed after the orientation request and before the surface
		// resumes.
		mSurface.initDefaultCanvasSizeFromConfig();
		getSurface().resume();

		// After a background was picked in onActivityResult, this one resume skips restoring, so
		// the current drawing keeps its new background; the flag is then cleared for the next
		// resume.
		if (restored) {
			restored = false;
		}
		else {
			updateDrawings();
		}
	}

	/**
	 * Answers the request with code 101 from checkPermission. Clearing checkPermission re-enables
	 * autosave and restore. On grant, the import and first-start handling run. On denial, or on an
	 * empty result from a cancelled request, the menus stay locked and a toast explains why.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 101) {
			checkPermission = false;
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionGranted = true;
				checkImportFiles();
			} else {
				// permission denied
				permissionGranted = false;
				Toast.makeText(getApplicationContext(), R.string.grant_permission_error, Toast.LENGTH_LONG).show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onLowMemory() {
	}

	FileHelper getFileHelper() {
		return fileHelper;
	}

	/**
	 * Posted to adView, so the reload runs later on the main thread, after the current callback
	 * such as onCreate or a billing callback has returned. Old ad views are removed before a new
	 * ad is loaded.
	 */
	private void loadAd() {
		adView.post(new Runnable() {
			@Override
			public void run() {
				adView.removeAllViews();
				AdsHelper.loadAd(Privetro.this);
			}
		});
	}

	/**
	 * When enabled, the volume keys become undo and redo; every other key goes through normal
	 * dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (dispatchUndoRedo(event)) {
			return true;
		}
		else
		{
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Returns true to consume the event. Both down and up events of the volume keys are consumed,
	 * but only the down event acts, so a tap gives one step: volume down sends ACTION_DOWN, which
	 * undoes, and then ACTION_UP, which is swallowed.
	 */
	private boolean dispatchUndoRedo(KeyEvent event) {
		boolean volumeControlEnabled = Prefs.getInstance().getValue("volume_controls_enabled", false);
		if (!volumeControlEnabled) {
			return false;
		}
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN) {
					mSurface.getHistory().redo();
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// prevent fired media_volume
				if (action == KeyEvent.ACTION_DOWN) {
					mSurface.getHistory().undo();
				}
				return true;
			default:
				return false;
		}
	}

	Surface getSurface() {
		return mSurface;
	}

	/**
	 * Request code 102 reloads the saved history whatever the result. For other codes only
	 * RESULT_OK is handled: code 1 opens the picked file, and code 2 copies the picked image as
	 * the canvas background.
	 */
	@Override
	protected void onActivityResult(int requestCode,
								 int resultCode,
								 Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 102) {
			checkHistory();
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// The picked uri is turned into a readable file uri when possible.
		Uri uri = normalizeUri(data.getData());
		if (uri == null) {
			return;
		}
		switch (requestCode) {
			case 1:
				open(uri);
				break;
			case 2:
				try {
					Uri backgroundUri = fileHelper.copyBackground(uri);
					mSurface.setBackgroundFile(backgroundUri);
					// Stops the onResume that follows from reloading history over the new
					// background.
					restored = true;
				} catch (IOException e) {
					Toast.makeText(this, R.string.background_not_found_issue, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Prefers a plain file uri for the same content; a uri that cannot be mapped, or whose file is
	 * unreadable, is returned unchanged.
	 */
	public Uri normalizeUri(Uri uri) {
		Uri localUri = getConventionalUri(uri);
		return localUri != null? localUri : uri;
	}

	private Uri getConventionalUri(Uri uri) {
		String localPath = getPathFromUri(uri);
		if (localPath == null) {
			return null;
		}

		File file = new File(localPath);

		if (!file.canRead()) {
			return null;
		}

		return Uri.fromFile(file);

	}

	/**
	 * Looks up the _data column of the content uri. A null cursor falls back to the uri's own
	 * path. So does an empty result, because getString then throws and the catch returns that
	 * path. The cursor is closed in every case.
	 */
	public String getPathFromUri(Uri contentUri) {
		String filename = "_data";
		String[] proj = { filename };
		Cursor cursor = null;

		try {
			cursor = managedQuery(contentUri, proj, null, null, null);
			if (cursor == null) return contentUri.getPath();
			int column_index = cursor.getColumnIndex(filename);

			cursor.moveToFirst();

			return cursor.getString(column_index);
		} catch (Exception e) {
			e.printStackTrace();
			return contentUri.getPath();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

    /**
     * Clears the canvas before reading, so a file that yields no state still leaves an empty
     * canvas. The background file named in the state is copied through fileHelper and the state is
     * pointed at the copy; if copying fails, the original path is kept. Running out of memory
     * shows a toast.
     */
    private void open(Uri fileUri) {
        getSurface().clear();
		try {
            HistoryState state = fileHelper.read(fileUri);
            if (state == null) {
                return;
            }
            if (state.backgroundFilePath != null) {
                try {
                    Uri newUri = fileHelper.copyBackground(state.backgroundFilePath);
                    state.backgroundFilePath = newUri;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
			getSurface().getHistory().putState(state);
        } catch (OutOfMemoryError e) {
		    Toast.makeText(this, R.string.out_of_memory_issue, Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Each close method resets its dot, detaches the listener where the view has one, removes the
	 * view and nulls the field. When the view is absent, only the dot is reset.
	 */
	private void closeBrushesMenu() {
		ivMenuBrushes.setImageResource(R.drawable.dot);
		if (brushesMenu != null) {
			brushesMenu.setListener(null);
			parentLayout.removeView(brushesMenu);
			brushesMenu = null;
		}
	}

	private void closeZoomMenu() {
		ivMenuZoom.setImageResource(R.drawable.dot);
		if (zoomMenu != null) {
			parentLayout.removeView(zoomMenu);
			zoomMenu = null;
		}
	}

	private void closeColorPickerMenu() {
		ivMenuColorPicker.setImageResource(R.drawable.dot_small);
		if (brushesColorPicker != null) {
			parentLayout.removeView(brushesColorPicker);
			brushesColorPicker = null;
		}
	}

	private void closeActionsMenu() {
		ivMenuActions.setImageResource(R.drawable.dot_small);
		if (actionsMenu != null) {
			actionsMenu.setListener(null);
			parentLayout.removeView(actionsMenu);
			actionsMenu = null;
		}
	}

	private void closeCreateDialog() {
		if (createDialog != null) {
			createDialog.setListener(null);
			parentLayout.removeView(createDialog);
			createDialog = null;
		}
	}

	private void closeSupport() {
		if (supportProject != null) {
			supportProject.setListener(null);
			parentLayout.removeView(supportProject);
			supportProject = null;
		}
	}

	/**
	 * Always resumes the surface, matching the pause in showFileGallery, even if the gallery was
	 * already gone.
	 */
	private void closeFileGallery() {
		if (fileGallery != null) {
			fileGallery.setListener(null);
			parentLayout.removeView(fileGallery);
			fileGallery = null;
		}
		mSurface.resume();
	}

	/**
	 * The back key closes one overlay at a time in a fixed priority, create dialog first and
	 * support panel last; only with none of them open does the activity handle back itself.
	 */
	@Override
	public void onBackPressed() {
		if(createDialog != null){
			closeCreateDialog();
		} else if(actionsMenu != null) {
			closeActionsMenu();
		} else if (brushesMenu != null) {
			closeBrushesMenu();
		} else if (zoomMenu != null) {
			closeZoomMenu();
		} else if (brushesColorPicker != null) {
			closeColorPickerMenu();
		} else if (fileGallery != null) {
			closeFileGallery();
		} else if (supportProject != null) {
			closeSupport();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Hides the ad container and shuts AdsHelper down completely once pro is bought.
	 */
	private void removeAds() {
		adView.removeAllViews();
		adView.setVisibility(View.GONE);
		AdsHelper.detachListeners();
		AdsHelper.onPause();
		AdsHelper.onDestroy();
		AdsHelper.removeAds();
	}

	/**
	 * Does nothing before billing is set up.
	 */
	private void donate(String item) {
		if (mBillingManager == null) {
			return;
		}
		mBillingManager.initiatePurchaseFlow(this, item);

	}

	/**
	 * Builds two thumbnail previews, with and without background, for a choice dialog in which the
	 * with-background option starts checked. On confirm, it renders a full-size image with the
	 * chosen option and writes it as PNG to shared_image.png in the cache directory, overwriting
	 * any earlier share. It then offers the file to other apps through FileProvider.
	 */
	private void shareFile(Bitmap bitmap, final HistoryState historyState) {
		final Bitmap bmShareWithoutBg = getBitmapFromMemoryFile(historyState, bitmap, false, true);
		final Bitmap bmShareWithBg = getBitmapFromMemoryFile(historyState, bitmap, true, true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View customLayout = inflater.inflate(R.layout.dialog_share, null, false);
		builder.setTitle(R.string.how_to_share);
		builder.setView(customLayout);
		final RadioButton rbWithoutBg = customLayout.findViewById(R.id.rb_without_bg);
		final RadioButton rbWithBg = customLayout.findViewById(R.id.rb_with_bg);
		rbWithoutBg.setChecked(false);
		rbWithBg.setChecked(true);
		// Each click sets both buttons, so exactly one option is checked at a time.
		rbWithBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbWithBg.setChecked(true);
				rbWithoutBg.setChecked(false);
			}
		});
		rbWithoutBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbWithoutBg.setChecked(true);
				rbWithBg.setChecked(false);
			}
		});
		final ImageView ivWithBg = customLayout.findViewById(R.id.iv_with_bg);
		final ImageView ivWithoutBg = customLayout.findViewById(R.id.iv_without_bg);
		ivWithBg.setImageBitmap(bmShareWithBg);
		ivWithoutBg.setImageBitmap(bmShareWithoutBg);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If the bitmap is null or has been recycled by now, confirming does nothing
				// further.
				if (bitmap != null && !bitmap.isRecycled()) {
					boolean checked = rbWithBg.isChecked();
					dialog.dismiss();
					Bitmap result = getBitmapFromMemoryFile(historyState, bitmap, checked, false);
					if (result == null) {
						Toast.makeText(getApplicationContext(), R.string.error_share_file, Toast.LENGTH_LONG).show();
						return;
					}
					File cachePath = new File(getCacheDir(), "shared_image.png");
					FileOutputStream stream = null;
					try {
						stream = new FileOutputStream(cachePath);
						// The quality value has no effect for the lossless PNG format.
						result.compress(Bitmap.CompressFormat.PNG, 100, stream);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.error_share_file, Toast.LENGTH_LONG).show();
						return;
					} finally {
						if (stream != null) {
							try {
								stream.flush();
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// The authority must match the provider declared for the app, and the
					// receiving app is granted read access to the uri.
					Uri bmpUri = FileProvider.getUriForFile(
							Privetro.this, "org.privetro.pro.provider", cachePath);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/png");
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.send_image_to)));
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Renders the image onto an ARGB_8888 bitmap: first the background color, then the optional
	 * background image, then the drawing on top. Thumbnails are limited to one sixth of the screen
	 * size, and the sample factor from Tools sets the output size; a 3000x2000 drawing with a
	 * factor of 4 gives 750x500. Returns null for a missing state or size, when memory runs out,
	 * or when the background's EXIF data cannot be read.
	 */
	private Bitmap getBitmapFromMemoryFile(HistoryState state, Bitmap bitmap, boolean withBackground, boolean isThumb) {
		if (state == null || state.size == null) {
			return null;
		}
		int maxWidth = isThumb? Tools.getScreenWidth() / 6 : state.size.x;
		int maxHeight = isThumb? Tools.getScreenHeight() / 6 : state.size.y;
		int inSampleSize = Tools.calculateInSampleSize(maxWidth, maxHeight, state.size.x, state.size.y);
		int bmWidth = state.size.x / inSampleSize;
		int bmHeight = state.size.y / inSampleSize;
		try {
			// Works on a mutable copy, so the caller's bitmap is left as it is.
			Bitmap bmResult = bitmap.copy(bitmap.getConfig(), true);
			if (inSampleSize != 1) {
				bmResult = Bitmap.createScaledBitmap(bmResult, bmWidth, bmHeight, true);
			}
			Bitmap bmBackground = null;
			int backgroundColor = Color.TRANSPARENT;
			if (withBackground) {
				// key 20 holds the saved background color
				if (state.settings != null && state.settings.containsKey(20)) {
					backgroundColor = (int) state.settings.get(20);
				} else {
					// Without a saved color, a drawing with no background image gets white, and
					// one with an image gets transparent under it.
					backgroundColor = state.backgroundFilePath == null ? Color.WHITE : Color.TRANSPARENT;
				}
				if (state.backgroundFilePath != null) {
					ExifInterface ei = new ExifInterface(state.backgroundFilePath.getPath());
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					int degrees = Tools.exifToDegrees(orientation);
					Matrix matrix = new Matrix();
					// The EXIF rotation is applied after decoding unless the orientation tag is
					// undefined, and the result is then scaled to exactly the output size.
					if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
						matrix.preRotate(degrees);
					}
					bmBackground = Tools.decodeSampledBitmapFromFile(new File(state.backgroundFilePath.getPath()).getAbsolutePath(), bmWidth, bmHeight);
					if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
						bmBackground = Bitmap.createBitmap(
								bmBackground, 0, 0, bmBackground.getWidth(), bmBackground.getHeight(), matrix, true);
					}
					bmBackground = Bitmap.createScaledBitmap(bmBackground, bmWidth, bmHeight, true);
				}
			}
			Bitmap output = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			canvas.drawColor(backgroundColor);

			if (bmBackground != null) {
				canvas.drawBitmap(bmBackground, 0, 0, new Paint());
			}
			canvas.drawBitmap(bmResult, 0, 0, new Paint());
			return output;
		} catch (OutOfMemoryError | IOException e) {
			return null;
		}
	}
}
