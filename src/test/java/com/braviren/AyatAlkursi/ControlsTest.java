/*
 * Checks two custom controls under Robolectric. One test checks that a ColumnGridLayoutManager
 * changes its span count to fit the width its RecyclerView gets after layout, including after the
 * view is detached and attached again. The other checks that a CustomCheckboxPreference lets a
 * long title run onto several lines. Each test builds its views by hand, lays them out, and reads
 * the result back from the view objects.
 */
package com.braviren.AyatAlkursi;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.braviren.AyatAlkursi.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void gridAdaptsItsColumnsToTheWidthAfterLayout() {
        // setup() takes the activity through create, start and resume, so a content view set
        // afterwards is attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // Twice the 320 px screen: columns of about a third of the screen give 6.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(640, ViewGroup.LayoutParams.MATCH_PARENT));
        // Layout passes are posted to the main looper, and idling it runs them so the width and
        // span count are final before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Checking the width first makes sure that a wrong span count points at the layout manager
        // and not at a wrong width from the layout params.
        assertEquals(640, recyclerView.getWidth());
        assertEquals(6, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        // Attached again, it still starts from the base of 3.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(640, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    // Lines are broken only where Robolectric measures text for real.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void checkboxPreferenceTitleWraps() {
        // The preference is built in the theme chain the app uses: AppTheme, then the
        // preferenceTheme resource that AppTheme names, layered on top of it.
        ContextThemeWrapper appTheme = new ContextThemeWrapper(app(), R.style.AppTheme);
        TypedValue preferenceTheme = new TypedValue();
        appTheme.getTheme().resolveAttribute(android.support.v7.preference.R.attr.preferenceTheme, preferenceTheme, true);
        ContextThemeWrapper context = new ContextThemeWrapper(appTheme, preferenceTheme.resourceId);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        // Longer than the 320 px row can show on one line.
        preference.setTitle(new String(new char[40]).replace("\0", "Ayat al-Kursi "));

        FrameLayout parent = new FrameLayout(context);
        // Inflating against a parent with attachToRoot false applies the layout's params without
        // adding the view to anything.
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), parent, false);
        // Binding copies the preference's title into the row's views, which the test then reads
        // back.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // The row is exactly 320 px wide with no height limit, so the title can grow to as many
        // lines as it needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 320, view.getMeasuredHeight());

        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.getLineCount() > 1);
    }
}
