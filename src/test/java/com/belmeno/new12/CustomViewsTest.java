/*
 * Robolectric checks on the app's custom views: the launcher's root layout records the canvas
 * bitmap limits into BitmapLimits and then stops drawing, the music controls panel fades out and
 * keeps its GONE visibility through saved state, the about logo sizes itself from its drawable's
 * ratio, and a playlist row's state icon carries an accent tint.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Test
    public void launcherRootRecordsBitmapLimitsOnItsFirstDrawAndStopsDrawing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's root layout is the first child of the activity's content frame.
        MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout)
                ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(root.willNotDraw());
        // A stub canvas reports hardware acceleration and fixed 4096 x 2048 limits, so the
        // recorded values can be checked exactly.
        root.onDraw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        // After its first draw the layout sets willNotDraw, so it is not asked to draw again.
        assertTrue(root.willNotDraw());
        assertEquals(4096, BitmapLimits.maxBitmapWidth);
        assertEquals(2048, BitmapLimits.maxBitmapHeight);
    }

    @Test
    public void musicControlsFadeOutAndKeepTheirVisibility() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SlidingPanel panel = (SlidingPanel) main.getLayoutInflater().inflate(R.layout.music_controls, null);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the looper idle lets the attach and layout
        // work settle before hide.
        main.addContentView(panel, new ViewGroup.LayoutParams(-1, -2));
        shadowOf(Looper.getMainLooper()).idle();

        panel.hide();
        assertEquals(250, panel.getAnimation().getDuration());
        // hide starts a 250 ms animation, so 300 ms of looper time takes it past its end, when the
        // panel becomes GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        LinearLayout restored = (LinearLayout) main.getLayoutInflater().inflate(R.layout.music_controls, null);
        // The saved state is restored into a freshly inflated panel, which must come back GONE
        // rather than the layout's own visibility.
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void aboutLogoTakesItsDrawablesRatio() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing About starts the about activity; it is built from that started intent.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View logo = about.findViewById(R.id.andromo_logo);
        // fit="width": a 160x40 drawable in 400 px of width is 100 px high.
        logo.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, logo.getMeasuredHeight());
    }

    @Test
    public void rowStateIconIsTintedWithTheAccentColour() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null listeners and playlist are enough to create a row view holder; view type 0 and a
        // bare LinearLayout parent are used.
        PlaylistAdapter adapter = new PlaylistAdapter(main, null, null, null, R.layout.audio_list_row_audio193855);
        ImageView state = adapter.onCreateViewHolder(new LinearLayout(main), 0).state;
        assertTrue(state instanceof TintableImageView);
        // The tint is the opaque ARGB accent colour with SRC_IN mode, so the colour shows only
        // where the icon is drawn.
        assertEquals(new PorterDuffColorFilter(0xFFFF4081, PorterDuff.Mode.SRC_IN), state.getColorFilter());
    }
}
