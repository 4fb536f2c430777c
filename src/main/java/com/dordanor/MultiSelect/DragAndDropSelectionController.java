/*
 * Reorders photos by drag and drop in the multi-select grid: a long press starts a drag, move
 * events update it, and lifting the finger ends it and enables Save on a confirm bar at the
 * bottom. Select-all is turned off, and the grid rescales thumbs on every selection change.
 * DragAndDropAdapter rearranges its quad list when moveItems is called, and Save hands the
 * adapter's current list to the Callback and then goes back.
 */
package com.dordanor.MultiSelect;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.SimpleGridViewAdapter;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.GridView;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.List;

public class DragAndDropSelectionController extends BaseMultiSelectController {

    private ConfirmBar mConfirmBar;
    private Callback mCallback;
    /**
     * False until the first drag ends; read by the confirm provider's isActive.
     */
    private boolean isSaveEnabled = false;

    public DragAndDropSelectionController(BaseActivity activity) {
        super(activity);
        // Replaces the base default title; since the toolbar does not exist yet, createView
        // applies it.
        setTitle(StringsLocalizer.Localize("Reorder photos"));
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected SimpleGridViewAdapter<ThumbView> createAdapter(List<AnnotatedQuad> quads) {
        return new DragAndDropAdapter(quads);
    }

    @Override
    protected boolean isSelectAllEnabled() {
        return false;
    }

    @Override
    protected View createView() {
        //Base
        ViewGroup v = (ViewGroup) super.createView();
        if (v == null) {
            return null;
        }

        final Context activity = getActivity();
        final GridView gridView = getGridView();

        //Drag&Drop
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                Log.d("Reorder", "Drag started "+e);
                // The long press hands its event to the grid, which begins the drag from it.
                gridView.startDrag(e);
            }
        });
        gestureDetector.setIsLongpressEnabled(true);

        gridView.setGestureDetector(gestureDetector);
        gridView.setScalingOnSelection(true);

        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;

                // With no drag active the listener returns false, so the grid handles scrolling
                // and taps as usual.
                if (!gridView.isDragActive()) {
                    return false;
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (gridView.isDragActive()) {
                            gridView.endDrag(motionEvent);
                            // Ending any drag enables Save, even if the order did not change.
                            showSaveButton();
                            result = true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (gridView.isDragActive()) {
                            gridView.setDragMovement(motionEvent);
                            result = true;
                        }
                        break;
                    // Other actions, such as ACTION_CANCEL, are not consumed here.
                    default:
                        break;
                }

                return result;
            }
        });

        // Confirmation bar
        mConfirmBar = new ConfirmBar(activity);
        View.OnClickListener saveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // Passes the adapter's list as reordered by moveItems.
                    mCallback.onPhotosDropped(getAdapter().getQuads());
                }
                performBack();
            }
        };
        ConfirmBar.ConfirmActionProvider provider = new ConfirmBar.ConfirmActionProvider(saveListener)
        {
            @Override
            public String getEmptyText(int selected) {
                return StringsLocalizer.localize("Select photos, long tap & drag");
            }

            @Override
            public String getConfirmText(int selected) {
                return StringsLocalizer.localize("Save");
            }

            @Override
            public boolean isActive(int selected) {
                // Save stays inactive until showSaveButton has run after a drag.
                return isSaveEnabled;
            }
        };
        mConfirmBar.setProvider(provider);

        int bottomBarHeight = (int) activity.getResources().getDimension(R.dimen.bottom_bar_height);
        FrameLayout.LayoutParams confirmBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHeight);
        confirmBarLayoutParams.gravity = Gravity.BOTTOM;
        mConfirmBar.setLayoutParams(confirmBarLayoutParams);
        mConfirmBar.setConfirmHorizontalPadding(UIUtils.dpToPxi(80, activity));
        // Draws the bar once before any drag, while isSaveEnabled is still false.
        mConfirmBar.update(0);
        UIUtils.bounceAnimationFromBottom(mConfirmBar, bottomBarHeight, 750);

        v.addView(mConfirmBar);
        // The bar overlays the bottom of the frame, so its height is passed to the grid as extra
        // padding.
        gridView.setExtraPadding(bottomBarHeight);

        return v;
    }

    @Override
    protected void onSelectionChanged() {
        // call super
        super.onSelectionChanged();

        // Relies on setScalingOnSelection(true) from createView.
        getGridView().scaleOnSelection();
    }

    private void showSaveButton() {
        isSaveEnabled = true;
        // Refreshes the bar so the provider's isActive now returns true.
        mConfirmBar.update(1);
    }

    private class DragAndDropAdapter extends Adapter{

        DragAndDropAdapter(List<AnnotatedQuad> quads) {
            super(quads);
        }

        @Override
        public void moveItems(List<Integer> itemsToMove, int destination) {
            List<AnnotatedQuad> quads = getQuads();
            List<AnnotatedQuad> movedItems = new ArrayList<>(itemsToMove.size());

            int iOffset = 0;
            for (Integer item : itemsToMove) {
                int itemIndex = item - iOffset++;

                movedItems.add(quads.remove(itemIndex));
            }

            quads.addAll(destination, movedItems);
        }
    }

    /**
     * Receives the quad list in its new order when the user taps Save.
     */
    public interface Callback {
        void onPhotosDropped(List<AnnotatedQuad> quads);
    }
}
