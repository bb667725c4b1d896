/*
 * A checkbox preference that binds its row as usual and then turns off single-line mode on the
 * title view; all four constructors pass their arguments straight to the superclass.
 */
package com.braviren.AyatAlkursi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    // Lets the title wrap over several lines.
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs first, so the title's text and state are bound before its line mode is changed.
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // A row layout without an android.R.id.title view is left unchanged.
        if (textView != null) textView.setSingleLine(false);
    }

}
