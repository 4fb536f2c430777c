/*
 * Hosts the account screen in a dialog fragment. The constructor builds a Google sign-in client,
 * and onCreateView passes that client, the shared cloud uploader and the Facebook callback manager
 * to a new AccountView. Origin settings and the login listener are stored until a view exists, or
 * are sent straight to the view once it is shown. buy and startSwitchToOneTime also work while the
 * dialog is closed. They build an off-screen AccountView, poll it every 100 ms until it can buy,
 * and then call it on the UI thread. Activity results go to the shown view, or else to that
 * off-screen view.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

public class AccountController extends DordanorDialogFragment {

	public static final String ACCOUNT_FRAGMENT_TAG = "ACCOUNT";
	
	/**
	 * Stored here and handed only to views built in onCreateView; the off-screen views from buy
	 * and startSwitchToOneTime never receive it.
	 */
	public interface BundleLoginListener {
		void afterLogin();
		void afterCancel();
	}
	
	private GoogleSignInClient mGoogleApiClient;
	private CloudUploader mCloudUploader;
	private BundleLoginListener mBundleLoginListener;
	public void setBundleLoginListener(BundleLoginListener listener) {
		mBundleLoginListener = listener;
	}
	
	private CallbackManager mFBCallbackMananger;
	
	/**
	 * The sign-in client is tied to the parent activity and requests email, id and an ID token for
	 * the key read from the assets provider.
	 */
	public AccountController(BaseActivity parent, CallbackManager cbm) {
		super();

		mCloudUploader = CloudUploader.getInstance();
		mFBCallbackMananger = cbm;

		//create the google signin client
		String key = Application.get().getAssetsProvider().getGoogleSigninKey();
		mGoogleApiClient = GoogleSignIn.getClient(parent,
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						.requestId()
						.requestIdToken(key)
						.build());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AccountView accountView = null;
		accountView = new AccountView(getActivity(), mCloudUploader, mFBCallbackMananger, false, mGoogleApiClient);
		// Origin is applied only if setOrigin ran before the view existed; while mOrigin is null
		// the two start flags are ignored too.
		if (mOrigin != null) {
			accountView.setOrigin(mOrigin, mStartWithBenefits, mStartWithLogin);
		}
		if (mBundleLoginListener != null) {
			accountView.setBundleLoginListener(mBundleLoginListener);
		}
		return accountView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The visible view takes the result first; otherwise it belongs to the off-screen view
		// from buy or startSwitchToOneTime, which is released after this one delivery.
		if (getView() != null) {
			((AccountView)getView()).onActivityResult(requestCode, resultCode, data);	
		} else if (mHiddenView != null) {
			mHiddenView.onActivityResult(requestCode, resultCode, data);
			mHiddenView = null;
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
		// The translucent-status flag has to be cleared, or the status bar color set on the next
		// line has no effect.
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getDialog().getWindow().setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }
	
	public void onStart() {
		super.onStart();
		Log.d("devlog", "account appear with origin: " + ((AccountView)getView()).getOrigin());
	}
	
	@Override
	public void onStop() {
		((AccountView)getView()).onDestroy();
		Log.d("devlog", "account disappear");
		super.onStop();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		overrideAnimations(R.style.PopupDialogAnimation);
	}

	private String mOrigin;
	private boolean mStartWithBenefits = false;
	private boolean mStartWithLogin = false;
	/**
	 * Before the view exists the values are kept for onCreateView and for off-screen views; once
	 * shown, the view gets them directly and the stored fields stay as they were.
	 */
	public void setOrigin(String o, boolean withBenefits, boolean startLogin) {
		if (getView() == null) {
			mOrigin = o;
			mStartWithBenefits = withBenefits;
			mStartWithLogin = startLogin;
		} else {
			//already opened - set replacement origin.
			((AccountView)getView()).setOrigin(o, withBenefits, startLogin);	
		}
	}
	
	@Override
	public boolean onBack() {
		return ((AccountView)getView()).onBackButton();
	}

	private AccountView mHiddenView;
	/**
	 * With no visible view, each call builds a new off-screen view that replaces any earlier one.
	 * A background thread polls canBuy every 100 ms, then posts doBuy through runOnUiThread,
	 * because Android views must be used on the UI thread.
	 */
	public void buy(final Activity context, final String productSKU) {
		if (getView() == null) {
			mHiddenView = new AccountView(context, mCloudUploader, mFBCallbackMananger, false, mGoogleApiClient);
			if (mOrigin != null) {
				mHiddenView.setOrigin(mOrigin, mStartWithBenefits, mStartWithLogin);
			}
			//start a thread and wait for billing ready
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!mHiddenView.canBuy()) {
							//wait for bill to be ready
							Thread.sleep(100);
						}
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mHiddenView.doBuy(productSKU);

							}
						});
					}
					catch (Exception e) {
						
					}
				}
			}).start();
		}
		else {
			((AccountView) getView()).doBuy(productSKU);
		}
	}

	/**
	 * Unlike buy, this reuses an off-screen view left by an earlier call instead of replacing it.
	 */
	public void startSwitchToOneTime(final Activity context) {
		AccountView av = (AccountView)getView();
		if (av == null) {
			if (mHiddenView == null) {
				mHiddenView = new AccountView(context, mCloudUploader, mFBCallbackMananger, false, mGoogleApiClient);
				if (mOrigin != null) {
					mHiddenView.setOrigin(mOrigin, mStartWithBenefits, mStartWithLogin);
				}
			}

            //start a thread and wait for billing ready
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!mHiddenView.canBuy()) {
                            //wait for bill to be ready
                            Thread.sleep(100);
                        }
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mHiddenView.startSwitchToOnetime();

                            }
                        });
                    }
                    catch (Exception e) {

                    }
                }
            }).start();
		}
		else {
			av.startSwitchToOnetime();
		}
	}
}
