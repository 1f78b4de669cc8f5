/*
 * Builds the app's custom controls in code, with attribute sets made by Robolectric, and draws
 * them with native graphics so their measure, layout and draw paths really run. Some cases only
 * require that drawing does not throw; others read pixels or child bounds from the result. The
 * SwipeLayout cases share a helper that gives the layout two children and a first layout, then
 * drive it with touch events or further draws.
 */
package com.melmevia.ctrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.melmevia.R;
import com.melmevia.ShopApiTestBase;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The controls that no screen builds the way these cases do: made in code or with other attributes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest extends ShopApiTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Exact measure specs force the given size whatever the view's own layout params ask for. The
     * bitmap starts fully transparent, so every painted pixel differs from a fresh one.
     */
    private static Bitmap draw(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    @Test
    public void imageRadioButtonMadeInCodeKeepsItsAttributesAndDraws() {
        // The text attribute must reach mButtonText through the three-argument constructor. The
        // second control, made with only a context, needs just to draw without throwing.
        ImageRadioButton b = new ImageRadioButton(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.Text, "Cart").build(), 0);
        assertEquals("Cart", b.mButtonText);
        draw(new ImageRadioButton(ctx), 100, 56);
    }

    @Test
    public void imageRadioButtonWithoutTextDraws() {
        draw(new ImageRadioButton(ctx, Robolectric.buildAttributeSet().build()), 100, 56);
    }

    @Test
    public void numButtonMadeInCodeDraws() {
        NumButton b = new NumButton(ctx);
        b.updateNotifyNumber(3);
        draw(b, 60, 60);
        // Both the one-argument and the three-argument constructor with a null attribute set must
        // give a control that can draw.
        draw(new NumButton(ctx, null, 0), 60, 60);
    }

    @Test
    public void numberPickerStepsDownFromZeroByItsStep() {
        NumberPicker np = new NumberPicker(ctx);
        // The current value starts at 0, inside the range, and the first child steps it down by
        // one step of 5.
        np.setRange(-20, 20);
        np.setChangeStep(5);
        np.getChildAt(0).performClick();
        assertEquals(-5, np.getCurrent());
        // The test expects a request for -12 to end at -10, a multiple of the step.
        np.changeCurrent(-12);
        assertEquals(-10, np.getCurrent());
    }

    @Test
    public void numberPickerWrapsFromItsStartToItsEnd() {
        NumberPicker np = new NumberPicker(ctx);
        np.setRange(3, 9);
        np.setAutoRecursive(true);
        // Stepping down from the range's start of 3 wraps to its end of 9 once auto recursion is
        // on.
        np.getChildAt(0).performClick();
        assertEquals(9, np.getCurrent());
    }

    @Test
    public void stateDispViewMadeInCodeDrawsItsSteps() {
        Bitmap bmp = draw(new StateDispView(ctx), 100, 300);
        // Compared with an untouched bitmap of the same size, at least one pixel must have been
        // painted.
        assertFalse(bmp.sameAs(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888)));
    }

    /**
     * The throwaway FrameLayout gives the swipe layout a parent. A 120 px wide child and a
     * full-size child are added, then a first draw at 400 by 100 gives both bounds before the case
     * acts.
     */
    private SwipeLayout swipeLayout(int paddingTop) {
        SwipeLayout s = new SwipeLayout(ctx);
        new FrameLayout(ctx).addView(s);
        s.setPadding(0, paddingTop, 0, 0);
        s.addView(new View(ctx), new FrameLayout.LayoutParams(120, ViewGroup.LayoutParams.MATCH_PARENT));
        s.addView(new View(ctx), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        draw(s, 400, 100);
        return s;
    }

    @Test
    public void swipeLayoutOpenedWithoutAnimationShowsItsSwipeView() {
        SwipeLayout s = swipeLayout(0);
        s.showSwipeView(true, false);
        assertEquals(SwipeLayout.Status.Open, s.getSwipeViewStatus());
        assertEquals(View.VISIBLE, s.getSwipeView().getVisibility());
    }

    @Test
    public void swipeLayoutDraggedSidewaysKeepsItsTopPadding() {
        SwipeLayout s = swipeLayout(10);
        long t = SystemClock.uptimeMillis();
        // Down at x 300, then moves to 280 and 250: a 50 px drag to the left, with a little
        // vertical drift that must not move the surface vertically.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 280, 51, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 250, 52, 0));
        assertEquals(-50, s.getSurfaceView().getLeft());
        assertEquals(10, s.getSurfaceView().getTop());
    }

    @Test
    public void swipeLayoutResizedLaysOutItsSurfaceAtTheNewWidth() {
        SwipeLayout s = swipeLayout(0);
        // Redrawing at 300 px wide after the first layout at 400 must lay the surface out again at
        // the new width.
        draw(s, 300, 100);
        assertEquals(300, s.getSurfaceView().getWidth());
    }

    private static Bitmap red() {
        // A solid red 4 by 4 bitmap, put into mBitmapTag by reflection so no drawable resource is
        // needed.
        Bitmap tag = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        tag.eraseColor(Color.RED);
        return tag;
    }

    @Test
    public void tagImageViewDrawsItsTagAtTheOffsetWithTheGivenSize() {
        TagImageView v = new TagImageView(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.tiv_layout_width, "24px")
                .addAttribute(R.attr.tiv_layout_height, "24px").addAttribute(R.attr.tiv_left, "10px").addAttribute(R.attr.tiv_top, "5px").build());
        ReflectionHelpers.setField(v, "mBitmapTag", red());
        Bitmap bmp = draw(v, 60, 60);
        // With the tag at left 10 and top 5 and sized 24 by 24, the box runs from (10, 5) to (34,
        // 29). The point (30, 25) lies inside it, so it must be red.
        assertEquals(Color.RED, bmp.getPixel(30, 25));
    }

    @Test
    public void tagImageViewMadeInCodeDrawsItsTag() {
        TagImageView v = new TagImageView(ctx);
        ReflectionHelpers.setField(v, "mBitmapTag", red());
        // Without attributes the tag's default box must still cover the point (15, 15).
        assertEquals(Color.RED, draw(v, 60, 60).getPixel(15, 15));
    }

    @Test
    public void bannerInAnotherParentTakesTheImageHeight() {
        // A GridLayout serves as the parent, so the banner runs with layout params of a kind other
        // than those of the screens that use it.
        GridLayout parent = new GridLayout(ctx);
        BannerLayout banner = new BannerLayout(ctx);
        parent.addView(banner);
        banner.initBanner(LayoutInflater.from(ctx), R.layout.banner_promote, R.id.vp_banner_image, R.id.ll_banner_indicator);
        banner.setBannerListener(new BannerLayout.BannerListener() {
            public void onLoadImage(ImageView iv, Object obj) {}
            public void onBannerClicked(int idx, Object obj) {}
        });
        banner.setBannerData(Arrays.asList("one"));
        draw(parent, 400, 400);
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // A 200 by 100 image across the 400 px parent keeps its 2:1 ratio at a height of 200,
        // which is what the banner's layout params must take.
        assertTrue(banner.onBannerImageUpdated(parent, banner.getCurrentSelectedImageView(), new BitmapDrawable(ctx.getResources(), image)));
        assertEquals(200, banner.getLayoutParams().height);
    }
}
