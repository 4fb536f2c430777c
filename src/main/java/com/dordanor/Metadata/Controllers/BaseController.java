/*
 * Base dialog for metadata editors that work directly on a dictionary shared with the caller.
 * setModel stores that dictionary and a copy of its entries; addButtonsToView wires a back button
 * and, when usesDoneButton is true, a done button. With a done button, back restores the copy and
 * done calls onSaveData; without one, back itself saves. Either path dismisses, and onDestroy then
 * tells the AfterPopListener.
 */
package com.dordanor.Metadata.Controllers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dd.plist.NSDictionary;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

public class BaseController extends DordanorDialogFragment {

    /**
     * Edited in place, so the caller sees changes without any result being handed back.
     */
    protected NSDictionary mData;
    /**
     * Entries taken at setModel time, put back when the user backs out of a done-button editor.
     */
    private NSDictionary mDataCopy;
    protected boolean mIsAlbum;

    private AfterPopListener mAfterPopListener;

    public BaseController() {

    }

    public void setAfterPopupListener(AfterPopListener afterPopupListener) {
        this.mAfterPopListener = afterPopupListener;
    }

    /**
     * Must be called before the back button is pressed, since the restore reads mDataCopy and
     * mData.
     */
    public void setModel(NSDictionary data, boolean isAlbum) {
        mIsAlbum = isAlbum;
        mData = data;
        mDataCopy = new NSDictionary();
        mDataCopy.putAll(mData);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the translucent flag lets the status bar color set on the next line show.
        Window w = getDialog().getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.setStatusBarColor(StyleGuide.COLOR.PRIMARY);
    }

    /**
     * Runs whether the user saved or backed out, so the listener cannot tell which happened.
     */
    @Override
    public void onDestroy() {
        // notify callback
        if (mAfterPopListener != null) {
            mAfterPopListener.onAfterPop();
        }

        super.onDestroy();
    }

    /**
     * Subclasses return false to make back save instead of discard, with no done button shown.
     */
    protected boolean usesDoneButton() {
        return true;
    }

    protected void addButtonsToView(View view) {

        ViewGroup topBar = (ViewGroup) view;
        if (topBar != null) {
            // Any failure here, such as a layout without a back view, is swallowed and leaves the
            // buttons unwired.
            try {
                ImageView closeButton = (ImageView) topBar.findViewById(R.id.back);
                Drawable drawable = IconFactory.getIconDrawable("navigation/back", -1);
                closeButton.setImageDrawable(drawable);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (usesDoneButton()) {
                            // restore data
                            mData.clear();
                            mData.putAll(mDataCopy);
                        } else {
                            // save data
                            onSaveData();
                        }
                        dismiss();
                    }
                });

                if (usesDoneButton()){
                    ImageView saveButton = (ImageView) topBar.findViewById(R.id.save);
                    drawable = IconFactory.getIconDrawable("navigation/top_bar/done_stroke", -1);
                    saveButton.setImageDrawable(drawable);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onSaveData();
                            dismiss();
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Hook where subclasses write their fields into mData; runs before dismiss on both save paths.
     */
    protected void onSaveData() {

    }

    public interface AfterPopListener {
        void onAfterPop();
    }
}
