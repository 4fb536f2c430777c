/*
 * Builds the Create screen: a vertical list read from the bundled create.json asset, with a
 * localized header row, one row per JSON item, and a sign-up button as the footer.
 * CreateController inflates the layout, places the toolbar under the status bar and attaches a
 * CreateAdapter, then asks the adapter to rebind all rows each time the screen is about to appear.
 * On bind, each item row stores its JSON tag on the row view, and one shared click listener
 * branches on that tag to the collage, slideshow, colorize or family-site flows. The family-site
 * row's price label depends on a remote portal status. That status is fetched on a background
 * thread and cached in the adapter until the row is clicked.
 */
package com.dordanor.Create;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Account.AccountView;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.CollageController;
import com.dordanor.Controller;
import com.dordanor.Family.FamilyController;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.SingleShot.ColorizationController;
import com.dordanor.SlideshowVideoController;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateController extends Controller
{
    /**
     * These values match the tag field of the create.json items; the bind step and the shared
     * click listener compare row tags against them.
     */
    private static final String TAG_COLLAGE = "COLLAGE";
    private static final String TAG_SLIDESHOW = "SLIDESHOW";
    private static final String TAG_PHOTOSITE = "PHOTOSITE";
    private static final String TAG_COLORIZE = "COLORIZE";

    /**
     * Keys read from each object in the items array; the opt getters used on them give empty text
     * or 0 when a key is absent.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_PRICE = "price";
    private static final String KEY_TAG = "tag";

    public CreateController(@NonNull BaseActivity activity)
    {
        super(activity);
        setScreenOverlay(false);
    }

    @Override
    protected @Nullable View createView()
    {
        BaseActivity activity = getActivity();
        // The layout is inflated against the controller stack's container so it gets matching
        // layout params, but it is not attached; the controller returns it to be placed later.
        final ViewGroup rowLayout = (ViewGroup) activity.getLayoutInflater()
                .inflate(R.layout.create_layout, activity.getControllerStack().getContainerView(), false);
        rowLayout.setBackgroundColor(0xFFFBF9F4);
        initializeToolbar(rowLayout.<Toolbar>findViewById(R.id.toolbar));
        RecyclerView recyclerView = rowLayout.<RecyclerView>findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // Each createView call builds a new adapter, which reads create.json again. The bottom
        // margin then keeps the last row clear of the navigation bar plus 50 dp; that cast needs
        // the recycler's parent in create_layout to be a LinearLayout.
        recyclerView.setAdapter(new CreateAdapter());
        ((LinearLayout.LayoutParams) recyclerView.getLayoutParams()).bottomMargin =
                UIUtils.getNavBarHeight(activity) + UIUtils.dpToPxi(50, activity);
        return rowLayout;
    }

    @Override
    public void willAppear()
    {
        super.willAppear();
        RecyclerView recyclerView = getView().<RecyclerView>findViewById(R.id.recycler_view);
        // These checks return early if the view has no recycler or no adapter yet. Otherwise every
        // row is rebound, so a family-site status cleared by a click is fetched again.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) return;
        ((CreateAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
    }

    private void initializeToolbar(Toolbar toolbar)
    {
        MainActivity.initializeDefaultToolbar(getActivity(), toolbar, StringsLocalizer.Localize("Create"));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        // Pushing the toolbar down by the status bar height keeps it from drawing under the status
        // bar; the cast needs a LinearLayout parent.
        params.topMargin = getWindowLayout().getStatusBarHeight();
        toolbar.setLayoutParams(params);
    }

    /**
     * Position 0 is the header, positions 1 to n hold the n JSON items, and position n+1 is the
     * footer. With 4 items the count is 6, positions 1 to 4 map to item indices 0 to 3, and
     * position 5 is the footer.
     */
    private class CreateAdapter extends RecyclerView.Adapter<CreateViewHolder>
    {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;

        /**
         * Assigned only when the asset is opened and parsed without exception; the constructor
         * swallows both IO and JSON errors.
         */
        private JSONArray mItemsJson;

        /**
         * Three states: null means unknown, so the next bind starts a fetch; true means the portal
         * is active; false means it is not.
         */
        private Boolean mIsPhotositeActive = null;

        private CreateAdapter()
        {
            // Lines are concatenated without their terminators, which JSON parsing tolerates
            // because line breaks are only whitespace between tokens.
            StringBuilder buf = new StringBuilder();
            try
            {
                InputStream json = getActivity().getAssets().open("create.json");
                BufferedReader in = new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8));
                String str;
                while ((str = in.readLine()) != null)
                {
                    buf.append(str);
                }
                in.close();
                JSONObject jsonObject = new JSONObject(buf.toString());
                mItemsJson = jsonObject.getJSONArray("items");
            } catch (IOException | JSONException e) { }
        }

        @NonNull
        @Override
        public CreateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            Context context = parent.getContext();
            // Header text is set here, once, because onBindViewHolder returns early for every
            // non-item row.
            if (viewType == TYPE_HEADER)
            {
                View header = LayoutInflater.from(context).inflate(R.layout.title_header, parent, false);
                CreateViewHolder holder = new CreateViewHolder(header);
                holder.title.setText(StringsLocalizer.localize("Make memories last even longer"));
                holder.subtitle.setText(StringsLocalizer.localize("Create beautiful gifts and products with your scanned photos"));
                return holder;
            }
            else if (viewType == TYPE_FOOTER)
            {
                // The footer is built in code rather than from a layout file.
                Label footer = new Label(context);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                footer.setElevation(UIUtils.dpToPx(2, context));
                // Top and bottom margins are two and four times the recycler padding, and the side
                // margins equal the 2 dp elevation converted to pixels.
                params.topMargin = 2 * (int) context.getResources().getDimension(R.dimen.recycler_padding);
                params.bottomMargin = 4 * (int) context.getResources().getDimension(R.dimen.recycler_padding);
                params.leftMargin = (int) footer.getElevation();
                params.rightMargin = (int) footer.getElevation();
                footer.setLayoutParams(params);
                footer.setStyle(StyleGuide.Style.H3);
                footer.setGravity(Gravity.CENTER);
                footer.setBackground(new RippleDrawable(ColorStateList.valueOf(0x40000000), new ColorDrawable(0xFFFF434B), null));
                footer.setColor(0xFFFFFFFF);
                int sidePadding = UIUtils.dpToPxi(40, context);
                int topBottomPadding = UIUtils.dpToPxi(15, context);
                footer.setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding);
                footer.setText(StringsLocalizer.localize("Get updates on new features"));
                // A 4 dp rounded outline is combined with clipToOutline below, so the red
                // background and its ripple are clipped to rounded corners.
                footer.setOutlineProvider(new ViewOutlineProvider()
                {
                    @Override
                    public void getOutline(View view, Outline outline)
                    {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                                UIUtils.dpToPx(4, view.getContext()));
                    }
                });
                footer.setClipToOutline(true);
                // The Handler is created on the thread that creates view holders, which is the UI
                // thread. The sign-up callback posts through it so that closing the prompt and the
                // popup run there.
                final Handler mainThread = new Handler();
                footer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The cast to MainActivity supplies the cloud uploader, so this screen
                        // assumes a MainActivity host. The Runnable is the callback AccountView
                        // calls after sign-up.
                        AccountView.showMailPromptPopup(getActivity(), ((MainActivity) getActivity()).getCloudUploader(),
                                "Main/create_main", "Get updates on new features",
                                "Sign up to be notified as soon as we add more exciting ways to celebrate your memories.",
                                "Cancel", new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mainThread.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The prompt is closed by its fragment tag, the
                                                // sign-up is logged, and a short Saved message then
                                                // confirms it.
                                                PopupMessageDialogFragment.dismiss(getActivity().getSupportFragmentManager(), "MAIL_PROMPT");
                                                EventLogger.logEvent("CREATION_REGISTER");
                                                PopupMessageController.showAutoDisappearingMessage(getActivity(),
                                                        "Main/done_main", "Saved");
                                            }
                                        });
                                    }
                                }, null);

                    }
                });
                return new CreateViewHolder(footer);
            }

            // Item rows all share mListener, which reads the tag each bind stores on the row.
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_item, parent, false);
            item.setOnClickListener(mListener);
            final CreateViewHolder holder = new CreateViewHolder(item);

            // For right-to-left languages the start and end rules are replaced with absolute ones:
            // the title is pinned right, the subtitle sits right of the price, and the price is
            // pinned left.
            if (StyleGuide.isRTLLanguage())
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
                        holder.subtitle.getLayoutParams();
                params2.removeRule(RelativeLayout.START_OF);
                params2.addRule(RelativeLayout.RIGHT_OF, holder.price.getId());

                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) holder.price.getLayoutParams();
                params3.removeRule(RelativeLayout.ALIGN_PARENT_END);
                params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull CreateViewHolder holder, int position)
        {
            // Header and footer rows have nothing to bind.
            if (getItemViewType(position) != TYPE_ITEM) return;

            // Position 0 is the header row
            int itemIndex = position - 1;

            JSONObject itemJson;
            try
            {
                // An item at position 3, for example, reads the object at index 2.
                itemJson = mItemsJson.getJSONObject(itemIndex);

                // Images live under the Images folder in assets. An unreadable image throws
                // IOException, which is printed and leaves the row's text and tag unset.
                String imagePath = itemJson.optString(KEY_IMAGE);
                InputStream istr = getActivity().getAssets().open("Images/" + imagePath);
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                istr.close();

                holder.image.setImageBitmap(bitmap);
                holder.title.setText(StringsLocalizer.localize(itemJson.optString(KEY_TITLE)));
                holder.subtitle.setText(StringsLocalizer.localize(itemJson.optString(KEY_SUBTITLE)));
                // A missing or zero price shows the localized Free; any other value is shown as
                // the bare number, so 5 becomes 5.
                int price = itemJson.optInt(KEY_PRICE);
                String tag = itemJson.optString(KEY_TAG);
                if (TAG_PHOTOSITE.equals(tag))
                {
                    // While the status is null, every bind of this row starts another fetch thread
                    // and shows an ellipsis as a placeholder.
                    if (mIsPhotositeActive == null)
                    {
                        loadFamilySiteStatus();
                        holder.price.setText("...");
                    }
                    else if (mIsPhotositeActive)
                    {
                        holder.price.setText(StringsLocalizer.localize("Manage"));
                    }
                    else
                    {
                        holder.price.setText(price == 0 ? StringsLocalizer.localize("Free") : String.valueOf(price));
                    }
                }
                else
                {
                    holder.price.setText(price == 0 ? StringsLocalizer.localize("Free") : String.valueOf(price));
                }
                // The tag is what mListener reads to pick the flow for this row.
                holder.itemView.setTag(tag);
            } catch (JSONException e) { } catch (IOException e) { e.printStackTrace(); }

        }

        private View.OnClickListener mListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Header and footer rows carry no listener, so the tag here always comes from a
                // bound item row.
                String tag = (String) view.getTag();
                if (TAG_PHOTOSITE.equals(tag))
                {
                    // Clearing the status makes the row fetch it again on its next bind.
                    mIsPhotositeActive = null;
                    EventLogger.logEvent("CREATE_PHOTOSITE");
                    // The family screen is a dialog; its FamilyView loads the portal itself.
                    FamilyController.createPhotosite(getActivity(), ((MainActivity) getActivity()).getCloudUploader());
                }
                else if (TAG_COLLAGE.equals(tag))
                {
                    // Collage and slideshow receive this controller and a null second argument;
                    // colorize receives only the controller.
                    CollageController.makeCollage(CreateController.this, null);
                }
                else if (TAG_SLIDESHOW.equals(tag))
                {
                    SlideshowVideoController.makeSlideshow(CreateController.this, null);
                }
                else if (TAG_COLORIZE.equals(tag))
                {
                    ColorizationController.colorize(CreateController.this);
                }
            }
        };

        /**
         * Runs the portal query off the UI thread, then rebinds the list on the UI thread.
         */
        private void loadFamilySiteStatus()
        {
            // The only shown caller runs this while the status is null, so oldActive is null there
            // and the refresh below always fires.
            final Boolean oldActive = mIsPhotositeActive;

            Thread worker = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The default of 0 means any failure, such as a network error or a missing
                    // Portal object, counts as inactive; only an Active value of 1 gives true.
                    int portalStatus = 0;
                    try
                    {
                        portalStatus = Grease.executeCommand("api/family", "GetFamilyPortal")
                                .getJSONObject("Portal").optInt("Active", 0);
                    } catch (Exception e) { }
                    // Setting a non-null value here keeps later binds from fetching again until a
                    // click clears it.
                    mIsPhotositeActive = (portalStatus == 1);

                    // Refresh the list on the UI thread once the status is known
                    getView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (oldActive == null || mIsPhotositeActive == null ||
                                        oldActive.booleanValue() != mIsPhotositeActive.booleanValue())
                                {
                                    // Rebinding makes the family-site row take the Manage or price
                                    // branch.
                                    notifyDataSetChanged();
                                }
                            } catch (Exception e) { }
                        }
                    });
                }
            });
            worker.start();
        }

        @Override
        public int getItemCount()
        {
            // Items plus the header and footer rows
            return mItemsJson.length() + 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            // With a count of 6, position 0 is the header, 5 is the footer, and 1 to 4 are items.
            if (position == 0) return TYPE_HEADER;
            else if (position == getItemCount() - 1) return TYPE_FOOTER;
            return TYPE_ITEM;
        }
    }

    /**
     * Header, footer and item rows all share this holder. Its fields are found by id, so any view
     * a row's layout lacks leaves that field null.
     */
    private class CreateViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView image;
        public Label title;
        public Label subtitle;
        public Label price;

        public CreateViewHolder(@NonNull View itemView)
        {
            super(itemView);
            image = itemView.<ImageView>findViewById(R.id.image);
            title = itemView.<Label>findViewById(R.id.title);
            subtitle = itemView.<Label>findViewById(R.id.subtitle);
            price = itemView.<Label>findViewById(R.id.price);
        }
    }
}
