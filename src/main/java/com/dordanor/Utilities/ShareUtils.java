/*
 * Builds the Save, Email and More share actions for an ActionGridView and carries a selection of
 * photos out of the app. When a ShareProvider is given, it does the sharing or saving itself.
 * Otherwise, five photos or fewer are downloaded if needed and sent as file attachments, while
 * larger selections go to CloudUploader.generateShare on a background thread and the returned link
 * or HTML is sent as text. Both intent paths open a system chooser that, on newer platforms,
 * reports the chosen app to IntentChosenBroadcast for logging and the export callback. The Save
 * action and the provider-aware shareToApp also set a shared flag in the user preferences.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ShareUtils {
	/**
	 * A marker value rather than an installed package. When it is passed as packageId, the intent
	 * builders switch to email handling instead of restricting the intent to one app with
	 * setPackage.
	 */
	public static final String PACKAGE_EMAIL				= "send_as_email";

	/**
	 * Preference key that saveSharedOnPrefs sets to true.
	 */
	public static final String PREF_SHARED = "SharedPicture";
	/**
	 * The GDPR note in getShareTitleView uses this same threshold.
	 */
	private static final int MAX_PHOTOS_FOR_DIRECT_SHARE	= 5;
	/**
	 * Counts distinct album ids, not photos. The alert in shareToApp spells this limit out as
	 * literal text, so the constant and the text must change together.
	 */
	private static final int MAX_ALBUMS_PER_SHARE = 10;

	/**
	 * Callback through which performShare hands the generated share JSON to the intent builder,
	 * together with the HTML already converted when HTML was asked for.
	 */
	private interface SharePerformer {
		void doShare(JSONObject shareDetails, Spanned html);
	}

    /**
     * Lets a caller take over sharing and saving; when present, shareToApp and the Save action
     * call it instead of the built-in paths. shareToApp passes it the target, format, message and
     * category but not the photo list, so the provider must track its own selection.
     */
    public interface ShareProvider {
        void shareToApp(String appPackageId, boolean asHTML, String downloadMessage, String category);
        boolean isSaveAllowed();
        String getShareTitle(int selectedCount);
        void save(List<AnnotatedQuad> quads);
    }

	private ShareUtils() {
	}

	/**
	 * The lock check runs first: a locked save goes to the account screen and neither saves nor
	 * records the shared flag. A null or empty selection shows an alert. A read-only app saves at
	 * once; otherwise the email prompt may come first.
	 */
	public static ActionGridView.ActionItem createSaveAction(final BaseMainActivity activity, final ShareProvider shareProvider, final boolean checkLocks) {
		return ActionGridView.createActionItem("Save", "menu/share/save_share",
				new ActionGridView.ActionItemClickListener() {
					@Override
					public void performAction(final List<AnnotatedQuad> photos) {
                        Runnable doSave = new Runnable() {
                            @Override
                            public void run() {
                                if(photos!=null && photos.size()>0) {
                                    saveSharedOnPrefs();
                                    if(Application.get().isReadOnly()) {
                                        savePhotos(shareProvider, photos, activity);
                                    }
                                    else {
                                        askForEmailBeforeSave(shareProvider, photos, activity);
                                    }
                                }
                                else {
                                    showNoSelectionAlert(activity);
                                }
                            }
                        };

                        if(checkLocks && AccountView.checkLocks(AccountView.LockType.SAVE, activity)) {
                            activity.gotoAccountController("CAMERAROLL", true);
                        }
                        else {
                            doSave.run();
                        }
					}
				}, checkLocks ? AccountView.LockType.SAVE : null, true);
	}

	/**
	 * Save comes first when the provider is absent or allows saving, Email appears only when some
	 * app handles message/rfc822 sends, and More is always added. More passes a null packageId so
	 * the chooser lists every matching app. Creation actions add a collage and, except in the mini
	 * app, a video slideshow.
	 */
	public static List<ActionGridView.ActionItem> createShareActionItems(final BaseMainActivity activity, final Album album, final ShareProvider shareProvider, boolean addCreationActions, final boolean checkLocks) {
		List<ActionGridView.ActionItem> actions = new LinkedList<>();
		if (shareProvider==null || shareProvider.isSaveAllowed()) {
			actions.add(createSaveAction(activity, shareProvider, checkLocks));
		}

		if (ShareUtils.isMailClientPresent(activity))
			actions.add(ActionGridView.createActionItem("Email", "menu/share/mail_share", new ActionGridView.ActionItemClickListener() {
				@Override
				public void performAction(final List<AnnotatedQuad> photos) {
					Runnable doShareMail = new Runnable() {
						@Override
						public void run() {
							ShareUtils.shareToApp(shareProvider, activity, album, photos, ShareUtils.PACKAGE_EMAIL, false, null, null);
							// The event is logged after the share has started, with the selection
							// size as its value.
							EventLogger.logEvent("SHARE_MAIL", photos.size());
						}
					};

					if(checkLocks && AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
						activity.gotoAccountController("SHARE", true);
					}
					else {
						doShareMail.run();
					}
				}
			}, checkLocks ? AccountView.LockType.SHARE : null, true));
		actions.add(ActionGridView.createActionItem("More", "menu/share/more_share", new ActionGridView.ActionItemClickListener() {
			@Override
			public void performAction(final List<AnnotatedQuad> photos) {
                Runnable doShareMore = new Runnable() {
                    @Override
                    public void run() {
                        shareToApp(shareProvider, activity, album, photos, null, false, null, null);
                        EventLogger.logEvent("SHARE_UNKNOWN", photos.size());
                    }
                };

				if(checkLocks && AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
					activity.gotoAccountController("SHARE", true);
				}
                else {
                    doShareMore.run();
                }
			}
		}, checkLocks ? AccountView.LockType.SHARE : null, true));

		if(addCreationActions) {
			actions.add(ActionGridView.createCollageAction(activity));
			if(!Application.get().isMiniApp())
				actions.add(ActionGridView.createVideoSlideshowAction(activity));
		}
		return actions;
	}

	private static boolean isPackageInstalled(final Activity activity, String packageId) {
		try {
			activity.getPackageManager().getPackageInfo(packageId, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Asks the package manager for activities that accept ACTION_SEND with message/rfc822; any
	 * match counts as a mail client.
	 */
	private static boolean isMailClientPresent(final Activity activity)
	{
		Intent testIntent = new Intent(Intent.ACTION_SEND);
		testIntent.setType("message/rfc822");
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities( testIntent, 0);

		return (list.size() != 0);
	}

	public static void shareToApp(final ShareProvider shareProvider, final BaseMainActivity activity, final Album album, final List<AnnotatedQuad> quadsToShare, final String packageId, boolean asHTML, final String downloadMessage, final String category) {
		// The shared flag is stored before the provider check, so it is set on both paths and
		// before the share has completed.
		saveSharedOnPrefs();
	    if(shareProvider!=null) {
            shareProvider.shareToApp(packageId, asHTML, downloadMessage, category);
        }
	    else {
            shareToApp(activity, album, quadsToShare, packageId, asHTML, downloadMessage, category);
        }
    }

	/**
	 * Rejects a selection whose photos come from more than MAX_ALBUMS_PER_SHARE distinct albums.
	 * For example, 20 photos from 3 albums go on, while 11 photos from 11 albums stop at the
	 * dialog. A null or empty list shows the no-selection alert.
	 */
	public static void shareToApp(final BaseMainActivity activity, final Album album, final List<AnnotatedQuad> quadsToShare, final String packageId, boolean asHTML, final String downloadMessage, final String category) {
		if (quadsToShare != null && quadsToShare.size() > 0) {
			Set<String> uniqueAlbums = new HashSet<>();
			for(AnnotatedQuad q: quadsToShare) {
                uniqueAlbums.add(q.getAlbumId());
            }
            if(uniqueAlbums.size()>MAX_ALBUMS_PER_SHARE) {
                AlertDialog.Builder builder =  new AlertDialog.Builder(activity);
                builder.setTitle(StringsLocalizer.localize("Too much of a good thing"));
                builder.setMessage(StringsLocalizer.Localize("You can share from up to 10 albums at a time."));
                builder.setPositiveButton(StringsLocalizer.Localize("OK"), null);
                builder.create().show();
                return;
            }
			performShare(activity, album, quadsToShare.toArray(new AnnotatedQuad[0]), asHTML, new SharePerformer() {
				@Override
				public void doShare(JSONObject shareDetails, Spanned html) {
					shareUsingIntent(activity, shareDetails, html, packageId, downloadMessage, category);
				}
			}, packageId);
		} else {
			showNoSelectionAlert(activity);
		}
	}

	/**
	 * Five photos or fewer go out as attachments and never use the performer or asHTML. Six or
	 * more need a generated link, which is built off the main thread while a cancellable loading
	 * fragment is shown.
	 */
	private static void performShare(final BaseMainActivity activity, final Album album, final AnnotatedQuad[] photos, final boolean asHTML, final SharePerformer performer, String packageId) {
		if (photos.length <= MAX_PHOTOS_FOR_DIRECT_SHARE) {
			onDirectSharePhotos(activity, photos, packageId);
		} else {
			// Created on the calling thread, so posted runnables return to that thread's looper,
			// where the fragment is dismissed and the intent is started.
			final Handler handler = new Handler();
			final LoadingFragment loadingFragment = new LoadingFragment();
			// A mutable holder is used because the anonymous classes can capture only final
			// locals; the back listener sets it and the posted runnable reads it.
			class State {
				boolean cancelled = false;
			}
			final State didCancel = new State();
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final JSONObject shareDetails = CloudUploader.getInstance().generateShare(album, photos, asHTML);
					Spanned htmlGot = null;
					// The HTML is converted here on the worker thread, and only when asHTML was
					// requested; otherwise html stays null and shareUsingIntent takes its
					// plain-text path.
					if(shareDetails != null && asHTML) {
						String html = shareDetails.optString("HTML");
						htmlGot = UIUtils.htmlToSpanned(html);
					}
					final Spanned html = htmlGot;
					// Thread.interrupted clears the flag as it tests it. If back has interrupted
					// the thread before this point, nothing is posted and the loading fragment is
					// not dismissed from here.
					if (!Thread.interrupted()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadingFragment.dismissAllowingStateLoss();
								// The cancelled flag is checked again because back may be pressed
								// after the post. A null result without cancellation shows a short
								// failure toast.
								if (shareDetails != null && !didCancel.cancelled)
									performer.doShare(shareDetails, html);
								else {
									if (!didCancel.cancelled) {
										Toast toast = Toast.makeText(activity, StringsLocalizer.Localize("Share failed"), Toast.LENGTH_SHORT);
										toast.show();
									}
								}
							}
						});
					}
				}
			}, "ShareThread");
			// Being a daemon, the worker thread does not keep the process from exiting.
			thread.setDaemon(true);
			loadingFragment.setText(StringsLocalizer.Localize("Preparing a link with your photos..."));
			loadingFragment.setBackDisabled(false);
			loadingFragment.setBackListener(new LoadingFragment.BackListener() {
				@Override
				public void onBack() {
					didCancel.cancelled = true;
					thread.interrupt();
				}
			});
			loadingFragment.show(activity.getSupportFragmentManager(), "PREPARING");
			// Started only after the fragment is shown and its back listener is set, so a quick
			// result or an early back press finds both in place.
			thread.start();
		}
	}

	/**
	 * Builds an ACTION_SEND text share. With HTML, the Spanned becomes the text and the type is
	 * message/rfc822. Without it, the asset share text gets the link appended after a blank line
	 * when the JSON carries a non-empty URL, and a non-null downloadMessage is used as the MIME
	 * type in place of text/plain.
	 */
	private static void shareUsingIntent(Activity activity, JSONObject shareDetails, Spanned html, String packageId, String downloadMessage, String category) {
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, StringsLocalizer.Localize("Invite to my Dordanor moments"));

        if(html!=null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, html);
            emailIntent.setType("message/rfc822");
        }
        else {
            String message = Application.get().getAssetsProvider().getShareText(false);
            String url = shareDetails.optString("URL");
            if (!TextUtils.isEmpty(url)) {
                message = message + "\n\n" + url;
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            emailIntent.setType(downloadMessage== null? "text/plain" : downloadMessage);
        }

		// The email marker replaces the type set above with message/rfc822; any other package id
		// restricts the intent to that app.
		if(packageId!=null) {
			if(packageId.equalsIgnoreCase(PACKAGE_EMAIL)) {
				emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                emailIntent.setType("message/rfc822");
            }
			else
				emailIntent.setPackage(packageId);
		}

		if(category!=null)
			emailIntent.addCategory(category);

		// The chooser reports the picked target to IntentChosenBroadcast through this
		// PendingIntent, mutable so that the chooser can add the chosen component.
		Intent intent;
		// The chooser callback with an IntentSender exists from API 22, so on older releases
		// IntentChosenBroadcast hears nothing from this share. Request code 0 with
		// FLAG_UPDATE_CURRENT reuses one PendingIntent for every share.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent(activity, IntentChosenBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			intent = Intent.createChooser(emailIntent, null, pendingIntent.getIntentSender());
		} else {
			intent = Intent.createChooser(emailIntent, null);
		}
		activity.startActivity(intent);
	}

	/**
	 * Receives the chooser's report of the app that was picked. Any failure reading the chosen
	 * component, including a missing extra, leaves the target as Unknown. The event name comes
	 * from getEventName, so a subclass can log under another name. The receiver then hands
	 * onSuccessfulExport on the current activity to Promise.inMainThread, and that activity must
	 * be a BaseMainActivity or the cast fails.
	 */
	public static class IntentChosenBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String resId = "Unknown";

			try {
				ComponentName componentName;
				componentName = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
				resId = componentName.getPackageName();
			} catch (Exception e) {}

			EventLogger.logEvent(getEventName(), "Target", resId);

			Promise.inMainThread(new Runnable() {
				@Override
				public void run() {
					((BaseMainActivity)BaseActivity.getCurrentActivity()).onSuccessfulExport(true);
				}
			});
		}

		protected String getEventName() {
			return "SHARE_PHOTOS";
		}
	}

	/**
	 * Every photo's full-size extracted path goes to downloadAllFiles, and the loading screen
	 * shows only when at least one of those files is not yet on disk. The callback ignores the
	 * file list it receives and checks each photo again, falling back from the full file to thumb2
	 * and then to the thumb, which is added without checking that it exists.
	 */
	private static void onDirectSharePhotos(final BaseMainActivity activity, final AnnotatedQuad[] photos, final String packageId) {
		ArrayList<String> photosToDownload = new ArrayList<>();
		boolean anyMissing = false;
		for (AnnotatedQuad photo : photos) {
			String filename = photo.getExtractedFile();
			photosToDownload.add(filename);
			if (!new File(filename).exists())
				anyMissing = true;
		}
		if (anyMissing)
			LoadingFragment.showLoading(activity.getSupportFragmentManager());
		CloudUploader.getInstance().downloadAllFiles(photosToDownload, new CloudUploader.MultiFileDownloadCallback() {
			@Override
			public void afterDownload(List<String> files) {
				// closeLoading runs even when showLoading was skipped because nothing was missing.
				LoadingFragment.closeLoading(activity.getSupportFragmentManager());
				List<String> toShare = new ArrayList<>();
				for (AnnotatedQuad photo: photos) {
					if (new File(photo.getExtractedFile()).exists())
						toShare.add(photo.getExtractedFile());
					else if (new File(photo.getExtractedThumb2File()).exists())
						toShare.add(photo.getExtractedThumb2File());
					else
						toShare.add(photo.getExtractedThumbFile());
				}
				directShare(activity, toShare, packageId);
			}
		});
	}

	/**
	 * Sends the files as content URIs and grants read permission to the receiving app. The
	 * authority is the app package name plus .provider, which must match the FileProvider declared
	 * for the app. The whole build runs inside one try, so a failure such as a path outside the
	 * provider's roots only logs a warning and no chooser opens.
	 */
	private static void directShare(Activity activity, final List<String> files, final String packageId) {
		final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		try {
			ArrayList<Uri> lstAttachment = new ArrayList<>();

			String message = Application.get().getAssetsProvider().getShareText(true);

			for (String file: files) {
				Uri uri = FileProvider.getUriForFile(activity,
						activity.getApplicationContext().getPackageName() + ".provider",
						new File(file));
				lstAttachment.add(uri);
			}

			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, lstAttachment);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			intent.putExtra(Intent.EXTRA_SUBJECT, Application.get().getLocalizedString(R.string.share_subject));
			intent.putExtra(Intent.EXTRA_TEXT, message);
			intent.setType("image/jpeg");

			if(packageId!=null) {
				if(packageId.equalsIgnoreCase(PACKAGE_EMAIL)) {
					intent.setData(Uri.parse("mailto:")); // only email apps should handle this
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
					intent.setType("message/rfc822");
				}
				else
					intent.setPackage(packageId);
			}

			// Follows the same chooser callback rule as shareUsingIntent; on older releases this
			// path logs SHARE_EXTRACTED_API21 instead, since no chosen-app report will come.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent(activity, IntentChosenBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				Intent chooserIntent = Intent.createChooser(intent, null, pendingIntent.getIntentSender());
				activity.startActivity(chooserIntent);
			} else {
				EventLogger.logEvent("SHARE_EXTRACTED_API21");
				Intent chooserIntent = Intent.createChooser(intent, null);
				activity.startActivity(chooserIntent);
			}
		} catch (Exception e) {
			Log.w("ShareUtils", "Error sharing: " + e.getMessage());
		}
	}

	private static void showNoSelectionAlert(Activity activity) {
		AlertDialog.Builder builder =  new AlertDialog.Builder(activity);
		builder.setMessage(StringsLocalizer.Localize("Please select the photos you\u2019d like to share first"));
		builder.setPositiveButton(StringsLocalizer.Localize("OK"), null);
		builder.create().show();
	}

	/**
	 * Builds the list-header view from JSON for NataliTaliMemo. It holds one text item with the
	 * title, colored TEXT_SECONDARY when nothing is selected and PRIMARY otherwise, plus the link
	 * note when it applies. The note texts pass through String.format a second time, so they must
	 * not contain a bare percent sign.
	 */
	public static View getShareTitleView(ShareProvider provider, Context context, int quadsCount) {
		String color = quadsCount==0? "TEXT_SECONDARY" : "PRIMARY";
		String text = provider!=null? provider.getShareTitle(quadsCount) : getShareTitle(quadsCount);
		// The GDPR link note shows only in GDPR countries and for more than
		// MAX_PHOTOS_FOR_DIRECT_SHARE photos, when the share goes out as a link. The title text
		// is concatenated into the JSON as is.
		String json = "{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"" + text + "\", \"Style\" : \"item\", \"TextColor\" : \"" + color + "\" } " +
				(GDPRForms.isGDPRCountry(context)&&quadsCount>MAX_PHOTOS_FOR_DIRECT_SHARE ? (String.format(",  { \"Type\" : \"Text\", \"Text\" : \"" +
						String.format("%s <u>%s</u>", StringsLocalizer.localize("Please note: Anyone with your shared photos link will be able to access and view your photos."), StringsLocalizer.localize("Learn more"))
						+ "\", \"Link\" : \"%s\", \"Style\" : \"s\" } ] }", GDPRForms.GDPR_TERMS_LINK)) : "] }");
		NataliTaliMemo shareTitleView = new NataliTaliMemo(context, json, null);
		shareTitleView.setBackgroundColor(Color.WHITE);
		return shareTitleView;
	}

	/**
	 * Two or more photos give the counted form, one gives the singular, and zero or a negative
	 * count gives the neutral prompt. For example, 3 yields the localized "Share %d photos via"
	 * filled with 3.
	 */
	public static String getShareTitle(int quadsCount) {
		if(quadsCount>1)
			return StringsLocalizer.localize("Share %d photos via", quadsCount);
		else if(quadsCount>0)
			return StringsLocalizer.Localize("Share photo via");
		else
			return StringsLocalizer.Localize("Choose how to share");
	}

	public static void saveSharedOnPrefs() {
		Library.getDefaultUserPrefs().put(PREF_SHARED, true);
		Library.getDefaultUserPrefs().flush();
	}

	/**
	 * The prompt shows only when no user email is known and the email-given flag was never set.
	 * Only the first callback sets that flag, so a prompt closed through the dismiss listener can
	 * appear again on the next save. Both the callback and the listener close the prompt and then
	 * save the photos.
	 */
	public static void askForEmailBeforeSave(final ShareProvider shareProvider, final List<AnnotatedQuad> photos, final BaseMainActivity activity) {
        final String emailGivenPref = "EmailGivenForSave";
		boolean emailGiven = Library.getDefaultUserPrefs().getBoolean(emailGivenPref, false);
		String mail = CloudUploader.getUserMail();
		if (TextUtils.isEmpty(mail) && !emailGiven) {
			AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), "main/mail_register",
					"Save your photo(s)", "Access your photos on your computer, too. Enter your email to continue.", "Skip",
					new Runnable() {
						@Override
						public void run() {
                            Library.getDefaultUserPrefs().put(emailGivenPref, true);
                            Library.getDefaultUserPrefs().flush();

							PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
							savePhotos(shareProvider, photos, activity);
						}
					},
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
							savePhotos(shareProvider, photos, activity);
						}
					},
                    "CAMERAROLL", true);
		}
		else {
			savePhotos(shareProvider, photos, activity);
		}
	}

    /**
     * A provider, when present, does the saving; without one, PhotoUtils saves the photos for the
     * activity.
     */
    private static void savePhotos(ShareProvider shareProvider, List<AnnotatedQuad> photos, final BaseMainActivity activity) {
        if(shareProvider!=null)
            shareProvider.save(photos);
        else
            PhotoUtils.savePhotos(activity, photos);
    }
}
