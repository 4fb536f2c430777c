/*
 * Builds the terms-and-patents side menu page from a JSON template whose <LICENSES> placeholder is
 * filled with one link button per entry in the licenses.json asset.
 */
package com.dordanor.SideMenu;

import android.util.Log;
import android.view.View;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Views.NataliTaliMemo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TermsAndPatentsFragment extends SideMenuBaseFragment
{
    public TermsAndPatentsFragment(SideMenuCallbacks callback) { super(callback); }

    @Override protected View getTitleView()
    {
        return getDefaultTitleLabel("Terms & patents");
    }

    @Override
    protected String getMemoJson()
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("<LICENSES>", getLicensesMemo());
        return AssetsUtils.loadJsonFromAssets(this.getActivity(), "memos/terms_and_patents.json", map);
    }

    private String getLicensesMemo()
    {
        String string = FileUtils.loadStringAsset("licenses.json", requireActivity());
        String ret = "";

        try
        {
            JSONArray array = new JSONArray(string);

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.getJSONObject(i);

                String name = String.format("<u>%s</u>", json.getString("name"));
                if (!json.isNull("copyright"))
                    name += " - " + json.getString("copyright");

                // Each entry is appended as a left-aligned button linking to project_url, ending
                // in a comma so the list splices into the template.
                ret = String.format("%s { \"Type\" : \"Button\", \"Text\" : \"%s\", \"Link\" : \"%s\",  \"Align\": \"Left\" },", ret, name, json.getString("project_url"));

            }
        }
        catch (Exception e)
        {
            // Any read or parse error drops all entries, leaving the placeholder empty rather than
            // holding a partial list.
            Log.d("dev", e.toString());
            return "";
        }

        return ret;
    }

    @Override protected NataliTaliMemo.OnActionListener getMemoActionListener() { return null; }
}
