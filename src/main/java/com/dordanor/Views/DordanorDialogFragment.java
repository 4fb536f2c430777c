/*
 * A DialogFragment base that uses a frameless popup theme unless a subclass's hasFrame returns
 * true, and applies a window animation style once the activity exists. Once stopped, it switches
 * to an exit-only style. The back key goes through onBack, show calls whose tag is already in the
 * FragmentManager are skipped, and dismissal is relayed to an optional listener.
 */
package com.dordanor.Views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordanor.base.R;

public class DordanorDialogFragment extends DialogFragment
{
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Applied in onActivityCreated; overrideAnimations must run before that point to take effect.
     */
    private int mAnimations = R.style.PopupDialogAnimation;
    private boolean isBackDisabled = false;

    public DordanorDialogFragment()
    {
        super();
    }


    public void overrideAnimations(int animations)
    {
        mAnimations = animations;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setWindowAnimations(mAnimations);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // switch animations
        getDialog().getWindow().setWindowAnimations(R.style.PopupDialogAnimationExitOnly);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasFrame())
        {
            setStyle(STYLE_NO_FRAME, R.style.PopupTheme_NoFrame);
        }
        else
        {
            setStyle(STYLE_NORMAL, R.style.PopupTheme);
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The Dialog asks onBack first and only falls through to the default back handling when it
        // returns false, so setBackDisabled(true) makes the back key do nothing.
        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!DordanorDialogFragment.this.onBack())
                {
                    super.onBackPressed();
                }
            }
        };
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the fragment's own dismissal handling; with no listener set nothing more
        // happens.
        if (mOnDismissListener != null)
        {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        mOnDismissListener = listener;
    }

    @Deprecated
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        Log.w("DordanorDialogFragment", "Fragment added without checking! (" + tag + ")");
        return super.show(transaction, tag);
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // A fragment already registered under the same tag turns this call into a logged no-op, so
        // repeated taps cannot stack two copies.
        if (manager.findFragmentByTag(tag) != null)
        {
            Log.w("DordanorDialogFragment", "Fragment added twice! (" + tag + ")");
            return;
        }
        super.show(manager, tag);
    }

    @Override
    public void showNow(@NonNull FragmentManager manager, String tag) {
        if (manager.findFragmentByTag(tag) != null)
        {
            Log.w("DordanorDialogFragment", "Fragment added twice! (" + tag + ")");
            return;
        }
        super.showNow(manager, tag);
    }

    public void setBackDisabled(boolean disable)
    {
        isBackDisabled = disable;
    }

    /**
     * True consumes the back press; subclasses may override, and by default it follows
     * setBackDisabled.
     */
    protected boolean onBack()
    {
        return isBackDisabled;
    }

    /**
     * Subclasses return true to get STYLE_NORMAL with PopupTheme; onCreate reads this once.
     */
    protected boolean hasFrame() {
        return false;
    }

}
