/*
 * Builds AspectRatioImageView instances from Robolectric attribute sets and gives each a
 * ShapeDrawable whose only size is the intrinsic size set here. The tests then measure each view
 * under AT_MOST, EXACTLY or UNSPECIFIED specs and check the measured width and height. The cases
 * cover both flags together, one flag alone, no flags, no intrinsic size, and a ratio taken from a
 * named ancestor.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A null argument leaves that attribute out. The flags string, such as "width|height", names
     * the dimensions the view may adjust.
     */
    private AspectRatioImageView view(String flags, String widthRatio, String parent) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (flags != null) attrs.addAttribute(R.attr.adjustDimensions, flags);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (parent != null) attrs.addAttribute(R.attr.ratioParent, parent);
        return new AspectRatioImageView(activity, attrs.build());
    }

    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    /**
     * AT_MOST gives only upper bounds, so the view is free to come out smaller than either one.
     */
    private static void measure(AspectRatioImageView v, int width, int height) {
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothDimensionsScaleByTheSmallerRatio() {
        // 200x100 in 300x300: the width allows a factor of 300/200 = 1.5 and the height allows
        // 300/100 = 3. The smaller factor, 1.5, gives 300x150.
        AspectRatioImageView v = view("width|height", null, null);
        v.setImageDrawable(drawable(200, 100));
        measure(v, 300, 300);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());

        // In a scrolling container the unbounded width sets no limit, so the height does.
        v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // With the width unspecified only the height factor, 3, applies, giving 600x300.
        assertEquals(600, v.getMeasuredWidth());
        assertEquals(300, v.getMeasuredHeight());
    }

    @Test
    public void oneDimensionFollowsTheOther() {
        // With only the width flag, the height follows a width of 300: 300 * 100 / 200 = 150.
        AspectRatioImageView width = view("width", null, null);
        width.setImageDrawable(drawable(200, 100));
        measure(width, 300, 1000);
        assertEquals(150, width.getMeasuredHeight());

        // With only the height flag, the width follows a height of 50: 50 * 200 / 100 = 100.
        AspectRatioImageView height = view("height", null, null);
        height.setImageDrawable(drawable(200, 100));
        measure(height, 1000, 50);
        assertEquals(100, height.getMeasuredWidth());
    }

    @Test
    public void withoutIntrinsicSizeOrFlagsTheSpecStands() {
        // With no intrinsic size, or with no flags at all, the view takes the EXACTLY sizes of
        // 120x80 unchanged.
        AspectRatioImageView sizeless = view("width|height", null, null);
        sizeless.setImageDrawable(new ShapeDrawable());
        sizeless.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(120, sizeless.getMeasuredWidth());
        assertEquals(80, sizeless.getMeasuredHeight());

        AspectRatioImageView plain = view(null, null, null);
        plain.setImageDrawable(drawable(200, 100));
        plain.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(120, plain.getMeasuredWidth());
        assertEquals(80, plain.getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorCapsTheSize() {
        // The ancestor is 400 wide and has the id that ratioParent names. A widthRatio of 0.5 caps
        // the view at 0.5 * 400 = 200, so the 100x100 drawable stops at 200x200 even though the
        // spec allows 1000.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView v = view("width|height", "0.5", "@id/recycler");
        ancestor.addView(v);
        v.setImageDrawable(drawable(100, 100));
        measure(v, 1000, 1000);
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(200, v.getMeasuredHeight());
    }
}
