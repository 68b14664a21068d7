/*
 * Lets the user mark a target photo by touch and computes a shot grouping from those marks.
 * loadTargetImage fills sourceBitmap from a file path or a stored image and shows it. The first
 * touch then sets centerPoint, and every later touch records a hole. Each draw method snapshots
 * the ImageView into a fresh analysisBitmap and paints one marker on top, so markers pile up on
 * the displayed image. analyzeTarget averages the holes, derives per-axis standard deviations and
 * draws an oval. The store action saves both bitmaps under one new ID and hands the results to
 * NewEditTargetActivity as extras.
 */
package com.taltedor.firearmenator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import unnamed.AppPreferences;
import unnamed.DisplayUtils;
import unnamed.SessionLock;

public class NewTargetAnalysisActivity extends AbstractFragmentActivity
        implements View.OnTouchListener
{

    /**
     * Shows the target and also receives the touches; its width and height size every
     * analysisBitmap.
     */
    ImageView targetView;
    /**
     * Latest snapshot of the view with markers painted on it; each draw method replaces it, and
     * clearing the target sets it back to null.
     */
    Bitmap analysisBitmap;
    Bitmap sourceBitmap;
    /**
     * These Points hold view pixel coordinates taken from touch events, not coordinates within
     * sourceBitmap.
     */
    Point centerPoint = null;
    Point stdDeviation = null;
    Point groupingCenter = null;
    /**
     * Point compares by x and y, so two touches on the same pixel leave one entry here while
     * shotCount counts both.
     */
    Set<Point> holes = new HashSet<Point>();
    /**
     * Set by analyzeTarget and reset only by loadTargetImage, so a second analyze request is
     * ignored until the target is cleared.
     */
    boolean analyzed = false;
    int shotCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stops setup when the lock check fails, before any layout or view exists.
        if (!SessionLock.getInstance().enforceLock(this)) return;

        getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.new_target_analysis);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        targetView = (ImageView) findViewById(R.id.target_analysis_view_target);
        targetView.setOnTouchListener(this);

        loadTargetImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.target_analysis, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_clear_target)
        {
            // Clearing resets every analysis field and reloads the image, which also resets
            // analyzed and shows the first prompt again.
            centerPoint = null;
            holes.clear();
            shotCount = 0;
            stdDeviation = null;
            groupingCenter = null;
            analysisBitmap = null;
            loadTargetImage();
            return true;
        }
        else if (id == R.id.action_analyze_target)
        {
            analyzeTarget();
            return true;
        }
        else if (id == R.id.action_store_analysis)
        {
            // One random ID keys both images and the edit screen, so the source and analysis
            // images are stored as two images of the same target.
            String targetId = UUID.randomUUID().toString();
            if (sourceBitmap != null)
                MediaManager.getInstance().addImage("target_table", targetId, sourceBitmap);
            if (analysisBitmap != null)
                MediaManager.getInstance().addImage("target_table", targetId, analysisBitmap);

            Intent intent = new Intent(this, NewEditTargetActivity.class);
            // The RANGE_ID extra is required here, and loadTargetImage also reads the extras, so
            // this activity expects to be started with extras.
            intent.putExtra("RANGE_ID", (String) getIntent().getExtras().get("RANGE_ID"));
            intent.putExtra("ID", targetId);
            intent.putExtra("ROUNDS", shotCount);
            // Each result is sent only when it is set; before analysis stdDeviation and
            // groupingCenter are null, so only ROUNDS, the IDs and possibly the center go along.
            if (centerPoint != null)
            {
                intent.putExtra("CENTERX", centerPoint.x);
                intent.putExtra("CENTERY", centerPoint.y);
            }
            if (stdDeviation != null)
            {
                intent.putExtra("STDX", stdDeviation.x);
                intent.putExtra("STDY", stdDeviation.y);
            }
            if (groupingCenter != null)
            {
                intent.putExtra("GROUPINGCENTERX", groupingCenter.x);
                intent.putExtra("GROUPINGCENTERY", groupingCenter.y);
            }
            startActivityForResult(intent, 0);
            // This activity finishes right after starting the editor and returns RESULT_OK with
            // its own starting intent.
            setResult(RESULT_OK, getIntent());
            finish();
            return true;


        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getOwnerId()
    {
        return null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        // Only a first finger-down marks a point; moves, releases and other actions are consumed
        // and ignored.
        if (action != MotionEvent.ACTION_DOWN) return true;

        // The first touch after loading or clearing sets the center, and every touch after that
        // adds a hole.
        if (centerPoint == null)
        {
            centerPoint = new Point();
            centerPoint.x = (int) motionEvent.getX();
            centerPoint.y = (int) motionEvent.getY();
            drawCenterMarker(motionEvent.getX(), motionEvent.getY());
            Toast.makeText(this,
                           "Now touch all the bullet holes.",
                           Toast.LENGTH_LONG).show();
        }
        else
        {
            Point hole = new Point();
            hole.x = (int) motionEvent.getX();
            hole.y = (int) motionEvent.getY();
            holes.add(hole);
            shotCount++;
            drawBulletHole(motionEvent.getX(), motionEvent.getY());
        }
        return true;
    }

    private void loadTargetImage()
    {
        // With a PATH extra the image is read from that file and sampled to the display's maximum
        // dimension; otherwise the first stored image for the ID extra is used.
        if (getIntent().getExtras().get("PATH") != null)
        {
            int defaultWidth = DisplayUtils.getMaxImageDimension(this);
            sourceBitmap = MediaManager.loadSampledBitmap(
                    (String) getIntent().getExtras().get("PATH"),
                    defaultWidth, defaultWidth, true);
        }
        else
        {
            String id = (String) getIntent().getExtras().get("ID");
            String[] imageIds = MediaManager.getInstance().listImageIds("target_table", id);
            if (imageIds != null && imageIds.length > 0)
            {

                sourceBitmap = MediaManager.getInstance().decodeMedia(imageIds[0]);

                // A failed decode leaves sourceBitmap null, for the check below.
                if (sourceBitmap != null)
                {
                    // Scale the bitmap to fit within 2000x2000
                    RectF initialRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                    final int defaultWidth = 2000;
                    final int defaultHeight = 2000;
                    RectF displayRect = new RectF(0, 0, defaultWidth, defaultHeight);
                    Matrix matrix = new Matrix();
                    // ScaleToFit.CENTER applies one scale to both axes, the smaller of the two
                    // fits, so the aspect ratio holds. For example, 4000x3000 gets scale 0.5 and
                    // becomes 2000x1500, and 1000x500 gets scale 2 and becomes 2000x1000.
                    matrix.setRectToRect(initialRect, displayRect, Matrix.ScaleToFit.CENTER);
                    float[] matrixValues = new float[9];
                    matrix.getValues(matrixValues);

                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (sourceBitmap.getWidth() * matrixValues[Matrix.MSCALE_X]), (int) (sourceBitmap.getHeight() * matrixValues[Matrix.MSCALE_Y]), true);
                    sourceBitmap = resizedBitmap;
                }
            }
        }

        // Null here means the path failed to load, no image was listed, or decoding failed; the
        // activity then closes.
        if (sourceBitmap == null)
        {
            Toast.makeText(this, "There was an error loading image. " +
                    "Images must be local images.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        targetView.setImageBitmap(sourceBitmap);
        // A freshly shown image carries no analysis, so analyze may run again.
        analyzed = false;

        Toast.makeText(this, "Touch the center of target.",
                       Toast.LENGTH_LONG).show();

    }

    private void analyzeTarget()
    {
        if (analyzed) return;

        if (centerPoint == null)
        {
            Toast.makeText(this, "You must select the center before analyzing.",
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (holes.size() == 0)
        {
            Toast.makeText(this, "You must touch the holes made on the target.",
                           Toast.LENGTH_LONG).show();
            return;
        }


        // This local shadows the field until it is copied near the end. Integer division truncates
        // the mean: holes at x 10, 11 and 13 sum to 34 and give 11.
        Point groupingCenter = new Point(0, 0);
        for (Point hole: holes)
        {
            groupingCenter.x += hole.x;
            groupingCenter.y += hole.y;
        }
        groupingCenter.x /= holes.size();
        groupingCenter.y /= holes.size();

        // This is the population variance, divided by the hole count. The compound assignment
        // casts each Math.pow result back to int, and the division truncates: deviations of -1, 0
        // and 2 give 5/3 = 1, so stdDeviation.x becomes 1.
        int varianceX = 0;
        int varianceY = 0;
        for (Point hole: holes)
        {
            int xDiff = hole.x - groupingCenter.x;
            int yDiff = hole.y - groupingCenter.y;
            varianceX += Math.pow(xDiff, 2);
            varianceY += Math.pow(yDiff, 2);
        }
        varianceX /= holes.size();
        varianceY /= holes.size();

        stdDeviation = new Point();
        stdDeviation.x = (int) Math.sqrt(varianceX);
        stdDeviation.y = (int) Math.sqrt(varianceY);

        this.groupingCenter = new Point();
        this.groupingCenter.x = groupingCenter.x;
        this.groupingCenter.y = groupingCenter.y;

        // The oval is drawn over the current view, which already holds the center and hole
        // markers.
        drawGroupingOval(groupingCenter.x, groupingCenter.y, stdDeviation.x, stdDeviation.y);

        analyzed = true;

    }

    public void drawCenterMarker(float newX, float newY)
    {
        // Copies what the view shows now, earlier markers included, into a new view-sized bitmap
        // and paints on that copy.
        analysisBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(analysisBitmap);
        targetView.draw(canvas);

        Paint bullsEye = new Paint();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Marker colors come from the default shared preferences, with red as the fallback for the
        // center ring and a black dot drawn inside it.
        bullsEye.setColor(prefs.getInt("center_color", Color.RED));
        float bullsEyeX = newX;
        float bullsEyeY = newY;
        float radius = 10;
        canvas.drawCircle(bullsEyeX, bullsEyeY, radius, bullsEye);
        bullsEye.setColor(Color.BLACK);
        radius = 3;
        canvas.drawCircle(bullsEyeX, bullsEyeY, radius, bullsEye);

        targetView.setImageBitmap(analysisBitmap);

    }

    public void drawGroupingOval(float newX, float newY, int stdDevX, int stdDevY)
    {
        analysisBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(analysisBitmap);
        targetView.draw(canvas);

        Paint ovalPaint = new Paint();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ovalPaint.setColor(prefs.getInt("grouping_color", Color.CYAN));
        // Alpha 100 of 255 keeps the markers under the oval visible.
        ovalPaint.setAlpha(100);

        float centerX = newX;
        float centerY = newY;
        // Integer division halves each deviation before the float conversion, so the oval's full
        // width is about one deviation: 9 gives 4 on each side, 8 in total.
        float halfDeviationX = stdDevX / 2;
        float halfDeviationY = stdDevY / 2;
        RectF oval = new RectF();
        oval.set(centerX - halfDeviationX, centerY - halfDeviationY, centerX + halfDeviationX, centerY + halfDeviationY);
        canvas.drawOval(oval, ovalPaint);

        targetView.setImageBitmap(analysisBitmap);
    }

    public void drawBulletHole(float newX, float newY)
    {
        analysisBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(analysisBitmap);
        targetView.draw(canvas);

        Paint holePaint = new Paint();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        holePaint.setColor(prefs.getInt("bullet_hole_color", Color.BLUE));
        float bulletHoleX = newX;
        float bulletHoleY = newY;
        float radius = 7;
        // Each hole gets a 7-pixel ring in the preferred color, blue by default, with a 2-pixel
        // white dot inside.
        canvas.drawCircle(bulletHoleX, bulletHoleY, radius, holePaint);
        holePaint.setColor(Color.WHITE);
        radius = 2;
        canvas.drawCircle(bulletHoleX, bulletHoleY, radius, holePaint);

        targetView.setImageBitmap(analysisBitmap);


    }
}
