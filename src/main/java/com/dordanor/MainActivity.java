/*
 * Sets up the main activity for this app. It starts on a single lazily created MyAlbumsController,
 * creates AlbumController screens for album folders, and adds handling for the family-share deep
 * link. The new-album deep link is routed to the same albums controller instance, so the starting
 * screen and the deep link always act on the same object.
 */
package com.dordanor;

import android.text.TextUtils;

import com.dordanor.Album.AlbumController;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.Utilities.Utils;

import java.io.File;

public class MainActivity extends BaseMainActivity {

    private MyAlbumsController mMyAlbumsController;

    public MyAlbumsController getMyAlbumsController() {
        // Created on first use and then reused, so getStartingController and onNewAlbumDeepLink
        // share one instance.
        if (mMyAlbumsController == null) {
            mMyAlbumsController = new MyAlbumsController(this);
        }

        return mMyAlbumsController;
    }

    @Override
    public void handleDordanorDeepLink(String deepLink, String deepLinkRoot) {
        super.handleDordanorDeepLink(deepLink, deepLinkRoot);

        // The base class handles the link first; the rest of the code matches only the text after
        // the root. Example: root "R" and link "RfamilyShare?banner" give "familyShare?banner",
        // which matches the prefix without regard to case, and the source becomes "banner".
        String link = deepLink.substring(deepLinkRoot.length());
        if (link.toLowerCase().startsWith("familyshare")) {
            String source = null;
            int queryLoc = link.indexOf('?');
            // Requiring '?' before the last character means a link ending in '?' leaves the source
            // null and logs no origin.
            if (queryLoc > -1 && queryLoc < link.length() - 1) {
                source = link.substring(queryLoc + 1);
            }

            if (!TextUtils.isEmpty(source)) {
                EventLogger.logEvent("FAMILYSHARE_SHOW_WITH_ORIGIN", "Origin", source);
            }

            // The code share screen opens for every family-share link, whether or not an origin
            // was logged.
            Utils.openDordanorCodeShare(this);
        }
    }

    @Override
    protected void onNewAlbumDeepLink() {
        getMyAlbumsController().createAlbum();
    }

    @Override
    public Controller getStartingController() {
        return getMyAlbumsController();
    }

    @Override
    public BaseAlbumController createAlbumController(File albumFolder) {
        // Each call builds a new AlbumController for the folder, with null as the third argument.
        return new AlbumController(this, albumFolder, null);
    }
}
