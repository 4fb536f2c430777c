/*
 * Settings side-menu page with three options: the photo cropping animation, the automatic photo
 * filter, and cloud-only storage. getMemoJson reads each current state as "On"/"Off" text and
 * fills the settings template with them. Each tag handler shows a popup, writes the new value when
 * its action is confirmed, and refreshes the memo by calling getMemoJson again, so the labels
 * follow the stored values. The cloud-only option can be activated here but not turned off: once
 * it is active, its popup only has a Close button.
 */
package com.dordanor.SideMenu;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;

public class SettingsFragment extends SideMenuBaseFragment {

    public SettingsFragment(SideMenuCallbacks callback) {
        super(callback);
    }

    @Override
    protected View getTitleView() {
        return getDefaultTitleLabel("Settings");
    }

    @Override
    protected String getMemoJson() {
        // NoAutoFilter is stored in inverted form: 1 means the filter is off, so 1 gives "Off",
        // and 0 or a missing value gives "On".
        String autoFilterState = (Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1) ? "Off" : "On";
        String fancyAnimState = (Library.getDefaultUserPrefs().getBoolean("FancyAnim", false)) ? "On" : "Off";
        String cloudOnlyState = (CloudUploader.getCloudOnly()) ? "On" : "Off";
        // The arguments go in the order animation, filter, cloud-only, not the order computed
        // above. The template's placeholders must match this order.
        return AssetsUtils.loadJsonFromAssets(requireActivity(), "memos/settings.json", fancyAnimState, autoFilterState, cloudOnlyState);
    }

    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {
        // The fragment manager is captured once, when the listener is built, and every handler
        // uses that same instance later.
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        // The with-data listener passes the sending memo along, so each handler can refresh that
        // memo after a change.
        return new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo sender, String tag) {
                if (tag.equalsIgnoreCase("ANIM")) {
                    switchFancyAnimOnOff(fragmentManager, sender);
                } else if (tag.equalsIgnoreCase("FILTER")) {
                    switchAutoFilterOnOff(fragmentManager, sender);
                } else if (tag.equalsIgnoreCase("CLOUDONLY")) {
                    cloudOnly(fragmentManager, sender, requireContext());
                }
            }
        };
    }

    private void switchFancyAnimOnOff(final FragmentManager fragmentManager, final NataliTaliMemo sender) {
        // The current value is captured when the popup opens, and confirming stores its negation.
        // Example: false shows "Turn on", and confirming stores true.
        final boolean fancy = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/photo_cropping_animation", "Want to see the magic?",
                "Photo cropping animation shows you real-time photo detection and cropping as you scan.",
                (fancy ? "Turn off" : "Turn on"), "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Library.getDefaultUserPrefs().put("FancyAnim", !fancy);
                sender.refreshContent(getMemoJson());
            }
        });
    }

    /**
     * When cloud-only is already active, the popup is informational only. Otherwise the savings
     * are computed on a new thread while a loading screen is shown.
     */
    public void cloudOnly(final FragmentManager fragmentManager, final NataliTaliMemo sender, final Context context) {
        if (CloudUploader.getCloudOnly()) {
            PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/cloud_freespace", "Free up space on this device",
                    "The space saving process has been activated on this device, and is working in the background. Please note that deleting a photo in the app will result in the deletion of its backup copy as well.",
                    null, "Close", null);
        } else {
            LoadingFragment.showLoading(fragmentManager);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    long size = Library.getDefault().calcCloudOnlyStorageSaving();
                    // Integer division by 1024*1024 turns bytes into whole megabytes and truncates
                    // the rest. For example, 5,500,000 bytes gives 5 MB.
                    size = size / 1048576; //mb

                    try {
                        // A fixed half-second pause before the loading screen closes. An
                        // interruption is ignored.
                        Thread.sleep(500);
                    } catch (Exception ex) {}

                    final String finalMessage = String.format("%s<br><br>%s", StringsLocalizer.localize("Photos are compressed to reduce storage use on this device. They remain backed up in full size on the cloud. Deleting a photo in the app will result in the deletion of its backup copy as well."), StringsLocalizer.localize("You can save: %dMB", size));

                    // closeLoading is called from the worker thread, before the result popup is
                    // posted to the UI thread.
                    LoadingFragment.closeLoading(fragmentManager);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/cloud_freespace", "Free up space on this device",
                                    finalMessage, "Activate space saving process", "Close", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Activation requires a signed-in, unexpired cloud
                                            // account. Otherwise the user is sent to the account
                                            // controller with the "FREESPACE" source.
                                            if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired()) {
                                                CloudUploader.getInstance().activateCloudOnly();
                                                sender.refreshContent(getMemoJson());
                                                EventLogger.logEvent("ACCOUNT_CLOUD_ONLY");
                                            } else {
                                                ((BaseMainActivity)context).gotoAccountController("FREESPACE", true);
                                            }
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }
    }

    private void switchAutoFilterOnOff(final FragmentManager fragmentManager, final NataliTaliMemo sender) {
        // useFilter is expected to be 0 or 1, so 1 - useFilter flips it. Example: 0 (filter on)
        // stores 1, and the turn-off event is logged.
        final int useFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0);

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/filter", "Automatic photo filter",
                "By default, the app applies an enhancement filter to your scanned photos. Choose this option if you want to disable this automatic setting.",
                useFilter == 1 ? "Turn on" : "Turn off", "Close", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (useFilter == 0) {
                            EventLogger.logEvent("ACCOUNT_TURN_OFF_AUTO_FILTER");
                        }

                        Library.getDefaultUserPrefs().put("NoAutoFilter", 1 - useFilter);
                        sender.refreshContent(getMemoJson());
                        // Algo is updated from the value just written, which is read back from
                        // preferences after the memo refresh.
                        Algo.setNoAutoFilter(Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1);
                    }
                }, null);
    }
}
