package com.ralvania.cutewallpapers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.InputDevice;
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
    private long time;

    @Test
    public void pinchScalesByTheGestureFactorAndOneFingerMoves() throws Exception {
        // The private copy that FullScreenViewActivity downloads.
        AppFlow.image(RuntimeEnvironment.getApplication().getFilesDir(), "z.jpg", 400, 300);
        Intent intent = new Intent().putExtra("selectedImage", new Photo("z.jpg", "/z.jpg"));
        ImageView image = (ImageView) Robolectric.buildActivity(ZoomActivity.class, intent).setup().get().findViewById(R.id.zoomImage);
        float[] before = values(image);

        // Fingers 400 apart, then 500 (the gesture begins), then 1000: a factor of 2.
        image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 400));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, -50, 450));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, -300, 700));
        float[] pinched = values(image);
        assertEquals(before[Matrix.MSCALE_X] * 2, pinched[Matrix.MSCALE_X], 0.001);

        image.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -300, 700));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_UP, -300));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 30));
        assertEquals(pinched[Matrix.MTRANS_X] + 20, values(image)[Matrix.MTRANS_X], 0.001);
    }

    private static float[] values(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /** A touch with one finger at each x, all at y 200. */
    private MotionEvent event(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        time += 10;
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
