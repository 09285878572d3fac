/*
 * A non-cancelable, untitled dialog fragment that shows whichever layout resource ID was passed to
 * newInstance.
 */
package com.mz.jix;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SplashDialog extends DialogFragment 
{
    public static final String TAG = "jix";


    public static final SplashDialog newInstance(int layoutId)
    {
        SplashDialog f = new SplashDialog();

        Bundle bundle = new Bundle();
        // The ID travels in the arguments bundle, which the fragment framework restores when it
        // recreates the fragment.
        bundle.putInt("layoutId", layoutId);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, getTheme());

        int layoutId = getArguments().getInt("layoutId");

        View v = inflater.inflate(layoutId, container, false);

        // A failed inflation is only logged; the null view is still returned.
        if(v == null) Core.loge("Failed to create view for layout ID: " + layoutId);

        return v;
    }
}
