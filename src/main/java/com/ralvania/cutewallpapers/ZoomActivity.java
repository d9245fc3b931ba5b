/*
 * Decodes the selected photo from the app's private files and fits it, centred, to the screen
 * through one Matrix. Each touch goes first to the ScaleGestureDetector, whose onScale scales that
 * matrix about the fingers' focus. A one-finger move then translates the matrix by the distance
 * from the last recorded point. Every touch updates lastX and lastY and reapplies the matrix to
 * the view.
 */
package com.ralvania.cutewallpapers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.ralvania.cutewallpapers.util.Photo;
import com.ralvania.dragonwallpapers.R;

/**
 * Shows the downloaded wallpaper fitted to the screen; two fingers zoom it, one finger moves it.
 */
public class ZoomActivity extends AppCompatActivity
{
    /**
     * Gathers every gesture; postScale and postTranslate apply after what is already there, so a
     * pan moves in screen pixels at any zoom.
     */
    private final Matrix matrix = new Matrix();
    private ImageView imageView;
    private ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);
        imageView = (ImageView) findViewById(R.id.zoomImage);

        Photo photo = (Photo) getIntent().getSerializableExtra("selectedImage");
        Bitmap bitmap = BitmapFactory.decodeFile(getFileStreamPath(photo.getName()).getPath());
        imageView.setImageBitmap(bitmap);
        DisplayMetrics screen = getResources().getDisplayMetrics();
        // For example, a 400x300 photo on a 480x800 screen scales by 1.2 to 480x360 and sits 220
        // px down.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, screen.widthPixels, screen.heightPixels), Matrix.ScaleToFit.CENTER);
        imageView.setImageMatrix(matrix);

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The factor is relative to the previous scale event, so successive calls
                // multiply: 1.25 then 1.6 make 2.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                scaleDetector.onTouchEvent(event);
                // After a finger lifts, the finger that stays goes on from where it is.
                int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
                // Only one-pointer moves pan; with two fingers down the pointer count is 2, so a
                // pinch only scales.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1)
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX(index);
                lastY = event.getY(index);
                imageView.setImageMatrix(matrix);
                // Consuming every event keeps the rest of the gesture coming to this listener.
                return true;
            }
        });
    }
}
