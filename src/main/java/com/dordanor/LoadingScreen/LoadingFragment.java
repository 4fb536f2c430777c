/*
 * Shows the same loading screen as a DialogFragment: a full-size transparent dialog window holding
 * the loading layout, with back ignored by default. While the dialog is started, the activity's
 * window keeps the screen on. showLoading and closeLoading keep at most one instance under a fixed
 * tag. ProgressListener formats stage percentages the same way as the controller version and posts
 * them to the handler's thread. Its cancel flag is only exposed through shouldCancel and cancel.
 */
package com.dordanor.LoadingScreen;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dordanor.Content.Album;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.text.NumberFormat;

public class LoadingFragment extends DialogFragment {

    public interface BackListener {
        public void onBack();
    }

    private Handler mHandler = new Handler();
    private Label mLabel;
    private ProgressListener mProgressListener = new ProgressListener();
    private CharSequence mLastTitle = StringsLocalizer.Localize("Processing...");

    private BackListener mBackListener = null;
	/**
	 * Starts true, so back does nothing until setBackDisabled(false); after that a listener, if
	 * set, replaces the default handling.
	 */
	private boolean isBackDisabled = true;
    private final static String TAG_LOADING = "Loading";

    /**
     * Fragments re-created by the fragment manager need this empty constructor. A re-created
     * instance has the default text, no listener and back disabled.
     */
    public LoadingFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.loading_controller, container, false);
        view.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        // Clickable, so touches on the full-size view are consumed here.
        view.setClickable(true);
        mLabel = view.findViewById(R.id.label);
        mLabel.setText(mLastTitle);
        view.findViewById(R.id.container).setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            public void onBackPressed() {
                // Without a listener, the dialog's default handling runs, which does not close it
                // because onStart makes the dialog non-cancelable.
                if (isBackDisabled) return;

                if (mBackListener != null) {
                    mBackListener.onBack();
                } else {
                    super.onBackPressed();
                }
            }
        };


        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before onCreateDialog reads getTheme().
        setStyle(DialogFragment.STYLE_NORMAL, R.style.PopupTheme);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag goes on the activity's window, not the dialog's, and onStop clears it, so the
        // screen can sleep once the dialog stops.
        requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Dialog dialog = getDialog();
        // Neither outside touches nor cancel close the dialog; back only reaches the override in
        // onCreateDialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.takeKeyEvents(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied in onResume, when the dialog window exists. It is sized to fill the screen with
        // a transparent window background, so the layout's popup color is the only backdrop.
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(layoutParams);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onStop() {
        // A value of 0 with this mask clears only the keep-screen-on bit. It runs before
        // super.onStop while the activity is still reachable.
        requireActivity().getWindow().setFlags(0,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onStop();
    }

    public void setText(CharSequence text) {
        mLastTitle = text;
        if (mLabel != null) {
            mLabel.setText(text);
        }
    }

    public void setBackDisabled(boolean backDisabled) {
        isBackDisabled = backDisabled;
    }

    public void setBackListener(BackListener pListener)
    {
        mBackListener = pListener;
    }

    public ProgressListener getProgressListener() {
        return mProgressListener;
    }

    public static void showLoading(FragmentManager fragmentManager) {
        // Does nothing while a fragment is already registered under the tag.
        if (fragmentManager.findFragmentByTag(TAG_LOADING) != null) {
            return;
        }

        new LoadingFragment().show(fragmentManager, TAG_LOADING);
    }

    public static void closeLoading(FragmentManager fragmentManager) {
        LoadingFragment loadingFragment = (LoadingFragment) fragmentManager.findFragmentByTag(TAG_LOADING);
        if (loadingFragment != null) {
            // Allowing state loss lets the close go through even after the activity has saved its
            // state; with no fragment under the tag, nothing happens.
            loadingFragment.dismissAllowingStateLoss();
        }
    }

    private class ProgressListener implements Album.ProgressListener {
        private NumberFormat mNumberFormat;
        private boolean mCancelled;

        ProgressListener() {
            mNumberFormat = NumberFormat.getNumberInstance();
        }

        @Override
        public void onProgress(final ProgressStage stage, final float progress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String stageString;
                    switch (stage) {
                        case DETECTION:
                            stageString = StringsLocalizer.Localize("Detecting") + " %s%%...";
                            break;
                        case CROPPING:
                            stageString = StringsLocalizer.Localize("Cropping") + " %s%%...";
                            break;
                        case SAVING:
                            stageString = StringsLocalizer.Localize("Saving") + " %s%%...";
                            break;
                        default:
                            stageString = "";
                            break;
                    }

                    // For SAVING at 0.5, (int)(50.0) is 50, giving the localized "Saving" followed
                    // by "50%..."; an unknown stage clears the label.
                    setText(String.format(stageString, mNumberFormat.format((int) (progress * 100))));
                }
            });
        }

        @Override
        public boolean shouldCancel() {
            return mCancelled;
        }

        public void cancel() {
            mCancelled = true;
        }
    }
}
