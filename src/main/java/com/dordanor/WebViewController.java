/*
 * Shows a URL in a dialog fragment. showUrl decides whether a link opens in an in-app WebView or
 * goes to the system through ACTION_VIEW; it adjusts the URL first and stores it with setUrl
 * before showing the dialog. ContentView lays out a toolbar with a close button and either a
 * confirm button or a chat button, puts the WebView below it, and adds a thin progress strip whose
 * width follows load progress. onStart loads the stored URL, or an asset file when the URL has the
 * assets prefix. On later starts it only reloads a page whose load onStop cut short. Back steps
 * through the WebView history before falling back to the base class.
 */
package com.dordanor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.AbsoluteLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.Locale;

public class WebViewController extends DordanorDialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new ContentView(inflater.getContext());
	}
	
	/**
	 * A new instance is built in each onCreateView. It reads mConfirmBtn once, in its constructor,
	 * so a confirm button set before show takes the right slot at creation.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private final class ContentView extends AbsoluteLayout {
		public final WebView mWebView;
		public final Toolbar mToolbar;
		
		private final View mProgressView;
		private float mProgress = 0;
		
		public ContentView(Context context, AttributeSet attrs, int defStyleAttr,
						   int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
			
			setBackgroundColor(Color.WHITE);
			
			mWebView = new WebView(context);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// Progress arriving while the dialog is hidden is ignored. Otherwise 0–100
					// maps to 0–1: at 45 the strip spans 45% of the width, and at 100 it fades to
					// alpha 0.
					if (!isVisible()) return;
					mProgress = (float)newProgress / 100;
					recalculateFrames();
					mProgressView.animate().alpha(mProgress == 1 ? 0 : 1);
				}
			});
            mWebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(ContentView.this.getContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                }
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					Uri uri = request.getUrl();
					if (uri != null) {
						String scheme = request.getUrl().getScheme();
						if (scheme != null && !scheme.equals("http") && !scheme.equals("https") && !uri.toString().startsWith(ASSETS_PREFIX)) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(uri);
								view.getContext().startActivity(intent);
								dismiss();
								return true;
							} catch (Exception ignored) {	}

						}
					}

					return super.shouldOverrideUrlLoading(view, request);
				}
            });
			addView(mWebView);
						
			mToolbar = new Toolbar(context);
			mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
			mToolbar.createCloseButton(StyleGuide.COLOR.TITLE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			// When a confirm button is set it takes the right slot in place of the chat button.
			if (mConfirmBtn != null) {
				mToolbar.setRightView(mConfirmBtn);
			} else {
				DrawableView chatButton = DrawableView.createIconButton(getActivity(), false, "menu/chat");
				chatButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.openIntercom();
					}
				});
				mToolbar.setRightView(chatButton);
			}
			
			addView(mToolbar);
			
			// Thin load-progress bar along the toolbar's bottom edge.
			mProgressView = new View(context);
			mProgressView.setWillNotDraw(true);
			mProgressView.setBackgroundColor(Color.WHITE);
			// The strip sits one Z step above the toolbar so it draws over the part it overlaps;
			// the null outline provider keeps that elevation from casting a shadow.
			mProgressView.setZ(mToolbar.getZ() + 1);
			mProgressView.setOutlineProvider(null);
			addView(mProgressView);
		}

		public ContentView(Context context) {
			this(context, null);
		}

		public ContentView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
			this(context, attrs, defStyleAttr, 0);
		}
		
		@Override
		protected void recalculateFrames(int w, int h) {
			// The strip covers the bottom 2 dp of the toolbar and is w × mProgress wide, so 1080
			// px at 0.5 gives 540 px. The WebView starts under the toolbar and its bottom edge is
			// h minus the navigation bar height.
			setFrame(mToolbar, 0, 0, w, mToolbar.getDefaultHeight());
			mToolbar.setDefaultPadding(false);
			setFrame(mWebView, 0, mToolbar.getBottom(), w, h - UIUtils.getNavBarHeight(getActivity()));
			setFrame(mProgressView, 0, mToolbar.getBottom() - UIUtils.dpToPxi(2, getContext()), (int)(w * mProgress), mToolbar.getBottom());
		}
		
	}
	private View mConfirmBtn;

	/**
	 * Works only while the view exists, because getView() is null before onCreateView and after
	 * the view is destroyed.
	 */
	public WebView getWebView() {
	    return ((ContentView)getView()).mWebView;
    }
	
	public Toolbar getToolbar() {
		return ((ContentView)getView()).mToolbar;
	}
	
	/**
	 * Any click listener already on v is replaced: a click first dismisses the dialog and then
	 * calls listener if one was given. If the view is already shown, the button is swapped into
	 * the toolbar right away.
	 */
	public void setConfirmBtn(View v, final OnClickListener listener) {
		mConfirmBtn = v;
		if (getView() != null) {
			getToolbar().setRightView(mConfirmBtn);
		}
		mConfirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A non-null current URL means the WebView still holds a page from an earlier start, so it
		// is not loaded again.
		if (mUrl != null && getWebView().getUrl() != null) {
			// The page is kept across starts. A load that onStop interrupted is resumed.
			if (getWebView().getProgress() < 100) {
				getWebView().reload();
			}
		} else if (mUrl != null) {
			// The prefix is stripped to get the asset path, and the file is loaded as UTF-8 HTML
			// with a null base URL.
			if (mUrl.startsWith(ASSETS_PREFIX)) {
				String html = FileUtils.loadStringAsset(mUrl.substring(ASSETS_PREFIX.length()), getActivity());
				getWebView().loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			} else {
				getWebView().loadUrl(mUrl);
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getDialog().getWindow().setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    @Override
	public void onStop() {
		super.onStop();		
		// A load stopped here stays below 100 progress, which is how onStart knows to reload.
		getWebView().stopLoading();
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	private String mUrl;
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public static boolean showUrl(AppCompatActivity parent, String url) {
		return showUrl(parent, url, null, null);
	}

	public static boolean showUrl(AppCompatActivity parent, String url, View confirmBtn, OnClickListener listener) {
		return showUrl(null, parent, url, confirmBtn, listener);
	}

	/**
	 * url must be non-null, since startsWith is called on it. Returns true when the URL is shown
	 * in-app and false when it goes to ACTION_VIEW. wv lets a caller reuse an existing controller;
	 * otherwise a new one is created.
	 */
	public static boolean showUrl(WebViewController wv, AppCompatActivity parent, String url, View confirmBtn, OnClickListener listener) {
		EventLogger.logEvent("SHOW_URL", "URL", url);
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith(ASSETS_PREFIX)) {
			if (!url.contains("typeform")) {
                String lang = Locale.getDefault().getLanguage();
                boolean isJapanese = lang != null
                        && lang.equalsIgnoreCase("ja");
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
					if (isJapanese && (url.endsWith("terms-of-use") || url.endsWith("privacy-policy"))) {
						url += "/ja";
					}

                // For the listed site, '?webview=true' is appended unless it is already present,
                // so '.../terms-of-use/ja' becomes '.../terms-of-use/ja?webview=true'.
                if (url.startsWith("https://www.vendor.example") || url.startsWith("https://vendor.example")) {
                    if (!url.contains("?webview=true")) {
                        url += "?webview=true";
                    }
                }
                if (wv == null) {
                    wv = new WebViewController();
                }
				wv.setUrl(url);
				if (confirmBtn != null) {
					wv.setConfirmBtn(confirmBtn, listener);
				}
				wv.show(parent.getSupportFragmentManager(), "WEBVIEW");
				return true;
			}
		}
		
		// Every URL not shown in-app opens in whichever app handles ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		parent.startActivity(intent);
		return false;
	}

    /**
     * Computed once when the class loads, from the app's deeplink scheme. It is matched as a plain
     * string prefix in showUrl, onStart and shouldOverrideUrlLoading.
     */
    private static final String ASSETS_PREFIX = Application.getDeeplinkScheme() + "assets/";

    @Override
    public boolean onBack() {
	    WebView w = getWebView();
        if (w.canGoBack()) {
            w.goBack();
            return true;
        }
        return super.onBack();
    }
}
