/*
 * Builds an AspectRatioImageView from a Robolectric attribute set with both ratios 0.5 and a
 * 200x100 shape drawable. It then measures the view under given specs and compares the measured
 * size as one "WxH" string. Two tests also put the view inside a FrameLayout carrying the id that
 * ratioViewId names, or leave that id out of the hierarchy.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * AspectRatioImageView sizes a 200x100 image by its mode, and a ratio view caps the space.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int EXACTLY = MeasureSpec.EXACTLY, AT_MOST = MeasureSpec.AT_MOST;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void mode1TakesTheHeightFromTheWidth() {
        // A width of exactly 300 gives 300 × 100 / 200 = 150 high, below the 1000 cap.
        assertSize(300, 150, measure(view("1", null), EXACTLY, 300, AT_MOST, 1000));
    }

    @Test
    public void mode2TakesTheWidthFromTheHeight() {
        // A height of exactly 300 gives 300 × 200 / 100 = 600 wide, within 1000.
        assertSize(600, 300, measure(view("2", null), AT_MOST, 1000, EXACTLY, 300));
    }

    @Test
    public void mode3FitsBothWithinTheSpace() {
        // Width first gives 400x200. Height first would need 600x300, which is wider than 400, so
        // the width limits.
        assertSize(400, 200, measure(view("3", null), AT_MOST, 400, AT_MOST, 300));
    }

    @Test
    public void ratioViewCapsTheSpace() {
        // Half of a 1000x1000 ratio view leaves 500x500 for the image.
        AspectRatioImageView view = view("3", "@id/recycler");
        FrameLayout ratioView = new FrameLayout(activity);
        ratioView.setId(R.id.recycler);
        ratioView.addView(view);
        // The layout params give the ratio view 1000x1000 as its size.
        activity.setContentView(ratioView, new ViewGroup.LayoutParams(1000, 1000));
        // Within 500x500 the 2:1 image is bound by width: 500 wide, 250 high.
        assertSize(500, 250, measure(view, AT_MOST, 1000, AT_MOST, 1000));
    }

    @Test
    public void ratioViewMissingFromTheParentsLeavesTheSpace() {
        // The walk up reaches the window's root, whose parent is not a View.
        AspectRatioImageView view = view("3", "@id/recycler");
        activity.setContentView(view);
        // With no ratio view the full 1000x1000 space holds the image at 1000x500.
        assertSize(1000, 500, measure(view, AT_MOST, 1000, AT_MOST, 1000));
    }

    private AspectRatioImageView view(String mode, String ratioViewId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5");
        if (ratioViewId != null) {
            attrs.addAttribute(R.attr.ratioViewId, ratioViewId);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static AspectRatioImageView measure(AspectRatioImageView view, int wMode, int w, int hMode, int h) {
        view.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        // Comparing one string shows both dimensions in a failure message.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
