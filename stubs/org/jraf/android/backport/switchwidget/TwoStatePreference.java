// Stand-in for the switch-widget backport's TwoStatePreference (library not served): hands on to
// the framework's android.preference.TwoStatePreference, which every supported Android has.
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public abstract class TwoStatePreference extends android.preference.TwoStatePreference {
    public TwoStatePreference(Context context) {
        super(context);
    }

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoStatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
