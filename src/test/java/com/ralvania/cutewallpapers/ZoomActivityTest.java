/*
 * Sends built multi-touch events to ZoomActivity's image and reads back its image matrix. A
 * two-finger spread must double the scale, and a later one-finger drag must move the image by the
 * drag distance. time grows by 10 ms per event, so the detector sees the events in order.
 */
package com.ralvania.cutewallpapers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralvania.cutewallpapers.util.Photo;
import com.ralvania.dragonwallpapers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoomActivityTest {
    /**
     * Puts pointer index 1 into the index bits: the second finger going down here and, on the next
     * line, going up.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private ImageView image;
    private long time;

    @Test
    public void pinchScalesByTheGestureFactorAndOneFingerMoves() throws Exception {
        // The private copy that FullScreenViewActivity downloads.
        AppFlow.image(RuntimeEnvironment.getApplication().getFilesDir(), "z.jpg", 400, 300);
        // The name matches the file just written to the files folder.
        Intent intent = new Intent().putExtra("selectedImage", new Photo("z.jpg", "/z.jpg"));
        image = (ImageView) Robolectric.buildActivity(ZoomActivity.class, intent).setup().get().findViewById(R.id.zoomImage);
        float[] before = matrix();

        // Fingers 400 apart, then 500 (the gesture begins), then 1000: a factor of 2.
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(SECOND_DOWN, 0, 400);
        // Both pinch steps keep the centre at x 200, so the focus stays put.
        touch(MotionEvent.ACTION_MOVE, -50, 450);
        touch(MotionEvent.ACTION_MOVE, -300, 700);
        float[] pinched = matrix();
        // The scale is compared as a ratio to the fitted start, within 0.001.
        assertEquals(before[Matrix.MSCALE_X] * 2, pinched[Matrix.MSCALE_X], 0.001);

        // Both fingers lift where they were, so no move follows.
        touch(SECOND_UP, -300, 700);
        touch(MotionEvent.ACTION_UP, -300);
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 30);
        // Down at 10 and a move to 30 make 20 px to the right.
        assertEquals(pinched[Matrix.MTRANS_X] + 20, matrix()[Matrix.MTRANS_X], 0.001);
    }

    private float[] matrix() {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /** Sends a touch with one finger at each x, all at y 200. */
    @SuppressWarnings("deprecation")
    private void touch(int action, float... xs) {
        // Pointer ids run from 0, one per finger, matching their indexes.
        int[] ids = new int[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        time += 10;
        // Down time is 0, meta state 0, both precisions 1 and the remaining fields 0; only the
        // pointers, the time and the action vary.
        image.dispatchTouchEvent(MotionEvent.obtain(0, time, action, xs.length, ids, coords, 0, 1, 1, 0, 0, 0, 0));
    }
}
