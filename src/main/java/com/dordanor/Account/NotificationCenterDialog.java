/*
 * Shows the user's unread cloud notifications in a dialog and lets them open, dismiss or mark them
 * read. parseNotifications splits the list from CloudUploader into push and top-card groups by the
 * "NotifType" field. The adapter lays the rows out in this order: push rows, then a show-more/less
 * row if there are more than three push items, then top-card rows under the same rule, then a
 * "mark all as read" row whenever anything is shown. Tapping or swiping a row marks it read,
 * removes it from the shared lists and notifies the adapter. A local broadcast, received between
 * onStart and onStop, re-parses both lists. The adapter reads the two lists and the two expand
 * flags directly, so every change to them must be paired with a matching adapter notification.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.R;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.TopCardView;
import com.dordanor.Views.UIUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenterDialog extends DordanorDialogFragment
{
    public static final String TAG_NOTIFICATION_CENTER = "NotificationCenter";

    /**
     * Number of rows a group shows while collapsed; a group larger than this also gets a
     * show-more/less row.
     */
    private final static int MAX_NOTIF_TO_SHOW = 3;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder. The two
     * show-more/less types share one layout, and the holder keeps the type so it knows which group
     * to toggle.
     */
    private final static int TYPE_PUSH = 0;
    private final static int TYPE_TOPCARD = 1;
    private final static int TYPE_READ_ALL = 2;
    private final static int TYPE_SHOW_MORE_LESS_PUSH = 3;
    private final static int TYPE_SHOW_MORE_LESS_TOPCARD = 4;

    /**
     * Unread notifications of each group, in the order the cloud list gives them.
     * parseNotifications rebuilds them and the view holders shrink them as items are read.
     * getItemCount dereferences both lists, so they must be non-null before the adapter is
     * queried.
     */
    private List<JSONObject> mPushNotifications;
    private List<JSONObject> mTopCardNotifications;

    private RecyclerView mRecyclerView;
    private NotificationsAdapter mAdapter;
    private View mEmptyView;

    /**
     * Used for deep links and top-card clicks. It is set by the one-argument constructor, or taken
     * in onCreateView when the dialog was built with the no-argument one.
     */
    private Activity mActivity;

    /**
     * Expand states of the two groups. Only ShowMoreLessViewHolder toggles them, and a re-parse
     * keeps them.
     */
    private boolean mShowAllPush = false;
    private boolean mShowAllTopCards = false;

    /**
     * For the fragment manager, which re-creates a shown dialog (after a rotation, say); the host
     * activity is taken when the view is made.
     */
    public NotificationCenterDialog()
    {
        super();
    }

    /**
     * Storing the activity here means onCreateView keeps it instead of calling requireActivity.
     */
    public NotificationCenterDialog(Activity a)
    {
        super();
        mActivity = a;
    }

    /**
     * Always replaces both lists with new empty ones first, so a null array leaves two empty
     * groups rather than null fields. Entries already read (per CloudUploader) are skipped, the
     * type is matched ignoring case, and unknown types are logged and dropped.
     */
    private void parseNotifications()
    {
        JSONArray notifications = CloudUploader.getInstance().getNotifications();

        mPushNotifications = new LinkedList<>();
        mTopCardNotifications = new LinkedList<>();

        if (notifications == null)
        {
            return;
        }

        int length = notifications.length();
        for (int i = 0; i < length; i++)
        {
            try
            {
                JSONObject notification = notifications.getJSONObject(i);
                if (!CloudUploader.getInstance().isNotificationRead(notification))
                {
                    // getString throws when "NotifType" is missing; the catch below then skips
                    // only this entry and the loop goes on.
                    String type = notification.getString("NotifType");

                    if ("Push".equalsIgnoreCase(type))
                    {
                        mPushNotifications.add(notification);
                    }
                    else if ("TopCard".equalsIgnoreCase(type))
                    {
                        mTopCardNotifications.add(notification);
                    }
                    else
                    {
                        // toString(3) pretty-prints the JSON with three-space indents for the log.
                        Log.w(TAG_NOTIFICATION_CENTER, "Invalid notification type (" + type + "):  \n" + notification.toString(3));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the toolbar with its close button and title, parses the notifications, then wires the
     * list, swipe handling and empty view.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Context context = inflater.getContext();
        // Happens when the fragment manager re-created the dialog through the no-argument
        // constructor.
        if (mActivity == null)
        {
            mActivity = requireActivity();
        }

        View root = inflater.inflate(R.layout.notification_center, container, false);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setElevation(0);
        toolbar.setShouldDisplayElevationShadow(true);

        RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is the value RelativeLayout uses for TRUE in a rule.
        toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        toolbar.setLayoutParams(toolbarLayoutParams);
        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        toolbar.setClipToPadding(false);
        toolbar.setClipChildren(false);

        // Close button
        DrawableView closeButton = new DrawableView(getContext());
        closeButton.setDrawable(IconFactory.getIconDrawable("navigation/close_circle", StyleGuide.COLOR.TITLE));
        // 4 dp converted to pixels for the current screen density.
        int buttonPadding = UIUtils.dpToPxi(4, inflater.getContext());
        closeButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NotificationCenterDialog.this.dismiss();
            }
        });

        // Title
        Label title = new Label(context);
        title.setStyle(StyleGuide.Style.ITEM);
        title.setColor(StyleGuide.COLOR.PRIMARY);
        title.setText(StringsLocalizer.localize("Notifications"));

        toolbar.setLeftView(closeButton);
        toolbar.setCenterView(title);

        // Must run before the adapter is created, because getItemCount reads both lists.
        parseNotifications();


        mRecyclerView = root.findViewById(R.id.recycler_view);
        mAdapter = new NotificationsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setVisibility(View.VISIBLE);

        // Swipe-to-delete; SwipeToDeleteCallback.getSwipeDirs limits it to notification rows.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback());
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        Animation animation = AnimationUtils.loadAnimation(requireContext(), android.R.anim.slide_out_right);
        animation.setDuration(300);

        int padding = (int) context.getResources().getDimension(R.dimen.grid_padding);

        // Side padding with clipToPadding off, so rows scroll through the padding area instead of
        // being cut at it.
        mRecyclerView.setPadding(padding, 0, padding, 0);
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(-1) is true once content is scrolled off the top. The
                // toolbar then gets elevation 20, and returns to 0 at the top.
                toolbar.setElevation(recyclerView.canScrollVertically(-1) ? 20 : 0);
            }
        });

        mEmptyView = root.findViewById(R.id.empty);

        ((Label) root.findViewById(R.id.no_results_title)).setText(StringsLocalizer.localize("All done!"));
        ((Label) root.findViewById(R.id.no_results)).setText(StringsLocalizer.localize("You have no new notifications"));

        // Runs last, since it needs the adapter, the list and the empty view all set.
        updateEmpty();
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Updates sent while the dialog is stopped are not received, because the receiver is
        // registered only from here to onStop.
        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mNotificationUpdatedReceiver, new IntentFilter("CloudUploader.NOTIFICATION_UPDATE"));

        // Logs how many unread notifications were parsed; the null checks cover lists that have
        // not been built yet.
        int numOfNotif = 0;
        if (mPushNotifications != null)
        {
            numOfNotif += mPushNotifications.size();
        }
        if (mTopCardNotifications != null)
        {
            numOfNotif += mTopCardNotifications.size();
        }
        EventLogger.logEvent("NOTIF_SCREEN_SHOWN", numOfNotif);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mNotificationUpdatedReceiver);
    }

    /**
     * Rebuilds both lists and redraws every row, since an update can change any position. The
     * expand flags are left as they were.
     */
    private final BroadcastReceiver mNotificationUpdatedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG_NOTIFICATION_CENTER, "Updated notifications");
            parseNotifications();
            mAdapter.notifyDataSetChanged();

            updateEmpty();
        }
    };

    /**
     * The count is zero only when both groups are empty, because the read-all row is added only to
     * a non-zero count.
     */
    private void updateEmpty()
    {
        boolean empty = mAdapter.getItemCount() == 0;

        mRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps flat positions onto the two groups, their toggle rows and the trailing read-all row,
     * all computed from the outer lists and flags.
     */
    private class NotificationsAdapter extends RecyclerView.Adapter<NotificationViewHolder>
    {

        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            Context context = parent.getContext();

            NotificationViewHolder notificationViewHolder;

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

            // Every row gets the recycler padding as vertical margin, and that plus the album grid
            // padding as horizontal margin.
            int verticalMargin = (int) context.getResources().getDimension(R.dimen.recycler_padding);
            int horizontalMargin = (int) (verticalMargin + context.getResources().getDimension(R.dimen.album_grid_padding));
            params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

            switch (viewType)
            {
                case TYPE_PUSH:
                {
                    View pushView = LayoutInflater.from(context).inflate(R.layout.notification_item_push, parent, false);
                    pushView.setLayoutParams(params);
                    notificationViewHolder = new PushNotificationViewHolder(pushView);
                    break;
                }
                case TYPE_TOPCARD:
                {
                    // The TopCardView is wrapped in a RelativeLayout and given the cell_content
                    // id, which TopCardNotificationViewHolder looks up on each bind.
                    RelativeLayout backgroundLayout = new RelativeLayout(context);
                    backgroundLayout.setElevation(0);
                    backgroundLayout.setBackground(context.getDrawable(R.drawable.topcard_bg));

                    TopCardView topCardView = new TopCardView(context);
                    topCardView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    topCardView.setBackground(context.getDrawable(R.drawable.topcard_bg));
                    topCardView.setId(R.id.cell_content);
                    topCardView.showCloseBtn(false);
                    topCardView.setElevation(0);

                    backgroundLayout.addView(topCardView);
                    backgroundLayout.setLayoutParams(params);

                    notificationViewHolder = new TopCardNotificationViewHolder(backgroundLayout);
                    break;
                }
                case TYPE_SHOW_MORE_LESS_PUSH:
                case TYPE_SHOW_MORE_LESS_TOPCARD:
                {
                    Label textView = new Label(context);
                    textView.setStyle(StyleGuide.Style.F);
                    textView.setColor(StyleGuide.COLOR.TEXT_BODY);
                    textView.setText(StringsLocalizer.localize("Show more"));
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(params);
                    // The bottom padding is three times the vertical margin, which leaves space
                    // under the text row.
                    textView.setPadding(horizontalMargin, 0, horizontalMargin, verticalMargin * 3);

                    // One holder class serves both groups; viewType tells it which flag to toggle.
                    notificationViewHolder = new ShowMoreLessViewHolder(textView, viewType);
                    break;
                }
                case TYPE_READ_ALL:
                {
                    Label textView = new Label(context);
                    textView.setStyle(StyleGuide.Style.F);
                    textView.setText(StringsLocalizer.localize("Mark all as read"));
                    textView.setColor(StyleGuide.COLOR.PRIMARY);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(params);
                    textView.setPadding(horizontalMargin, 0, horizontalMargin, verticalMargin * 3);
                    textView.setBackground(UIUtils.createRippleBackground(null, new ColorDrawable(StyleGuide.COLOR.BACKGROUND_LIGHT)));

                    notificationViewHolder = new ReadAllViewHolder(textView);
                    break;
                }
                // Also reached by the -1 that getItemViewType returns for a notification of
                // unknown type.
                default:
                {
                    Log.w(TAG_NOTIFICATION_CENTER, "Unkown type for view holder " + viewType);
                    View pushView = new View(context);
                    notificationViewHolder = new PushNotificationViewHolder(pushView);
                    break;
                }
            }

            NotificationViewHolder finalViewHolder = notificationViewHolder; // must be final to use the view holder inside the listener
            // markAsRead runs first, while the item is still in its list, so the holder's search
            // for the toggle row sees the old layout. performClick then does the row's action.
            // Rows that disappear are reported as removed at this holder's position.
            notificationViewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finalViewHolder.markAsRead();
                    finalViewHolder.performClick();

                    if (viewType == TYPE_PUSH || viewType == TYPE_TOPCARD)
                    {
                        int position = finalViewHolder.getAdapterPosition();
                        mAdapter.notifyItemRemoved(position);
                    }
                    // When a removal leaves nothing, the read-all row disappears as well, although
                    // only one removal was notified. For example, push + read-all goes from 2 rows
                    // to 0, so a full refresh resyncs the list and the empty view is shown.
                    if (mAdapter.getItemCount() == 0)
                    {
                        mAdapter.notifyDataSetChanged();
                        updateEmpty();
                    }
                }
            });

            return notificationViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position)
        {
            // Holders are recycled, so toggle rows have their label reset from the current flag.
            // The read-all row needs no binding.
            int type = getItemViewType(position);
            switch (type)
            {
                case TYPE_PUSH:
                case TYPE_TOPCARD:
                    holder.updateFromNotif(getNotificationForPosition(position));
                    break;
                case TYPE_SHOW_MORE_LESS_PUSH:
                {
                    Label textView = (Label) holder.itemView;
                    textView.setText(mShowAllPush ? StringsLocalizer.localize("Show less") : StringsLocalizer.localize("Show more"));
                    break;
                }
                case TYPE_SHOW_MORE_LESS_TOPCARD:
                {
                    Label textView = (Label) holder.itemView;
                    textView.setText(mShowAllTopCards ? StringsLocalizer.localize("Show less") : StringsLocalizer.localize("Show more"));
                    break;
                }
            }
        }

        /**
         * Worked example: 5 push items collapsed and 2 top cards give (3 + 1 toggle) + 2 + 1
         * read-all = 7 rows. Expanding push gives (5 + 1) + 2 + 1 = 9.
         */
        @Override
        public int getItemCount()
        {
            int count = 0;

            if (mPushNotifications.size() <= MAX_NOTIF_TO_SHOW)
            {
                count += mPushNotifications.size();
            }
            else
            {
                count += mShowAllPush ? mPushNotifications.size() + 1 : MAX_NOTIF_TO_SHOW + 1;
            }

            if (mTopCardNotifications.size() <= MAX_NOTIF_TO_SHOW)
            {
                count += mTopCardNotifications.size();
            }
            else
            {
                count += mShowAllTopCards ? mTopCardNotifications.size() + 1 : MAX_NOTIF_TO_SHOW + 1;
            }

            if (count != 0)
            {
                count += 1; // The "read all" button
            }

            return count;
        }

        /**
         * Positions inside the visible push rows index the push list directly. Others are shifted
         * past those rows and the push toggle row, then index the top-card list. Example with 5
         * push items collapsed: position 5 becomes 5 - 3 - 1 = 1, so it returns top card 1.
         * Positions past the top-card list return null.
         */
        private JSONObject getNotificationForPosition(int position)
        {
            if (mPushNotifications.size() != 0)
            {
                int pushSize;
                if (mShowAllPush)
                {
                    if (position < mPushNotifications.size())
                    {
                        return mPushNotifications.get(position);
                    }
                    pushSize = mPushNotifications.size();
                }
                else
                {
                    pushSize = Math.min(mPushNotifications.size(), MAX_NOTIF_TO_SHOW);
                    if (position < pushSize)
                    {
                        return mPushNotifications.get(position);
                    }
                }
                position -= pushSize;
                // The push toggle row exists only when there are more than three push items.
                if (mPushNotifications.size() > MAX_NOTIF_TO_SHOW)
                {
                    position -= 1;
                }
            }
            if (position < mTopCardNotifications.size())
            {
                return mTopCardNotifications.get(position);
            }
            return null;
        }

        /**
         * Checks in order: the last row is read-all, then the push toggle index, then the top-card
         * toggle index, and otherwise the notification's own type. Example with 5 push and 4 top
         * cards, both collapsed: 9 rows, with push at 0–2, push toggle at 3, top cards at 4–6,
         * top-card toggle at 7 and read-all at 8.
         */
        @Override
        public int getItemViewType(int position)
        {
            if (position == mAdapter.getItemCount() - 1) // read all button
            {
                return TYPE_READ_ALL;
            }

            int showMoreLessPush;
            if (mShowAllPush)
            {
                showMoreLessPush = mPushNotifications.size();
            }
            else
            {
                showMoreLessPush = Math.min(MAX_NOTIF_TO_SHOW, mPushNotifications.size());
            }

            if (mPushNotifications.size() > MAX_NOTIF_TO_SHOW && position == showMoreLessPush)
            {
                return TYPE_SHOW_MORE_LESS_PUSH;
            }

            int showMoreLessTopCards;
            if (mShowAllTopCards)
            {
                showMoreLessTopCards = mTopCardNotifications.size();
            }
            else
            {
                showMoreLessTopCards = Math.min(MAX_NOTIF_TO_SHOW, mTopCardNotifications.size());
            }

            // The top-card toggle comes after the visible top cards, offset by the visible push
            // rows plus the push toggle row if there is one; 3 + (3 + 1) = 7 in the example above.
            if (mTopCardNotifications.size() > MAX_NOTIF_TO_SHOW && position == showMoreLessTopCards + (mPushNotifications.size() > MAX_NOTIF_TO_SHOW ? showMoreLessPush + 1 : showMoreLessPush))
            {
                return TYPE_SHOW_MORE_LESS_TOPCARD;
            }

            JSONObject notification = mAdapter.getNotificationForPosition(position);

            String type = "";
            if (notification != null)
            {
                type = notification.optString("NotifType", "");
            }
            if ("Push".equalsIgnoreCase(type))
            {
                return TYPE_PUSH;
            }
            else if ("TopCard".equalsIgnoreCase(type))
            {
                return TYPE_TOPCARD;
            }
            else
            {
                Log.w(TAG_NOTIFICATION_CENTER, "Unknown type for notification " + type);
            }
            // -1 makes onCreateViewHolder take its default branch.
            return -1;
        }
    }

    /**
     * Keeps the bound JSON and its id for click handling, marking read and swipe logging. In the
     * click listener markAsRead runs before performClick; a swipe calls only markAsRead.
     */
    private abstract static class NotificationViewHolder extends RecyclerView.ViewHolder
    {
        protected JSONObject mNotif;
        protected String mId;

        public NotificationViewHolder(View itemView)
        {
            super(itemView);
        }

        //==========================================================
        // #region PUBLIC INTERFACE METHODS
        //==========================================================

        public void updateFromNotif(JSONObject json)
        {
            mNotif = json;
            // The id comes from CloudUploader's helper rather than a field read here.
            mId = CloudUploader.getIdFromNotificationJson(json);
        }

        public abstract void performClick();

        public abstract void markAsRead();

        //==========================================================
        // #endregion
        //==========================================================
    }

    private class PushNotificationViewHolder extends NotificationViewHolder
    {
        private final Label mContent;
        private final ImageView mIcon;
        private final ImageView mArrow;
        /**
         * An empty URL or the text "null" counts as no link: the arrow is hidden and a tap opens
         * nothing.
         */
        private String mURL;

        public PushNotificationViewHolder(View itemView)
        {
            super(itemView);
            mContent = itemView.findViewById(R.id.content);
            mIcon = itemView.findViewById(R.id.icon);
            mArrow = itemView.findViewById(R.id.arrow);

            mArrow.setImageDrawable(IconFactory.getIconDrawable("action/arrow_right", StyleGuide.COLOR.TEXT_BODY));
        }

        @Override
        public void updateFromNotif(JSONObject json)
        {
            super.updateFromNotif(json);
            mURL = json.optString("url");
            // INVISIBLE rather than GONE keeps the arrow's space, so text width is the same for
            // every row.
            mArrow.setVisibility((TextUtils.isEmpty(mURL) || mURL.equalsIgnoreCase("null")) ? View.INVISIBLE : View.VISIBLE);

            JSONObject content = json.optJSONObject("content");
            if (content != null)
            {
                String body = removeEmoticonsFromText(content.optString("body"));
                mContent.setText(body);
            }

            String type = json.optString("type");

            // The notification's "type" names a drawable resource, falling back to "other".
            // getIdentifier returns 0 when no drawable has that name.
            String typeStr = TextUtils.isEmpty(type) ? "other" : type;

            int resId = Application.get().getResources().getIdentifier(typeStr, "drawable", Application.get().getPackageName());
            mIcon.setImageResource(resId);
        }

        @Override
        public void performClick()
        {
            EventLogger.logEvent("NOTIF_SCREEN_PUSH_TAPPED", "CardIdentifier", mId);
            if (!TextUtils.isEmpty(mURL) && !mURL.equalsIgnoreCase("null"))
            {
                // Opens the link from the dialog's activity.
                Application.get().startDeepLink(NotificationCenterDialog.this.mActivity, mURL);
            }

            // When called from the click listener, markAsRead has already removed this object.
            // List.remove then finds no match and returns false, changing nothing.
            mPushNotifications.remove(mNotif);
        }

        @Override
        public void markAsRead()
        {
            // The boolean is true for push notifications here and false in the top-card holder.
            CloudUploader.getInstance().markNotificationAsRead(true, new String[]{mId});

            // The search runs before the item leaves the list, so getItemViewType still finds the
            // toggle row where it is shown. Worked cases, with the caller also removing the tapped
            // row: 4 collapsed → 3 means −1 −1 +1 = 3 rows. 5 collapsed → 4 means −1 +1 = 4 rows
            // (3 + toggle). 4 expanded → 3 means −1 −1 = 3 rows.
            if (mPushNotifications.size() > MAX_NOTIF_TO_SHOW) // when this is true we must be showing the "show more" button too
            {
                for (int i = getAdapterPosition(); i <= mAdapter.getItemCount(); i++)
                {
                    if (mAdapter.getItemViewType(i) == TYPE_SHOW_MORE_LESS_PUSH)
                    {
                        if (mPushNotifications.size() == MAX_NOTIF_TO_SHOW + 1) // the button goes with this one
                        {
                            mAdapter.notifyItemRemoved(i);
                        }
                        if (!mShowAllPush) // the first hidden one moves up into the shown rows
                        {
                            mAdapter.notifyItemInserted(i);
                        }
                        break;
                    }
                }
            }
            mPushNotifications.remove(mNotif);
        }
    }

    /**
     * Binds top-card JSON, which uses the keys "Content", "Identifier", "URL" and "Icon", onto the
     * TopCardView built in onCreateViewHolder.
     */
    private class TopCardNotificationViewHolder extends NotificationViewHolder
    {
        private TopCardView topCardView;

        public TopCardNotificationViewHolder(View itemView)
        {
            super(itemView);
        }

        @Override
        public void updateFromNotif(JSONObject json)
        {
            super.updateFromNotif(json);

            // Looked up on each bind; performClick needs it, so it is set only after a bind.
            topCardView = itemView.findViewById(R.id.cell_content);

            String content = removeEmoticonsFromText(json.optString("Content"));

            topCardView.setText(content);
            topCardView.setKey(json.optString("Identifier"));
            topCardView.setLink(json.optString("URL"));
            String iconUrl = json.optString("Icon");
            topCardView.loadIconFromUrl(iconUrl);
        }

        @Override
        public void performClick()
        {
            EventLogger.logEvent("NOTIF_SCREEN_TOP_CARD_TAPPED", "CardIdentifier", mId);

            // Removes the card, then hands the view and activity to UIUtils for the card's click
            // action.
            mTopCardNotifications.remove(mNotif);

            UIUtils.onTopCardClicked(topCardView, mActivity);
        }

        @Override
        public void markAsRead()
        {
            CloudUploader.getInstance().markNotificationAsRead(false, new String[]{mId});

            // Same bookkeeping as the push holder, applied to the top-card toggle row and expand
            // flag.
            if (mTopCardNotifications.size() > MAX_NOTIF_TO_SHOW) // when this is true we must be showing the "show more" button too
            {
                for (int i = getAdapterPosition(); i <= mAdapter.getItemCount(); i++)
                {
                    if (mAdapter.getItemViewType(i) == TYPE_SHOW_MORE_LESS_TOPCARD)
                    {
                        if (mTopCardNotifications.size() == MAX_NOTIF_TO_SHOW + 1) // the button goes with this one
                        {
                            mAdapter.notifyItemRemoved(i);
                        }
                        if (!mShowAllTopCards) // the first hidden one moves up into the shown rows
                        {
                            mAdapter.notifyItemInserted(i);
                        }
                        break;
                    }
                }
            }

            mTopCardNotifications.remove(mNotif);
        }
    }

    /**
     * Also trims whitespace left at either end. For example, "Hi ★" becomes "Hi". A null input is
     * returned as null.
     */
    private static String removeEmoticonsFromText(String str)
    {
        // Removes runs of characters of the Unicode General Category "So" (Symbol, Other)
        if (str == null)
        {
            return null;
        }
        return str.replaceAll("\\p{So}+", "").trim();
    }

    /**
     * The row at the end of the list. Tapping it marks every notification read through
     * CloudUploader.
     */
    private class ReadAllViewHolder extends NotificationViewHolder
    {
        public ReadAllViewHolder(View itemView)
        {
            super(itemView);
        }

        @Override
        public void performClick()
        {
            CloudUploader.getInstance().markAllNotificationsAsRead();

            // Counted before clearing, because afterwards getItemCount returns 0. The click
            // listener then sees 0 and does the full refresh and empty view.
            int count = mAdapter.getItemCount();
            mPushNotifications.clear();
            mTopCardNotifications.clear();
            mAdapter.notifyItemRangeRemoved(0, count);
        }

        @Override
        public void markAsRead()
        {
        }
    }

    /**
     * Expands or collapses one group by toggling its flag and notifying just the rows that appear
     * or vanish.
     */
    private class ShowMoreLessViewHolder extends NotificationViewHolder
    {
        private final int mType;

        public ShowMoreLessViewHolder(View itemView, int type)
        {
            super(itemView);
            mType = type;
        }

        @Override
        public void performClick()
        {
            Label textView = (Label) itemView;
            switch (mType)
            {
                case TYPE_SHOW_MORE_LESS_PUSH:
                {
                    // The flag flips before notifying, so the adapter's count already matches the
                    // new state.
                    mShowAllPush = !mShowAllPush;

                    int pushCount = mPushNotifications.size();
                    textView.setText(mShowAllPush ? StringsLocalizer.localize("Show less") : StringsLocalizer.localize("Show more"));

                    if (mShowAllPush)
                    {
                        // The push group starts at 0, so its hidden rows always start at index 3.
                        // Example with 5 push items: rows 3–4 are inserted and the toggle moves to
                        // 5.
                        mAdapter.notifyItemRangeInserted(MAX_NOTIF_TO_SHOW, pushCount - MAX_NOTIF_TO_SHOW);
                    }
                    else
                    {
                        mAdapter.notifyItemRangeRemoved(MAX_NOTIF_TO_SHOW, pushCount - MAX_NOTIF_TO_SHOW);
                    }
                    break;
                }

                case TYPE_SHOW_MORE_LESS_TOPCARD:
                {
                    mShowAllTopCards = !mShowAllTopCards;

                    // The top-card toggle's position depends on the push rows above it, so the
                    // holder's own position is used. Expanding inserts the hidden cards where the
                    // toggle was, pushing it down. When collapsing they sit just above it: with 6
                    // cards and the toggle at p, rows p−3 to p−1 are removed.
                    int pos = getAdapterPosition();
                    textView.setText(mShowAllTopCards ? StringsLocalizer.localize("Show less") : StringsLocalizer.localize("Show more"));

                    if (mShowAllTopCards)
                    {
                        mAdapter.notifyItemRangeInserted(pos, mTopCardNotifications.size() - MAX_NOTIF_TO_SHOW);
                    }
                    else
                    {
                        int showLess = mTopCardNotifications.size() - MAX_NOTIF_TO_SHOW;
                        mAdapter.notifyItemRangeRemoved(pos - showLess, showLess);
                    }
                    break;
                }
            }

        }

        @Override
        public void markAsRead()
        {
        }
    }


    /**
     * Swipe-left-to-delete for notification rows, drawing a red "Delete" strip behind the moving
     * row.
     */
    public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback
    {
        private final ColorDrawable background = new ColorDrawable(Color.RED);
        /**
         * Gap between the strip's left edge and the "Delete" text.
         */
        private int margin = (int) Application.get().getResources().getDimension(R.dimen.default_margin);


        public SwipeToDeleteCallback()
        {
            // No drag directions and left swipes only.
            super(0, ItemTouchHelper.LEFT);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target)
        {
            // Rows cannot be reordered.
            return false;
        }

        /**
         * Restricts the swiping on push cards and topcards only.
         */
        @Override
        public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
        {
            if (viewHolder instanceof PushNotificationViewHolder || viewHolder instanceof TopCardNotificationViewHolder)
            {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
            return 0;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
        {
            EventLogger.logEvent("NOTIF_SCREEN_DELETE", "Identifier", ((NotificationViewHolder) viewHolder).mId);

            // Taken before markAsRead changes the lists that positions are computed from.
            int position = viewHolder.getAdapterPosition();
            ((NotificationViewHolder) viewHolder).markAsRead();

            mAdapter.notifyItemRemoved(position);

            if (mAdapter.getItemCount() == 0) // All notifications were swiped
            {
                mAdapter.notifyDataSetChanged();
                updateEmpty();
            }
        }

        /**
         * dX is negative while the row is dragged left. The red strip covers the exposed area, and
         * the label is drawn only when there is room for it.
         */
        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            View itemView = viewHolder.itemView;

            if (dX < 0)
            {
                // Current x of the row's moving right edge, clamped below so it never goes left of
                // the row's resting left edge.
                int rightEdge = (int) (itemView.getRight() + dX);

                int left = Math.max(rightEdge, itemView.getLeft());
                String text = StringsLocalizer.localize("Delete");

                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                // 35 raw pixels, not scaled for density.
                textPaint.setTextSize(35);
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(StyleGuide.TYPEFACE.DEFAULT);

                // Vertical centre of the row plus half the text size, used as the baseline. For a
                // row from 100 to 300 that is 200 + 17 = 217.
                int textY = (int) ((viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2.0) + (textPaint.getTextSize() / 2.0f));

                // Starts 20 px left of the exposed edge and runs to the row's right side.
                background.setBounds(left - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);
                // The label is drawn only while the strip starts right of x = 200.
                if (left > 200)
                {
                    c.drawText(text, left + margin, textY, textPaint);
                }
            }
            else
            {
                // Empties the strip's bounds when the row is not dragged left.
                background.setBounds(0, 0, 0, 0);
            }
        }
    }
}
