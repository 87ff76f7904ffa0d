/*
 * Lets the user draw pen, marker and eraser strokes over a document page image, then hands the
 * strokes to SetMarkup to be saved into the page. When the window first gains focus, the page
 * image is loaded with Picasso and set as the ImageView background. A transparent bitmap of the
 * same size, drawn through mCanvas, sits in front of it and takes the strokes. Each touch gesture
 * collects points and draws segments live; on release it is stored as a Line in lines, and pointer
 * counts how many of those are visible, which undo, redo and drawToPointer use. Tool buttons swap
 * width and color through per-tool fields, which are also kept in shared preferences.
 */
package com.BRABETOR.smartSCAN.Documents.activity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.base.ToolbarActivity;
import com.BRABETOR.smartSCAN.Documents.fragment.FrDocumentBasePage;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.OpenCvTaskCompleteListener;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.SetMarkup;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.BRABETOR.smartSCAN.utils.ViewHelper;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Point;

public class MarkupActivity extends ToolbarActivity implements View.OnClickListener, View.OnTouchListener,
                                                               OpenCvTaskCompleteListener{
    private static final String TAG = MarkupActivity.class.getCanonicalName();
    /**
     * Step between seek bar positions and stroke widths: position p means width (p + 1) * 8, and a
     * width w maps back to position w / 8 - 1.
     */
    private final int lineWidthScale = 8;
    /**
     * Request code the caller receives in onActivityResult, with RESULT_OK or RESULT_CANCELED set
     * in onTaskComplete.
     */
    public static final int MARKUP_REQUEST_CODE = 10;
    /**
     * Points of the stroke in progress; a new list is made on each ACTION_DOWN, so every stored
     * Line keeps its own list.
     */
    ArrayList<Point> points;
    /**
     * Stroke history in drawing order; entries at index pointer and beyond are undone strokes that
     * redo can restore.
     */
    private List<Structures.Line> lines = new ArrayList<>();
    /**
     * Draws into mBitmap, the transparent stroke layer; it stays null until the image has loaded.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private Paint currentPaint;
    private ImageView mImageView;
    private int lineWidth;
    /**
     * Current drawing color including alpha: 0xff for pen, 0x80 for marker, 0 for eraser.
     */
    private int color;
    /**
     * Last color of the pen and the marker, saved when leaving that tool and restored when
     * returning to it.
     */
    private int penColor;
    private int markerColor;
    /**
     * Per-tool widths, starting at 50 and replaced by stored preferences in onCreate.
     */
    private int penWidth = 50;
    private int markerWidth = 50;
    private int eraserWidth = 50;
    private View penButton;
    private View markerButton;
    private View eraserButton;
    private View lineWidthLayout;
    private ImageView colorButton;
    private ImageView lineWidthButton;
    private SeekBar lineWidthSeekBar;
    private ColorPickerView colorPicker;
    /**
     * Number of strokes from lines that are currently shown; undo and redo only move this index.
     */
    private int pointer = 0;
    private float mScaleX;
    private float mScaleY;
    private Structures.Page mPage;
    /**
     * Opens the markup screen for one page, passed as a serializable extra and read back in
     * onCreate.
     */
    public static void startActivityForResult(Activity activity, Structures.Page page) {
        Intent intent = new Intent(activity, MarkupActivity.class);
        intent.putExtra(FrDocumentBasePage.EXTRA_PAGE, page);
        activity.startActivityForResult(intent, MARKUP_REQUEST_CODE);
    }
    @Override
    public int getLayoutRes() {
        return R.layout.activity_markup;
    }
    public int getActionPanelRes() {
        return R.layout.stub_markup_pager_actions;
    }
    @Nullable
    @Override
    public Fragment createFragment() {
        return null;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHamburgerHomeButtonEnable(false);

        Toolbar toolbar = getToolbar();

        LayoutTransition lt = new LayoutTransition();

        toolbar.setLayoutTransition(lt);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Inflates the markup tool panel into the stub of the base layout.
        ViewStub stub = (ViewStub)findViewById(R.id.view_stub_action_panel);
        stub.setLayoutResource(getActionPanelRes());
        stub.inflate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, pads the toolbar top by the system UI height that ViewHelper
            // reports.
            toolbar.setPadding(0, ViewHelper.getSystemUiHeight(getResources(), false), 0, 0);
        }
        mPage = (Structures.Page) getIntent().getSerializableExtra(FrDocumentBasePage.EXTRA_PAGE);
        mImageView = (ImageView) findViewById(R.id.image_view);

        penButton = findViewById(R.id.page_action_pen);
        penButton.setOnClickListener(this);
        penButton.setSelected(true);

        markerButton = findViewById(R.id.page_action_marker);
        markerButton.setOnClickListener(this);

        eraserButton = findViewById(R.id.page_action_eraser);
        eraserButton.setOnClickListener(this);

        lineWidthButton = (ImageView)findViewById(R.id.page_action_font_size);
        lineWidthButton.setOnClickListener(this);

        colorButton = (ImageView)findViewById(R.id.page_action_color);
        colorButton.setOnClickListener(this);

        lineWidthLayout = findViewById(R.id.page_action_line_width_layout);
        lineWidthSeekBar = (SeekBar)findViewById(R.id.page_action_line_width_seekbar);
        lineWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 5 gives (5 + 1) * 8 = 48 pixels.
                int newWidth = (progress + 1) * lineWidthScale;
                setLineWidth(newWidth);
                SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.APP_PREFS), MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The new width is stored under the key of whichever tool button is selected, so
                // each tool keeps its own width.
                if (penButton.isSelected()) {
                    editor.putInt("markup_pen_width", newWidth);
                } else if (markerButton.isSelected()) {
                    editor.putInt("markup_marker_width", newWidth);
                } else if (eraserButton.isSelected()) {
                    editor.putInt("markup_eraser_width", newWidth);
                }
                editor.apply();

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Colors are stored under keys taken from string resources and widths under literal keys;
        // the defaults are red, yellow and the field values of 50.
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.APP_PREFS), MODE_PRIVATE);
        penColor = prefs.getInt(getString(R.string.markup_pen_color), Color.RED);
        markerColor = prefs.getInt(getString(R.string.markup_marker_color), Color.YELLOW);

        penWidth = prefs.getInt("markup_pen_width", penWidth);
        markerWidth = prefs.getInt("markup_marker_width", markerWidth);
        eraserWidth = prefs.getInt("markup_eraser_width", eraserWidth);
        // The pen is the starting tool, matching penButton being selected above.
        color = penColor;
        colorPicker = (ColorPickerView)findViewById(R.id.color_picker_view);
        colorPicker.setInitialColor(penColor, true);
        colorPicker.addOnColorSelectedListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int selectedColor) {
                setColor(selectedColor);
                SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.APP_PREFS), MODE_PRIVATE);
                // Only the pen and the marker store a color; while the eraser is active the color
                // button is disabled.
                if (penButton.isSelected()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(getString(R.string.markup_pen_color), selectedColor);
                    editor.apply();
                } else if (markerButton.isSelected()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(getString(R.string.markup_marker_color), selectedColor);
                    editor.apply();
                }
            }
        });
        // The paint must exist before setColor and setLineWidth, since both write to it; each also
        // reads the other's field to tint the width button.
        currentPaint = createPaint();
        setColor(penColor);
        setLineWidth(penWidth);
        mImageView.setOnTouchListener(this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_markup, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Loads once, on first focus, because loadImage reads the parent's height, which is zero
        // until layout has run.
        if (hasFocus && mBitmap == null) {
            loadImage();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.page_action_color:
                lineWidthButton.setSelected(false);
                lineWidthLayout.setVisibility(View.GONE);
                view.setSelected(true);

                // The picker gets the color at full opacity, so a marker's half alpha or the
                // eraser's zero alpha does not show in it.
                colorPicker.setColor(setColorAlpha(color, 0xff), true);
                colorPicker.setVisibility(colorPicker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.page_action_eraser:
                // Leaving the pen or the marker stores its current width and color, then applies
                // the eraser's width and moves the seek bar to match; if the eraser is already
                // selected, the method returns at once.
                if (penButton.isSelected()) {
                    penButton.setSelected(false);
                    penWidth = lineWidth;
                    penColor = color;
                    setLineWidth(eraserWidth);
                    lineWidthSeekBar.setProgress((lineWidth/lineWidthScale) - 1);
                } else if (markerButton.isSelected()) {
                    markerButton.setSelected(false);
                    markerWidth = lineWidth;
                    markerColor = color;
                    setLineWidth(eraserWidth);
                    lineWidthSeekBar.setProgress((lineWidth/lineWidthScale) - 1);
                } else {
                    return;
                }

                view.setSelected(true);
                // setColor tints the buttons white; the next line then drops the alpha to 0.
                setColor(Color.WHITE);

                // A fully transparent color with the SRC transfer mode from createPaint writes
                // transparent pixels, so erasing uncovers the background photo rather than
                // painting over it.
                color &= 0xFFFFFF;
                currentPaint.setColor(color);
                colorButton.setEnabled(false);
                colorPicker.setVisibility(View.GONE);
                break;
            case R.id.page_action_font_size:
                boolean lineWidthVisible = lineWidthLayout.getVisibility() == View.VISIBLE;

                colorButton.setSelected(false);
                view.setSelected(!lineWidthVisible);

                lineWidthLayout.setVisibility(lineWidthVisible ? View.GONE : View.VISIBLE);

                colorPicker.setVisibility(View.GONE);
                break;
            case R.id.page_action_marker:
                if (penButton.isSelected()) {
                    penButton.setSelected(false);
                    penWidth = lineWidth;
                    penColor = color;
                    setLineWidth(markerWidth);
                    lineWidthSeekBar.setProgress((lineWidth / lineWidthScale) - 1);
                } else if (eraserButton.isSelected()) {
                    eraserButton.setSelected(false);
                    eraserWidth = lineWidth;
                    setLineWidth(markerWidth);
                    lineWidthSeekBar.setProgress((lineWidth/lineWidthScale) - 1);
                } else {
                    return;
                }
                setColor(markerColor);
                view.setSelected(true);
                // setColor kept the previous tool's alpha, so the marker's half transparency is
                // forced here, e.g. 0xFFFFFF00 becomes 0x80FFFF00.
                color = setColorAlpha(color, 0x80);
                currentPaint.setColor(color);
                colorButton.setEnabled(true);
                colorPicker.setVisibility(View.GONE);
                break;
            case R.id.page_action_pen:
                if (markerButton.isSelected()) {
                    markerButton.setSelected(false);
                    markerWidth = lineWidth;
                    markerColor = color;
                    setLineWidth(penWidth);
                    lineWidthSeekBar.setProgress((lineWidth/lineWidthScale) - 1);
                } else if (eraserButton.isSelected()) {
                    eraserButton.setSelected(false);
                    eraserWidth = lineWidth;
                    setLineWidth(penWidth);
                    lineWidthSeekBar.setProgress((lineWidth/lineWidthScale) - 1);
                } else {
                    return;
                }
                setColor(penColor);
                view.setSelected(true);
                // Forces full opacity, since switching from the marker or the eraser would
                // otherwise keep alpha 0x80 or 0.
                color = setColorAlpha(color, 0xff);
                currentPaint.setColor(color);
                colorButton.setOnClickListener(this);
                colorButton.setEnabled(true);
                colorPicker.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        mImageView.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_clear:
                // Clear drops the whole history, so it cannot be undone.
                lines.clear();
                pointer = 0;
                clearScreen();
                break;
            case R.id.action_undo:
                // Undo hides the last visible stroke, but never goes below zero; the redraw
                // replays only the strokes still visible.
                pointer = (pointer - 1 >= 0) ? (pointer - 1) : 0;
                drawToPointer();
                break;
            case R.id.action_redo:
                // Redo shows one more stored stroke, capped at lines.size().
                pointer = (pointer + 1 > lines.size()) ? lines.size() : (pointer + 1);
                drawToPointer();
                break;
            case R.id.action_done:
                SetMarkup setMarkup = new SetMarkup(this, this, ProgressDialogFragment.newInstance());
                // Undone strokes after pointer are removed, so only the visible ones are saved;
                // with pointer 0 nothing is saved.
                if (pointer == 0) {
                    lines.clear();
                } else if (pointer < lines.size()) {
                    List<Structures.Line> tmp = lines.subList(pointer, lines.size());
                    lines.removeAll(tmp);
                }
                // The canvas size is passed along with the strokes, since the points are in the
                // coordinates of the scaled stroke bitmap.
                setMarkup.execute(mPage, lines, mCanvas.getWidth(), mCanvas.getHeight());
                break;
            default:
                break;
        }

        // Rebuilds the menu so onPrepareOptionsMenu can update the enabled state of undo and redo.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the stroke layer from scratch: it clears the canvas, then replays the first pointer
     * strokes, each with a fresh paint using that stroke's own color and width.
     */
    private void drawToPointer() {
        clearScreen();
        for (int i = 0; i < pointer; i++) {
            Structures.Line line = lines.get(i);
            Paint linePaint = createPaint();
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(line.getWidth());
            // A single-point stroke was a tap, so it is replayed as a filled dot, the same way
            // onTouch drew it live.
            if (line.getPoints().size() == 1) {
                linePaint.setStyle(Paint.Style.FILL);
                mCanvas.drawCircle(
                        (float) line.getPoints().get(0).x,
                        (float) line.getPoints().get(0).y,
                        line.getWidth() / 2,
                        linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
            } else {
                // Each point is joined to the one before it, repeating the segments drawn during
                // ACTION_MOVE.
                for (int j = 1; j < line.getPoints().size(); j++) {
                    mCanvas.drawLine(
                            (float) line.getPoints().get(j - 1).x,
                            (float) line.getPoints().get(j - 1).y,
                            (float) line.getPoints().get(j).x,
                            (float) line.getPoints().get(j).y,
                            linePaint);
                }
            }
        }
        mImageView.setImageBitmap(mBitmap);
    }
    protected void loadImage() {
        int width = 0;
        int height = 0;
        try {
            // The target size fits the image to the screen width for landscape images, or to the
            // parent's height otherwise, keeping the aspect ratio. For example, 4000x3000 on a
            // 1080-wide screen gives 1080x810. If the decoder fails, the screen closes.
            BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(
                    Utils.getDocumentFileName(mPage.largePictureFileName).getAbsolutePath(), false);
            // The decoder only reads the image dimensions here and is released right after.
            if (bitmapRegionDecoder.getWidth() > bitmapRegionDecoder.getHeight()) {
                width = getResources().getDisplayMetrics().widthPixels;
                height = width * bitmapRegionDecoder.getHeight() / bitmapRegionDecoder.getWidth();
            } else {
                height = ((View)mImageView.getParent()).getHeight();
                width = height * bitmapRegionDecoder.getWidth() / bitmapRegionDecoder.getHeight();
            }
            bitmapRegionDecoder.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The progress dialog stays up until Picasso calls back, on either success or error.
        final ProgressDialogFragment progress = ProgressDialogFragment.newInstance();
        progress.setMessage("Loading");
        progress.showAllowingStateLoss(getSupportFragmentManager(), "dialog");

        // Picasso rotates the image by the page's stored angle and scales it to the size computed
        // above.
        Picasso.with(this)
               .load(Utils.getDocumentFileName(mPage.largePictureFileName))
               .rotate(mPage.angle)
               .resize(width, height)
               .centerInside()
               .into(mImageView, new com.squareup.picasso.Callback() {
                   @Override
                   public void onSuccess() {
                        // The stroke layer is an empty ARGB bitmap the size of the loaded image,
                        // so its pixel grid matches the shown photo.
                        mBitmap = Bitmap.createBitmap(
                                mImageView.getDrawable().getIntrinsicWidth(),
                                mImageView.getDrawable().getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                       // The loaded photo becomes the view's background and the transparent layer
                       // becomes its image, so strokes appear on top of the photo and the eraser's
                       // clear pixels show it again.
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                           mImageView.setBackground(new BitmapDrawable(
                                   getResources(),
                                   ((BitmapDrawable) mImageView.getDrawable()).getBitmap()));
                       } else {
                           mImageView.setBackgroundDrawable(new BitmapDrawable(
                                   getResources(),
                                   ((BitmapDrawable) mImageView.getDrawable()).getBitmap()));
                       }
                       mCanvas = new Canvas(mBitmap);
                       mImageView.setImageBitmap(mBitmap);
                       // This must run after the bitmap exists, because setScale returns without
                       // doing anything while mBitmap is null.
                       setScale();

                       if (progress != null) {
                           progress.dismissAllowingStateLoss();
                       }
                   }
                   @Override
                   public void onError() {
                       if (progress != null) {
                           progress.dismissAllowingStateLoss();
                       }
                       // Without the image there is no drawing layer to draw on or save.
                       Toast.makeText(MarkupActivity.this, "Failed to load image", Toast.LENGTH_SHORT).show();
                       finish();
                   }
               });
    }

    /**
     * Sets both touch scale factors to 1 once the image is ready, so view coordinates are used as
     * bitmap coordinates unchanged.
     */
    public void setScale() {
        if (mBitmap == null || mImageView == null) {
            return;
        }
        mScaleX = 1.0f;
        mScaleY = 1.0f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX() * mScaleX;
        float y = event.getY() * mScaleY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "Begin x:" + x + ", y:" + y);
                points = new ArrayList<>();
                // A new stroke drawn after undo discards the undone strokes, so redo cannot bring
                // them back. For example, with 5 lines and pointer 3, the last two are removed and
                // pointer stays 3.
                if (pointer != lines.size()) {
                    Iterator<Structures.Line> iterator = lines.iterator();
                    while (iterator.hasNext()) {
                        Structures.Line line = iterator.next();
                        if (lines.indexOf(line) >= pointer) {
                            iterator.remove();
                        }
                    }
                    pointer = lines.size();
                }

                points.add(new Point(x, y));
                // Touching the image also closes the width bar and the color picker.
                lineWidthLayout.setVisibility(View.GONE);
                colorPicker.setVisibility(View.GONE);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move draws only the segment from the last recorded point to the new one,
                // then pushes the updated bitmap to the view.
                mCanvas.drawLine((float)points.get(points.size() - 1).x,
                                 (float)points.get(points.size() - 1).y,
                                 x,
                                 y,
                                 currentPaint);
                mImageView.setImageBitmap(mBitmap);
                points.add(new Point(x, y));

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                Log.d(TAG, "End x:"+x+", y:"+y);
                Path path = new Path();
                path.moveTo((float)points.get(0).x, (float)points.get(0).y);

                // A gesture with no move events is a tap. It is drawn as a filled dot of diameter
                // lineWidth, and the shared paint is set back to STROKE afterwards for later
                // segments.
                if (points.size() < 2) {
                    path.addCircle(x, y, lineWidth / 2, Path.Direction.CW);

                    currentPaint.setStyle(Paint.Style.FILL);
                    mCanvas.drawCircle(x, y, lineWidth / 2, currentPaint);
                    currentPaint.setStyle(Paint.Style.STROKE);

                    lines.add(new Structures.Line(points, color, lineWidth));
                } else {
                    for (int i = 1; i < points.size(); i++) {
                        path.lineTo((float)points.get(i).x, (float)points.get(i).y);
                    }
                    lines.add(new Structures.Line(points, color, lineWidth));
                }
                // The new stroke becomes visible and redo is disabled again, since ACTION_DOWN
                // already trimmed everything past pointer.
                pointer++;
                invalidateOptionsMenu();

                break;
            default:
                break;
        }
        return true;
    }
    /**
     * Also sets the border of the width button to half the width, in the current color at full
     * opacity, as a preview.
     */
    public void setLineWidth(int width) {
        lineWidth = width;
        currentPaint.setStrokeWidth(width);
        ((GradientDrawable)lineWidthButton.getDrawable()).setStroke(lineWidth / 2, setColorAlpha(color, 0xff));
    }
    public int getColor() {
        return color;
    }
    /**
     * Tints the color and width buttons at full opacity, but keeps the alpha the current tool
     * already had.
     */
    public void setColor(int new_color) {
        colorButton.getDrawable().setColorFilter(setColorAlpha(new_color, 0xff), PorterDuff.Mode.MULTIPLY);
        ((GradientDrawable)lineWidthButton.getDrawable()).setStroke(lineWidth / 2, setColorAlpha(new_color, 0xff));

        color = setColorAlpha(new_color, Color.alpha(color));
        currentPaint.setColor(color);
    }
    /**
     * Replaces the top alpha byte: setColorAlpha(0xFFFF0000, 0x80) returns 0x80FF0000.
     */
    public int setColorAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
    public void clearScreen(){
        // CLEAR mode wipes every pixel to transparent whatever the given color, so the photo
        // behind shows through.
        mCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        mImageView.setImageBitmap(mBitmap);
    }
    public Paint createPaint() {
        Paint newPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        newPaint.setStrokeCap(Paint.Cap.ROUND);
        // SRC makes strokes overwrite the layer's pixels instead of blending into them, which is
        // how the eraser's transparent color clears earlier strokes.
        newPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        newPaint.setStyle(Paint.Style.STROKE);
        newPaint.setPathEffect(new CornerPathEffect(5));
        newPaint.setStrokeWidth(lineWidth);
        newPaint.setColor(color);
        return newPaint;
    }
    @Override
    public void onTaskComplete(Object result) {
        if (result instanceof Exception) {
            Toast.makeText(this, "Failed to save image", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
        } else {
            Toast.makeText(this, "Image successfully saved", Toast.LENGTH_SHORT).show();
            Utils.saveThumbnail(this, Utils.getDocumentFileName(mPage.largePictureFileName).getAbsolutePath());
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem undoItem = menu.findItem(R.id.action_undo);
        MenuItem redoItem = menu.findItem(R.id.action_redo);
        if (undoItem != null && redoItem != null) {
            // Example: with 3 lines and pointer 1, neither edge case applies, so both undo and
            // redo are enabled.
            if (lines.size() == 0) {
                undoItem.setEnabled(false);
                redoItem.setEnabled(false);
            } else if (pointer == 0) {
                undoItem.setEnabled(false);
                redoItem.setEnabled(true);
            } else if (pointer == lines.size()) {
                undoItem.setEnabled(true);
                redoItem.setEnabled(false);
            } else {
                undoItem.setEnabled(true);
                redoItem.setEnabled(true);
            }

            // Fresh drawables are loaded on each call, so the tint set here is not carried over
            // between menu rebuilds.
            Drawable redoDrawable = ContextCompat.getDrawable(this, R.mipmap.ic_menu_redo);
            Drawable undoDrawable = ContextCompat.getDrawable(this, R.mipmap.ic_menu_undo);
            if (undoItem.isEnabled()) {
                undoDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else {
                undoDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            }
            undoItem.setIcon(undoDrawable);

            if (redoItem.isEnabled()) {
                redoDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else {
                redoDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            }
            redoItem.setIcon(redoDrawable);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
