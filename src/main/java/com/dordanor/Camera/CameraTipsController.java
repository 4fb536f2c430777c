package com.dordanor.Camera;

import android.content.Context;
import android.view.View;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;

/**
 * The scanning tips, shown full screen from the camera's help button. The same page is the
 * side menu's tips dialog (CameraNew.CameraTipsDialog), built by createTipsMemo.
 */
public class CameraTipsController extends Controller
{
    public CameraTipsController(BaseActivity activity)
    {
        super(activity);

        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setNavigationBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    /**
     * The tips page from memos/camera_tips.json. Its close and "Got it" actions run onClose.
     */
    public static NataliTaliMemo createTipsMemo(Context context, final Runnable onClose)
    {
        String json = AssetsUtils.loadJsonFromAssets(context, "memos/camera_tips.json");
        NataliTaliMemo memo = new NataliTaliMemo(context, json, new NataliTaliMemo.OnActionListener()
        {
            @Override
            public void onAction(String action)
            {
                onClose.run();
            }
        });
        memo.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        return memo;
    }

    @Override
    protected View createView()
    {
        NataliTaliMemo memo = createTipsMemo(getActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                ControllerStack stack = getControllerStack();
                if (stack != null)
                {
                    stack.pop();
                }
            }
        });
        applyDefaultViewPadding(memo);

        return memo;
    }
}
