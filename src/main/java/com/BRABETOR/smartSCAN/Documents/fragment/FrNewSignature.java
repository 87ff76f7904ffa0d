/*
 * Captures a freehand signature on a square bitmap whose side is the view's width, and keeps it as
 * a list of point lists with one colour and width. The global layout listener supplies that width.
 * setScale then creates the bitmap and canvas, applies the starting colour and width, and only
 * after that attaches the touch listener, so onTouch never runs before mCanvas exists. Each
 * gesture collects its points into a new list and draws them segment by segment, and on release
 * the list is stored in lines. A change of colour or width is applied to every stored line and the
 * whole bitmap is repainted. The done action saves the lines and side to the database and returns
 * them to the calling activity.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.BRABETOR.smartSCAN.DataBase.DBHelper;
import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.SignatureActivity;
import com.BRABETOR.smartSCAN.R;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class FrNewSignature extends Fragment implements View.OnClickListener, View.OnTouchListener {

    // Bitmap, canvas and paint for drawing
    private Bitmap mBitmap;
    /**
     * Draws into mBitmap; both are created once in setScale and stay null until the first layout
     * pass reports a width.
     */
    private Canvas mCanvas;
    private Paint paint;
    /**
     * Points of the stroke in progress. Each ACTION_DOWN replaces this with a new list, because
     * the previous list object now belongs to a stored Structures.Line.
     */
    private ArrayList<Point> points;

    // UI components
    private View lineWidthLayout;
    private ColorPickerView colorPicker;
    private ImageView colorButton;
    private ImageView lineWidthButton;
    private ImageView mImageView;
    private SeekBar lineWidthSeekBar;

    // Parameters for tools
    private int color;
    private int lineWidth;
    /**
     * Pixels per seek bar step, fixed in setScale so that progress p gives width (p + 1) *
     * lineWidthScale; it is 0 until setScale runs.
     */
    private int lineWidthScale;

    // Lists of lines to save
    private List<Structures.Line> lines = new ArrayList<>();

    // Scale view
    private int side;

    public static FrNewSignature newInstance(Bundle args) {

        FrNewSignature frNewSignature = new FrNewSignature();
        frNewSignature.setArguments(args);
        return frNewSignature;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((SignatureActivity) getActivity()).getToolbar().setTitle(R.string.fr_new_signature_title);
        setHasOptionsMenu(true);

        // Created here, before any view exists, because setColor and setLineWidth write into it
        // from setScale.
        paint = createPaint();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_signature, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fr_new_signature, container, false);

        // Get screen available width for image side
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                side = view.getWidth();
                setScale();
            }
        });

        // Load actions panel layout
        ViewStub stub = (ViewStub) view.findViewById(R.id.view_stub_action_panel);
        // The stub is replaced by the layout from getActionPanelRes before the tool views below
        // are looked up.
        stub.setLayoutResource(getActionPanelRes());
        stub.inflate();

        mImageView = (ImageView) view.findViewById(R.id.image_view);

        view.findViewById(R.id.page_action_clear).setOnClickListener(this);

        lineWidthButton = (ImageView) view.findViewById(R.id.page_action_font_size);
        lineWidthButton.setOnClickListener(this);

        colorButton = (ImageView) view.findViewById(R.id.page_action_color);
        colorButton.setOnClickListener(this);

        lineWidthLayout = view.findViewById(R.id.page_action_line_width_layout);

        lineWidthSeekBar = (SeekBar) view.findViewById(R.id.page_action_line_width_seekbar);
        lineWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The +1 keeps progress 0 from giving width 0 once lineWidthScale is set; with
                // scale 10, progress 0 gives 10 px and progress 4 gives 50 px.
                setLineWidth((progress + 1) * lineWidthScale);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        colorPicker = (ColorPickerView) view.findViewById(R.id.color_picker_view);
        // Red matches the colour that setScale applies, so picker and strokes agree before the
        // user picks anything.
        colorPicker.setInitialColor(Color.RED, true);
        colorPicker.addOnColorSelectedListener(new OnColorSelectedListener() {

            @Override
            public void onColorSelected(int selectedColor) {

                // Change back ground color for better view
                if (selectedColor == Color.WHITE) {
                    mImageView.setBackgroundColor(Color.BLACK);
                } else {
                    mImageView.setBackgroundColor(Color.WHITE);
                }

                setColor(selectedColor);
            }
        });

        colorButton.setOnClickListener(this);
        colorButton.setEnabled(true);

        return view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        float eventX = event.getX();
        float eventY = event.getY();

        // getAction() also holds the pointer index, so secondary pointer down and up events match
        // no case and fall to default; coordinates always come from the first pointer.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {

                Log.d("ContentValues", "Begin x:" + eventX + ", y:" + eventY);

                points = new ArrayList<>();
                points.add(new Point(eventX, eventY));

                // Refresh UI
                lineWidthLayout.setVisibility(View.GONE);
                colorPicker.setVisibility(View.GONE);

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                Log.d("ContentValues", "End x:" + eventX + ", y:" + eventY);

                Path path = new Path();
                path.moveTo((float) points.get(0).x, (float) points.get(0).y);

                // If is single dot, decide the dot with line width
                // Draw a solid dot
                if (points.size() < 2) {

                    path.addCircle(eventX, eventY, lineWidth / 2, Path.Direction.CW);

                    paint.setStyle(Paint.Style.FILL);
                    mCanvas.drawCircle(eventX, eventY, lineWidth / 2, paint);
                    // Restored so that later drawLine calls stroke rather than fill.
                    paint.setStyle(Paint.Style.STROKE);
                    mImageView.setImageBitmap(mBitmap);

                    // The one-point list is stored as well; the repaint loops recognise it by size
                    // <= 1 and draw it again as a dot.
                    lines.add(new Structures.Line(points, color, lineWidth));


                } else {

                    // Build path from the whole stroke
                    for (int i = 1; i < points.size(); i++) {

                        path.lineTo((float) points.get(i).x, (float) points.get(i).y);
                    }

                    lines.add(new Structures.Line(points, color, lineWidth));
                }

                // Refresh menu button for signature
                getActivity().invalidateOptionsMenu();

                return true;
            }

            case MotionEvent.ACTION_MOVE: {

                // Separate path into lines for fanning line
                mCanvas.drawLine((float) points.get(points.size() - 1).x, (float) points.get(points.size() - 1).y, eventX, eventY, paint);
                // Setting the same bitmap again makes the ImageView show the changed pixels.
                mImageView.setImageBitmap(mBitmap);
                points.add(new Point(eventX, eventY));
                break;
            }

            default:

                break;
        }

        // Returning true consumes ACTION_DOWN, which is needed for the view to keep delivering the
        // move and up events of the gesture.
        return true;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.page_action_clear:

                // Emptying lines before clearing means later colour or width changes have nothing
                // to repaint.
                lines.clear();
                clearScreen();
                break;

            case R.id.page_action_font_size:

                // The width panel toggles, the button's selected state follows it, and the colour
                // picker and its button are always turned off.
                boolean lineWidthLayoutShowing = lineWidthLayout.getVisibility() == View.VISIBLE;

                colorButton.setSelected(false);
                view.setSelected(!lineWidthLayoutShowing);
                lineWidthLayout.setVisibility(lineWidthLayoutShowing ? View.GONE : View.VISIBLE);
                colorPicker.setVisibility(View.GONE);
                break;

            case R.id.page_action_color:

                lineWidthButton.setSelected(false);
                lineWidthLayout.setVisibility(View.GONE);
                view.setSelected(true);
                // Loads the current colour into the picker before it is toggled into view.
                colorPicker.setColor(color, true);
                colorPicker.setVisibility(colorPicker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            default:
                break;
        }
    }

    public void clearScreen() {

        // Clear current window canvas
        mCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        mImageView.setImageBitmap(mBitmap);
    }

    /**
     * Updates paint and indicator, then writes this width and the current colour into every stored
     * line and repaints them all from an empty bitmap. Dots are redrawn as filled circles and
     * longer lines as chains of straight segments, matching how onTouch drew them.
     */
    public void setLineWidth(int width) {

        lineWidth = width;
        paint.setStrokeWidth(width);

        // Change line width indicator
        GradientDrawable drawable = (GradientDrawable) lineWidthButton.getDrawable();
        // Assumes the button's drawable is a GradientDrawable; its outline shows the width in the
        // current colour.
        drawable.setStroke(width, color);

        // Redraw existing lines
        if (!lines.isEmpty()) {

            clearScreen();

            for (Structures.Line line : lines) {

                // Every stored line is overwritten, so all strokes always share one colour and
                // width.
                line.setColor(color);
                line.setWidth(width);

                if (line.getPoints().size() <= 1) {

                    paint.setStyle(Paint.Style.FILL);
                    mCanvas.drawCircle((float) line.getPoints().get(0).x, (float) line.getPoints().get(0).y, width / 2, paint);
                    paint.setStyle(Paint.Style.STROKE);

                    continue;
                }

                for (int i = 1; i < line.getPoints().size(); i++) {

                    mCanvas.drawLine((float) line.getPoints().get(i - 1).x, (float) line.getPoints().get(i - 1).y,
                            (float) line.getPoints().get(i).x, (float) line.getPoints().get(i).y, paint);
                }
            }

            mImageView.setImageBitmap(mBitmap);
        }
    }

    public int getColor() {

        return color;
    }


    /**
     * Mirrors setLineWidth: tints the colour button, recolours the width indicator and paint, then
     * rewrites and repaints every stored line with the new colour.
     */
    public void setColor(int newColor) {

        color = newColor;
        Drawable drawable = colorButton.getDrawable();
        // MULTIPLY tints the icon by multiplying its pixels with the chosen colour.
        drawable.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);

        // Change line width indicator
        GradientDrawable gDrawable = (GradientDrawable) lineWidthButton.getDrawable();
        gDrawable.setStroke(lineWidth, newColor);

        paint.setColor(newColor);

        // Redraw existing lines
        if (!lines.isEmpty()) {

            clearScreen();

            for (Structures.Line line : lines) {

                line.setColor(color);
                line.setWidth(lineWidth);

                if (line.getPoints().size() <= 1) {

                    paint.setStyle(Paint.Style.FILL);
                    mCanvas.drawCircle((float) line.getPoints().get(0).x, (float) line.getPoints().get(0).y, lineWidth / 2, paint);
                    paint.setStyle(Paint.Style.STROKE);

                    continue;
                }

                for (int i = 1; i < line.getPoints().size(); i++) {

                    mCanvas.drawLine((float) line.getPoints().get(i - 1).x, (float) line.getPoints().get(i - 1).y,
                            (float) line.getPoints().get(i).x, (float) line.getPoints().get(i).y, paint);
                }
            }

            mImageView.setImageBitmap(mBitmap);
        }
    }

    public Paint createPaint() {

        // Constructs a stroke paint.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND); // Round cap
        // SRC writes the stroke's pixels over what is there instead of blending, so a stroke that
        // crosses an older one shows exactly the current colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); // Draw over whole
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new CornerPathEffect(5));

        return paint;
    }

    /**
     * Sets up the bitmap once per fragment. setLineWidth must run before lineWidthScale is
     * derived, and the touch listener comes last so no touch reaches a null canvas.
     */
    public void setScale() {

        if (mBitmap == null) {

            mBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);

            setColor(Color.RED);
            // The cast truncates: side 1000 gives 40 px, side 1080 gives 43 px.
            setLineWidth((int) (side * 0.04)); // set line width as 4% of view side length

            // Derives the step from the starting width. With width 40 and progress 3 the scale is
            // 40 / 4 = 10, and the seek bar then maps back to 40 at progress 3.
            lineWidthScale = lineWidth / (lineWidthSeekBar.getProgress() + 1);

            // Display changes
            mImageView.setImageBitmap(mBitmap);
            mImageView.setBackgroundColor(Color.WHITE);
            mImageView.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_done:

                // The array holds the same Line objects as the list; it goes both to the database
                // and into the result intent.
                Structures.Line[] linesArray = lines.toArray(new Structures.Line[lines.size()]);

                // Save Signature and lines to database
                // Create signature object; View side length (called "side") is also recorded
                Structures.Signature signature = new Structures.Signature(linesArray);
                // Stores the bitmap side with the signature so the saved coordinates keep their
                // pixel frame.
                signature.side = side;
                DBHelper.SignatureQuery.insert(signature);

                // Set intent result for parent activity
                Intent intent = new Intent();
                intent.putExtra("sign_lines", linesArray);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

                break;
        }

        // Refresh menu button for signature
        getActivity().invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Layout placed in the action panel ViewStub in onCreateView.
     */
    public int getActionPanelRes() {
        return R.layout.stub_signature_pager_actions;
    }


}
