/*
 * Checks how AspectRatioImageView sizes itself under measure specs, using a 400x300 drawable so
 * the 4:3 ratio makes the expected numbers easy to derive. Each test inflates a view from
 * positional XML attributes, measures it and compares the "WxH" string. The first attribute picks
 * the mode, and the optional ratios and reference id bound the size by an ancestor.
 */
package com.torveza.songs.lasthitrs;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    // Inflates the view from XML attributes (name, value pairs) and gives it a 400x300 drawable.
    private static AspectRatioImageView view(final Host host, final String... attrs) {
        final org.robolectric.android.AttributeSetBuilder xml = Robolectric.buildAttributeSet();
        // Values are matched to these ids by position, so callers give them in this order and may
        // stop after any of them.
        final int[] ids = {R.attr.matchRatio, R.attr.widthRatio, R.attr.heightRatio, R.attr.relativeTo};
        for (int i = 0; i < attrs.length; i++) {
            xml.addAttribute(ids[i], attrs[i]);
        }
        final AspectRatioImageView view = new AspectRatioImageView(host.app, xml.build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(300);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(final View view, final int width, final int widthMode, final int height, final int heightMode) {
        // The specs are built from the given sizes and modes, so AT_MOST lets the view take any
        // size up to the bound while EXACTLY fixes it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void oneAxisModeSizesTheOtherAxisFromTheDrawable() {
        final Host host = new Host();
        final AspectRatioImageView width = view(host, "width");
        width.setPadding(10, 10, 10, 10);
        // 180 inside the padding gives 135, plus 20 of padding.
        assertEquals("200x155", measure(width, 200, EXACTLY, 1000, AT_MOST));
        // A fixed height of 150 gives a width of 150 * 400 / 300 = 200.
        assertEquals("200x150", measure(view(host, "height"), 1000, AT_MOST, 150, EXACTLY));
    }

    @Test
    public void bothAxesFitInsideTheSmallerBound() {
        final Host host = new Host();
        // The scale is the smaller of 200 / 400 = 0.5 and 200 / 300 = 0.67, so 400x300 becomes
        // 200x150.
        assertEquals("200x150", measure(view(host, "width|height"), 200, EXACTLY, 200, EXACTLY));
    }

    @Test
    public void ratiosOfTheReferenceAncestorOnlyShrinkTheBounds() {
        final Host host = new Host();
        final FrameLayout ancestor = new FrameLayout(host.app);
        ancestor.setId(R.id.audio_cache_notification);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        final FrameLayout parent = new FrameLayout(host.app);
        ancestor.addView(parent);
        final AspectRatioImageView view = view(host, "width|height", "0.5", "0.2", "@id/audio_cache_notification");
        parent.addView(view);
        // Bounds 200x120 from the ancestor scale the drawable by 0.4.
        assertEquals("160x120", measure(view, 1000, EXACTLY, 1000, EXACTLY));
        // A 100-wide spec is tighter than the ancestor's 200, so the scale becomes min(100 / 400,
        // 120 / 300) = 0.25, giving 100x75.
        assertEquals("100x75", measure(view, 100, EXACTLY, 1000, EXACTLY));
    }

    @Test
    public void missingReferenceAncestorKeepsTheSpecBounds() {
        final Host host = new Host();
        final Activity activity = Robolectric.setupActivity(Activity.class);
        // The activity's content view has no ancestor with this id, so the ratios are ignored and
        // the result matches the plain 200x200 case.
        final AspectRatioImageView view = view(host, "width|height", "0.5", "0.5", "@id/audio_cache_notification");
        activity.setContentView(view);
        assertEquals("200x150", measure(view, 200, EXACTLY, 200, EXACTLY));
    }
}
