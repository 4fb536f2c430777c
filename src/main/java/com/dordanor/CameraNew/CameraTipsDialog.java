package com.dordanor.CameraNew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.Camera.CameraTipsController;
import com.dordanor.Views.DordanorDialogFragment;

/**
 * The camera's scanning tips as a full-screen dialog, for screens outside the controller stack
 * (the side menu's help page).
 */
public class CameraTipsDialog extends DordanorDialogFragment
{
    public CameraTipsDialog()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return CameraTipsController.createTipsMemo(requireActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                dismiss();
            }
        });
    }
}
