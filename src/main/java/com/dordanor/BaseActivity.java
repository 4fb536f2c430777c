/*
 * Hosts a WindowLayout as the content view, with a ControllerStack built on top of it. Lifecycle
 * events and back presses are forwarded to the stack's top controller. Runtime permission requests
 * pass through a FIFO queue, so only one system permission dialog is outstanding at a time. The
 * last created instance is exposed through a static weak reference, and subclasses declare the
 * permissions they need through requiredPermissions, which is checked on every onStart.
 */
package com.dordanor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amazonaws.util.StringUtils;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements PermissionsRequester {

	public static final String ACTION_VIEW_CONTROLLER = "com.dordanor.view_controller";
	public static final String EXTRA_URL = "com.dordanor.url";
	public static final String EXTRA_CONTROLLER_NAME = "com.dordanor.controllerName";

	/**
	 * Shared by every queued request; a result carrying any other code, or arriving with an empty
	 * queue, is passed to super.
	 */
	private static final int PERM_REQ_CODE = 7004;
	/**
	 * Weak, so the static field does not keep a destroyed activity alive; it is overwritten in
	 * each onCreate, so it points at the most recently created instance, not necessarily the
	 * visible one.
	 */
	private static WeakReference<BaseActivity> sCurrentActivity = new WeakReference<BaseActivity>(null);

	private static final class PermReq {
		String[] permissions;
		PermissionRequestCallback callback;

		public PermReq(String[] permissions, PermissionRequestCallback callback) {
			this.permissions = permissions;
			this.callback = callback;
		}
	}

	public interface PermissionRequestCallback {
		public void onRequestPermissionsResult(String[] permissions,
				int[] grantResults);
	}

	private ControllerStack mControllerStack;
	private WindowLayout mWindowLayout;
	/**
	 * The head is the request whose system dialog is in flight; later entries wait until the
	 * head's result arrives.
	 */
	private LinkedList<PermReq> mPendingPermsRequests = new LinkedList<PermReq>();
	private boolean mBackDisabled = false;
	private boolean mHasSoftNav = true;
	private boolean mVisible = false;

	public static BaseActivity getCurrentActivity() {
		return sCurrentActivity.get();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sCurrentActivity = new WeakReference<BaseActivity>(this);

		StyleGuide.setSyetemFontScale(getResources().getConfiguration().fontScale);

		mHasSoftNav = UIUtils.hasSoftNav(this);

		mWindowLayout = new WindowLayout(this);

		this.setContentView(mWindowLayout);

		// With no window background, nothing is drawn behind the content until setBackgroundColor
		// or setBackgroundDrawable supplies one.
		getWindow().setBackgroundDrawable(null);

		// Created after the layout because the stack is constructed around it.
		mControllerStack = new ControllerStack(mWindowLayout);
	}

	public ControllerStack getControllerStack() {
		return mControllerStack;
	}

	/**
	 * When every permission is already held, the callback still runs later on a posted runnable,
	 * with GRANTED for each entry, so callers see deferred delivery either way. Otherwise the full
	 * array is queued, including permissions already held: asking for CAMERA and storage while
	 * holding CAMERA sends both to the system.
	 */
	public void requestPermissions(final PermissionRequestCallback callback,
			final String... permissions) {
		List<String> permsToRequest = new ArrayList<String>();
		for (String perm : permissions) {
			if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				permsToRequest.add(perm);
			}
		}
		if (permsToRequest.size() == 0) {
			// The no-argument Handler uses the calling thread's looper.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					int[] results = new int[permissions.length];
					for (int i = 0; i < permissions.length; ++i) {
						results[i] = PackageManager.PERMISSION_GRANTED;
					}
					Promise.inMainThread(new Runnable() {
						@Override
						public void run() {
							callback.onRequestPermissionsResult(permissions,
									results);
						}
					});
				}
			});

		} else {
			mPendingPermsRequests.addLast(new PermReq(permissions, callback));
			// Only an empty queue starts a dialog immediately; otherwise
			// onRequestPermissionsResult starts this request once those ahead of it finish.
			if (mPendingPermsRequests.size() == 1) {
				ActivityCompat.requestPermissions(this, permissions,
						PERM_REQ_CODE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Results are matched to the oldest queued request, which is removed before its callback
		// runs; the next request, if any, is then sent to the system.
		if (requestCode == PERM_REQ_CODE && mPendingPermsRequests.size() > 0) {
			PermReq permReq = mPendingPermsRequests.pollFirst();
			if (permReq.callback != null) {
				permReq.callback.onRequestPermissionsResult(permissions,
						grantResults);
			}

			if (mPendingPermsRequests.size() > 0) {
				PermReq nextReq = mPendingPermsRequests.peekFirst();
				ActivityCompat.requestPermissions(this, nextReq.permissions,
						PERM_REQ_CODE);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Storage and camera permissions become readable labels before localization; anything else is
	 * localized by its raw permission string. READ and WRITE storage together give two identical
	 * labels.
	 */
	public List<String> localizedNamesForPermissions(List<String> permissions) {
		List<String> names = new ArrayList<String>();
		for (String perm : permissions) {
			if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
					|| perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				perm = "External Storage";
			} else if (perm.equals(Manifest.permission.CAMERA)) {
				perm = "Camera";
			}
			names.add(StringsLocalizer.Localize(perm));
		}
		return names;
	}

	public void requestPermissionsIfNeeded(
			final PermissionsRequester requester) {
		requestPermissionsIfNeeded(requester, null);
	}

	/**
	 * Returns with no callback when the requester needs nothing. If all permissions are held,
	 * onGrantedPermissions(false) runs synchronously, false meaning no dialog was shown. After a
	 * real request, the flag passed is true.
	 */
	public void requestPermissionsIfNeeded(
			final PermissionsRequester requester, final Runnable blockedCallback) {
		final String[] perms = requester.requiredPermissions();
		if (perms == null || perms.length <= 0) {
			return;
		}
		boolean needRequest = false;
		for (String perm : perms) {
			if (ActivityCompat.checkSelfPermission(this,
					perm) != PackageManager.PERMISSION_GRANTED) {
				needRequest = true;
				break;
			}
		}
		if (!needRequest) {
			requester.onGrantedPermissions(false);
			return;
		}
		requestPermissions(new PermissionRequestCallback() {
			@Override
			public void onRequestPermissionsResult(String[] permissions,
					int[] grantResults) {
				List<String> blockedPerms = new ArrayList<>();
				// An empty result array counts as not granted and leads to
				// onDeniedPermissions(true).
				boolean granted = grantResults.length > 0;
				for (int i = 0; i < grantResults.length; ++i) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						// A denial with no rationale to show marks the permission as blocked.
						// Blocked permissions take precedence over plain denial: results [GRANTED,
						// DENIED] where a rationale may still be shown leave blockedPerms empty
						// and granted false, so onDeniedPermissions(true) is called.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(
								BaseActivity.this, permissions[i])) {
							blockedPerms.add(permissions[i]);
						}
						granted = false;
					}
				}
				if (blockedPerms.size() > 0) {
					if (blockedCallback != null) {
						blockedCallback.run();
					} else {
						String storageTitle = "Please grant the app permissions in order to continue";
						if (blockedPerms
								.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							storageTitle = "You didn’t allow the required permission for saving photos";
						}
						// The chosen message is localized with the comma-joined localized names of
						// the blocked permissions as its argument.
						String msgFmtKey = StringsLocalizer.localize(storageTitle,
								StringUtils.join(",",
										localizedNamesForPermissions(blockedPerms)
												.toArray(new String[0])));
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BaseActivity.this).setMessage(msgFmtKey);
						String fixText = StringsLocalizer.Localize("Fix this");
						builder.setPositiveButton(fixText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// Sends the user to the app's permission page, since the
										// system dialog will no longer be shown for blocked
										// permissions.
										Utils.goToPermissionPage(BaseActivity.this);
									}
								});
						builder.setNegativeButton(StringsLocalizer.Localize("Close"), null);
						builder.show();
					}
				} else if (granted) {
					requester.onGrantedPermissions(true);
				} else {
					requester.onDeniedPermissions(true);
				}
			}
		}, perms);
	}

	@Override
	protected void onStart() {
		super.onStart();

		EventLogger.setContext(this);

		// Runs on every start, so permissions are checked again when the user returns, for example
		// from the settings page.
		requestPermissionsIfNeeded(this);
		Controller controller = getControllerStack().getTopController();
		if (controller != null) {
			controller.onStart();
		}
	}

	@Override
	protected void onStop() {
		// The controller is stopped before the activity's own onStop runs.
		Controller controller = getControllerStack().getTopController();
		if (controller != null) {
			controller.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Checked because the stack is only assigned at the end of onCreate.
		if (getControllerStack() != null) {
			Controller controller = getControllerStack().getTopController();
			if (controller != null) {
				controller.onDestroy();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stays true from onResume until onPause; isActivityVisible reports it.
		mVisible = true;
		Controller controller = getControllerStack().getTopController();
		if (controller != null) {
			controller.onResume();
		}
		EventLogger.flush();
	}

	@Override
	protected void onPause() {
		mVisible = false;
		Controller controller = getControllerStack().getTopController();
		if (controller != null) {
			controller.onPause();
		}
		EventLogger.flush();
		// Pending events are flushed both when the activity resumes and when it pauses.
		Application.gc();
		super.onPause();
	}

	public void setBackgroundColor(int color) {
		getWindow().setBackgroundDrawable(new ColorDrawable(color));
	}

	public void setBackgroundDrawable(Drawable d) {
		getWindow().setBackgroundDrawable(d);
	}

	public WindowLayout getWindowLayout() {
		return mWindowLayout;
	}

	@Override
	public void onBackPressed() {
		// While disabled, back presses are ignored entirely, even by the top controller.
		if (mBackDisabled) {
			return;
		}
		Controller c = mControllerStack.getTopController();
		if (c != null) {
			if (c.onBack()) {
				return;
			}
		}
		// The top controller may consume the press first; the default back handling runs only when
		// popping the stack reports failure.
		if (mControllerStack.pop().isFailure()) {
			super.onBackPressed();
		}
	}

	public boolean isBackDisabled() {
		return mBackDisabled;
	}

	public void setBackDisabled(boolean backDisabled) {
		mBackDisabled = backDisabled;
	}

	public boolean getHasSoftNav() {
		return mHasSoftNav;
	}

	// PermissionsRequester implementation

	@Override
	public String[] requiredPermissions() {
		// With none required by default, requestPermissionsIfNeeded(this) in onStart returns at
		// once unless a subclass overrides this method.
		return null;
	}

	@Override
	public void onGrantedPermissions(boolean requestedPermissions) {

	}

	@Override
	public void onDeniedPermissions(boolean requestedPermissions) {

	}

	public boolean isActivityVisible() {
		return mVisible;
	}

}
