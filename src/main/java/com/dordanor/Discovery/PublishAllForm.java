/*
 * A full-screen form that collects an email and names, asks for consent, then publishes the user's
 * whole library. generateInitMemo builds the form from a JSON layout filled with the current
 * account values, and its CREATE action calls publishAll. publishAll saves the email through
 * AccountView, then the names, then shows the confirmation dialog. Agreeing pops the top
 * controller and runs doPublishAll, which publishes on a worker thread behind a loading screen. UI
 * steps are posted to mMainThreadHandler, and mProgressController holds the loading screen between
 * showProgress and closeProgress.
 */
package com.dordanor.Discovery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.dordanor.Account.AccountView;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.WindowLayout;

import org.json.JSONObject;

public class PublishAllForm extends FrameLayout {

    CloudUploader mCloudUploader;
    Controller mParentController;
    /**
     * Holds the pushed loading screen; it is assigned inside the posted push and cleared by
     * closeProgress.
     */
    LoadingController mProgressController;
    Handler mMainThreadHandler;
    /**
     * The form currently shown; the action listener reads the field texts back from it by tag when
     * a button is tapped.
     */
    NataliTaliMemo mCurMemo;

    public PublishAllForm(Context context,
                          CloudUploader cloudUploader,
                          Controller parentController ) {
        super(context);

        mCloudUploader = cloudUploader;
        mParentController = parentController;

        // A clickable view consumes touches, so taps on the empty parts of the form do not reach
        // views underneath.
        super.setClickable(true);

        // Bound to the looper of the thread that builds the view, so every posted step runs there
        // in the order it was posted.
        mMainThreadHandler = new Handler();

        setBackgroundColor(0xFFFBF9F4);

        // Must come after the fields are set, since the layout reads the account values from
        // mCloudUploader and the padding from mParentController.
        generateInitMemo();

    }

    void showProgress() {
        // Returns early while a loading screen is held, but the field is only set once the posted
        // push runs.
        if (mProgressController != null) return;
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                LoadingController lcontroller = new LoadingController(mParentController.getActivity());
                // Copies the toolbar state of the screen underneath so the overlay does not change
                // it; back is disabled so the user cannot leave mid-publish.
                lcontroller.setToolbarVisible(mParentController.getActivity().getControllerStack().getTopController().getToolbarVisible());
                lcontroller.setBackDisabled(true);
                lcontroller.setScreenOverlay(true);
                mParentController.getActivity().getControllerStack().push(lcontroller, ControllerStack.fadeTransition());
                mProgressController = lcontroller;
            }
        });
    }

    /**
     * The check runs in the posted runnable, behind showProgress's push, so a loading screen
     * whose push has not run yet at the call is still found and taken down.
     */
    void closeProgress() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressController == null) return;
                // Pops only when the loading screen is still on top, so another controller pushed
                // over it is left alone; the reference is cleared either way.
                if (mParentController.getActivity().getControllerStack().getTopController() == mProgressController){
                    mParentController.getActivity().getControllerStack().pop();
                }
                mProgressController = null;
            }
        });
    }

    void doPublishAll() {

        // Marks the account with PublishAll set to 1; any exception here is swallowed and
        // publishing still goes ahead.
        JSONObject different = new JSONObject();
        try {
            different.put("PublishAll", 1);
            mCloudUploader.updateUserDetailsAsync(different);
        }
        catch (Exception e) {
        }

        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The 100 ms pause and the publish both run on the worker thread, so the main
                // thread stays responsive.
                try { Thread.sleep(100); } catch (Exception e) {}
                Library.getDefault().publishAll(1);
                // closeProgress and the popup are posted to the same handler in this order, so the
                // loading screen comes down before the Done message appears.
                closeProgress();
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        PopupMessageController.show(
                                mParentController.getActivity(),
                                "Main/done_main",
                                "Done!",
                                "You can always change this later in your Profile settings or by tapping the diamond icon on any photo.",
                                "Close",
                                null,
                                null);

                    }
                });
            }
        }).start();
    }

    void showAreYouSure() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Takes down any loading screen before the dialog is shown.
                closeProgress();
                AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
                ab.setTitle(StringsLocalizer.Localize("Are you sure?"));
                // The localized text marks line breaks with <br>, which become newlines for the
                // dialog.
                ab.setMessage(StringsLocalizer.localize("Submitting photos to Discover means they will be visible to and searchable by Dordanor users and the world.<br>You can always change this later in your Profile settings.").replaceAll("<br>", "\n"));
                ab.setPositiveButton(StringsLocalizer.localize("I agree"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Pops the top controller first, then posts doPublishAll so publishing
                        // starts on a later message after the pop.
                        mParentController.getControllerStack().pop();
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doPublishAll();
                            }
                        });

                    }
                }).setNegativeButton(StringsLocalizer.localize("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog diag = ab.create();
                diag.show();
            }
        });
    }


    /**
     * Hides the keyboard, then saves the email; only in the callback of changeUserMail are the
     * names saved and the confirmation shown.
     */
    void publishAll(final String mail, final String firstname, final String lastname) {

        clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        AccountView.changeUserMail(mParentController.getActivity(), mCloudUploader, mail, new Runnable() {
            @Override
            public void run() {
                // A failure to build or send the name update is swallowed, and the confirmation is
                // still shown.
                JSONObject different = new JSONObject();
                try {
                    different.put("FirstName", firstname);
                    different.put("LastName", lastname);
                    mCloudUploader.updateUserDetailsAsync(different);
                } catch (Exception e) {}

                EventLogger.logEvent("DISCOVER_PUBLISHALL_AREYOUSURE");
                showAreYouSure();
            }
        }, null);
    }


    void generateInitMemo() {

        // The three %s slots take the account email, first name and last name through safeString;
        // the tags MAIL, FIRST_NAME and LAST_NAME are the ones the action listener reads back, and
        // CREATE is the tag of the submit button.
        String code = String.format("{ \"Title\" : { \"Text\" : \"Submit your photos\", \"ShowClose\" : \"YES\", \"PrimaryColor\" : \"YES\" }, \"Scroll\" : [ { \"Type\" : \"Image\", \"Image\" : \"Images/submit_to_discover.jpg\", \"MaxHeight\" : 0.26 }, { \"Type\" : \"MidSpace\"}, { \"Type\" : \"Text\", \"Text\" : \"Let’s make history together!\", \"Style\" : \"h\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Your photos can play a key role in the growing visual archive of Dordanor.\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Align\" : \"Center\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"ButtonsTable\", \"Buttons\" : [{ \"Type\" : \"TextField\", \"Align\" : \"Center\", \"Placeholder\" : \"First Name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" },{ \"Type\" : \"TextField\", \"Align\" : \"Center\", \"Placeholder\" : \"Last Name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" } ] },{ \"Type\" : \"BigSpace\"},{ \"Type\" : \"ActionButton\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\", \"Text\" : \"Submit my photos\", \"Tag\" : \"CREATE\" },{ \"Type\" : \"BigSpace\"}] }",
                NataliTaliMemo.safeString(mCloudUploader.getUserMail()),
                NataliTaliMemo.safeString(mCloudUploader.getUserFirstName()),
                NataliTaliMemo.safeString(mCloudUploader.getUserLastName()));


        NataliTaliMemo memo = new NataliTaliMemo(getContext(), code, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // Tags compare case-insensitively; CLOSE pops the top controller, CREATE submits
                // the three field texts, and any other tag does nothing.
                if(tag.equalsIgnoreCase("CLOSE")) {
                    mParentController.getControllerStack().pop();
                } else if(tag.equalsIgnoreCase("CREATE")) {
                    publishAll(mCurMemo.getTextFromTextField("MAIL"), mCurMemo.getTextFromTextField("FIRST_NAME"), mCurMemo.getTextFromTextField("LAST_NAME"));
                }
            }
        });

        // Logged each time the form is built, which happens once per constructed view.
        EventLogger.logEvent("DISCOVER_PUBLISHALL_SHOW");

        // Assigned before the view is added, because the listener reads mCurMemo only when an
        // action fires.
        mCurMemo = memo;
        // Bottom padding covers the navigation bar, so the last items stay reachable above it.
        memo.setPadding(0,0,0, mParentController.getWindowLayout().getNavigationHeight());

        addView(memo);
    }

}
