/*
 * Measures AspectRatioImageView under Robolectric with attributes built as from XML and a 200x100
 * drawable, a 2:1 ratio. The first test covers the three aspect modes. The second covers a width
 * ratio taken from a named ancestor. Each expected size follows from that ratio and the measure
 * specs given.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with a 200x100 drawable and the given attributes. */
    private AspectRatioImageView view(String mode, String widthRatio, String parentId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        // The ratio and the ancestor id are only added together; a view without them measures from
        // its specs alone.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, parentId);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        // The drawable's intrinsic 200x100 is the ratio the view keeps.
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // The width is fixed and the height is only capped, so the view is free to choose its
        // height.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void measuresToTheDrawablesRatio() {
        // In mode "1" the height follows the width: 300 × 100 / 200 = 150.
        AspectRatioImageView heightFollowsWidth = view("1", null, null);
        measure(heightFollowsWidth, 300, 1000);
        assertEquals(300, heightFollowsWidth.getMeasuredWidth());
        assertEquals(150, heightFollowsWidth.getMeasuredHeight());

        // In mode "2" the width follows the height: 120 × 200 / 100 = 240.
        AspectRatioImageView widthFollowsHeight = view("2", null, null);
        widthFollowsHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
        assertEquals(240, widthFollowsHeight.getMeasuredWidth());
        assertEquals(120, widthFollowsHeight.getMeasuredHeight());

        // In mode "3" both sides are capped at 300; width 300 fits and gives height 150, which is
        // also under 300.
        AspectRatioImageView both = view("3", null, null);
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aNamedAncestorLimitsTheWidth() {
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is the one that the parentId "@android:id/content" names.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("1", "0.5", "@android:id/content");
        // The view must be inside the ancestor so it can find it when measured.
        ancestor.addView(view);
        measure(view, 300, 1000);
        // Half of the ancestor's 400 is 200, less than the spec's 300: the height follows 200.
        assertEquals(100, view.getMeasuredHeight());
    }
}
