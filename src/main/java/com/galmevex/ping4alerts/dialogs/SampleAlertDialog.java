/*
 * A dialog preference that sends a sample alert once the user closes it with the positive button.
 */
package com.galmevex.ping4alerts.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;

public class SampleAlertDialog extends DialogPreference {

    Context mContext;

    public SampleAlertDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // Dismissing with the negative button sends nothing. The alert is sent with the
        // application context from GlobalState, not the stored mContext.
        if (positiveResult) {
            // send a sample alert
            Globals.sendSampleAlert(GlobalState.getAppContext());
        }
    }

}
