package com.BRABETOR.smartSCAN.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Текстовое поле (TextView) которое может отобразить один специальный символ (стрелку, плюс, минус, крестик) в боксе
 */
public class BoxedTextView extends TextView {

    private static final String XML_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String XML_LAYOUT_WIDTH = "layout_width";
    private static final String XML_LAYOUT_HEIGHT = "layout_height";
    private static final float COEFF_DEPENDING_FONT_SIZE_ON_HEIGHT = 0.64f; // коэффициент зависимости размера шрифта от высоты TextView для отображения всегда одинакового размера элемента
    private static final float COEFF_DEPENDING_SIZE = 0.64f;

    private static final float COEFF_FOR_RADIUS_RECT = 1.4f;
    private static final float COEFF_FOR_SHADOW_PADDING = 4.5f;

    private static final int DEF_COLOR_BORDER = Color.WHITE;
    private static final int DEF_COLOR_GRADIENT_1 = Color.rgb(120, 170, 225);
    private static final int DEF_COLOR_GRADIENT_2 = Color.rgb(0, 0, 255);
    private static final int COLOR_SHADOW = Color.argb(128, 0, 0, 0);

    private static final int CHAR_ARROW_LEFT = 1;
    private static final int CHAR_ARROW_RIGHT = 2;
    private static final int CHAR_ARROW_UP = 3;
    private static final int CHAR_ARROW_DOWN = 4;
    private static final int CHAR_PLUS = 5;
    private static final int CHAR_MINUS = 6;
    private static final int CHAR_CROSS = 7;


    /**
     * значения coeff
     */
    private static final int DEF_COEFF_FOR_BORDER_SIZE = 10;
    private static final float DEF_COEFF_THICKNESS_ARROW = 0.1f;
    private static final float DEF_COEFF_SIZE_ARROW = 0.23f;
    private static final float COEFF_SIZE_PLUS_MINUS = 0.2f; // coeff размера плюса и минуса

    private static final int DEF_COLOR_SPECIAL_CHAR = Color.WHITE;

    /**
     * координаты и параметры фигур
     */
    private RectF mBorderRect = new RectF();
    private RectF mInnerRect = new RectF();

    /**
     * paint
     */
    private Paint mPaint = new Paint();
    private Paint mPaintSpecialChar = new Paint();

    // path для фигур
    private Path mPath;

    //matrix
    private Matrix mMatrix = new Matrix();

    // параметры по-умолчанию
    private int mColorBorder;
    private int mColorSpecialChar;

    private int mSpecialChar;
    private float mSize;
    private float mShadowDy;
    private float mShadowPadding;
    private float mPaddingTop;
    private float hardLeftPadding;
    private float hardRightPadding;
    private float hardTopPadding;
    private float hardBottomPadding;
    private float mSizeBorder;
    private float mShadowRadius;

    // для drawable
    private Drawable mDrawableImage;

    // прочие параметры
    private boolean isSpecialChar;
    private boolean mNotFirstCallMeasure;

    // параметры для XML
    private boolean widthIsMatchParent;
    private boolean heightIsWrapContent;
    private boolean widthIsValue;
    private boolean heightIsValue;

    // coeff
    private float mCoeffSizeBorder;
    private float mCoeffThicknessArrow;
    private float mCoeffSizeArrow;

    // для drawable
    private int mDrawableId = -1; // id для картинки

    // для pressed
    private boolean mCheckDrawableState;
    private int mInitialStartColor;
    private int mInitialEndColor;

    // для gradient
    private int mStartColorGradient;
    private int mEndColorGradient;

    public static final int TYPE_GRADIENT_LINEAR = 0x10;
    public static final int TYPE_GRADIENT_RADIAL = 0x20;
    private int mTypeGradient;

    @SuppressLint("NewApi")
    public BoxedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);

        // получаем все доп. атрибуты
        setExtraAttribute(context, attrs);

        // проверяем, какие размеры у TextView из XML
        checkHeightWidthFromXML(attrs);

        // получаем размер big TextView из XML ********************************************************************
        if (heightIsValue) {
            // A compiled "48dp" reads "48.0dip" and yields 48; "@dimen/..." is read from the
            // resources.
            float heightFromXML = getFloatValueFromXmlAttrs(attrs, XML_NAMESPACE, XML_LAYOUT_HEIGHT);

            // теперь мы можем рассчитать размер текста как height_wrap_content,
            // мы должны установить text size формула: (heightFromXML*display.density)*0.64f
            // делаем так, чтобы кружок был всегда одинакового размера
            mSize = heightFromXML * getContext().getResources().getDisplayMetrics().density * COEFF_DEPENDING_FONT_SIZE_ON_HEIGHT;
            // Text size is given in dip so it matches mSize, which was already multiplied by
            // density.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, (heightFromXML * COEFF_DEPENDING_FONT_SIZE_ON_HEIGHT)); // сразу устанавливаем размер шрифта

            // выравнивание в центре
            setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            // иначе получаем размер текущего шрифта
            mSize = (int) getTextSize();
        }
        // выравниваемся по центру, если вьюшка match parent, or xml_width value
        if (heightIsWrapContent && (widthIsMatchParent || widthIsValue)) {
            setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // вычисляем пэддинги
        mShadowPadding = mSize / COEFF_FOR_SHADOW_PADDING;
        mPaddingTop = mShadowPadding / 2f;

        // добавляем к паддингам сверху, снизу и по бокам
        hardLeftPadding = getPaddingLeft();
        hardRightPadding = getPaddingRight();
        hardTopPadding = getPaddingTop();
        hardBottomPadding = getPaddingBottom();

        // Runs after mSize and the shadow paddings exist, because the new paddings are derived
        // from them.
        setNewPadding();

        // включаем программную отрисовку (software rendering)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software layers are needed because setShadowLayer on shapes is not drawn by hardware
            // acceleration on older platforms.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // подготавливаем остальные параметры
        init();

        // параметры тени
        mSizeBorder = mSize / mCoeffSizeBorder;
        mShadowRadius = mSizeBorder / 2f;
        mShadowDy = mSizeBorder / 4f;
    }

    /**
     * Получаем все параметры, которые не предусмотрены стандартом, но нужны нам
     */
    private void setExtraAttribute(Context context, AttributeSet attrs) {
        // из attrs.xml
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoxedText, 0, 0);
        // цвета
        mColorBorder = a.getColor(R.styleable.BoxedText_border_color, DEF_COLOR_BORDER);

        // тип градиента
        mTypeGradient = a.getInteger(R.styleable.BoxedText_gradient_type, TYPE_GRADIENT_LINEAR);
        mStartColorGradient = a.getColor(R.styleable.BoxedText_start_color, DEF_COLOR_GRADIENT_1);
        mEndColorGradient = a.getColor(R.styleable.BoxedText_end_color, DEF_COLOR_GRADIENT_2);

        // floats
        mCoeffSizeBorder = a.getFloat(R.styleable.BoxedText_coeff_size_border, DEF_COEFF_FOR_BORDER_SIZE);
        mCoeffThicknessArrow = a.getFloat(R.styleable.BoxedText_coeff_thickness_arrow, DEF_COEFF_THICKNESS_ARROW);
        mCoeffSizeArrow = a.getFloat(R.styleable.BoxedText_coeff_size_arrow, DEF_COEFF_SIZE_ARROW);

        mDrawableImage = a.getDrawable(R.styleable.BoxedText_arrow_image);

        // цвет специального символа
        mColorSpecialChar = a.getColor(R.styleable.BoxedText_special_char_color, DEF_COLOR_SPECIAL_CHAR);

        // для drawableStateChanged
        mCheckDrawableState = a.getBoolean(R.styleable.BoxedText_is_clicked, true);

        // освобождаем TypedArray
        a.recycle();

    }

    /**
     * Проверяет, с какими параметрами были установлены ширина и высота вьюшки в .xml
     */
    private void checkHeightWidthFromXML(AttributeSet attrs) {
        // проверка width
        String widthAttr = attrs.getAttributeValue(XML_NAMESPACE, XML_LAYOUT_WIDTH);
        if (widthAttr != null) {
            // if not FILL_PARENT or MATCH_PARENT
            if (!widthAttr.equals(String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT))
                    && !widthAttr.equals(String.valueOf(ViewGroup.LayoutParams.FILL_PARENT))) {
                widthIsValue = true;
            } else {
                widthIsMatchParent = true;
            }
        }

        // проверка height
        String heightAttr = attrs.getAttributeValue(XML_NAMESPACE, XML_LAYOUT_HEIGHT);
        if (heightAttr != null) {
            if (heightAttr.equals(String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT))) {
                heightIsWrapContent = true;
            } else if (!heightAttr.equals(String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT))) {
                // MATCH_PARENT (and FILL_PARENT, the same -1) has no size here, so the font size is used.
                heightIsValue = true;
            }
        }
    }

    /**
     * Парсит из xml значение float с использованием pattern regex.
     */
    private float getFloatValueFromXmlAttrs(AttributeSet attrs, String namespace, String name) {
        // Returns 0 when the attribute is missing or has no "digits.digits" part; a dimension
        // resource is read in dp.
        float result = 0.0f;
        int resId = attrs.getAttributeResourceValue(namespace, name, 0);
        if (resId != 0)
            return getResources().getDimension(resId) / getResources().getDisplayMetrics().density;
        String resultString = attrs.getAttributeValue(namespace, name);
        // просто на всякий случай добавляем exception
        if (resultString != null) {
            try {
                String patternStr = "\\d+\\.\\d+";
                Pattern pattern;
                Matcher matcher;
                // parse string with pattern
                pattern = Pattern.compile(patternStr);
                matcher = pattern.matcher(resultString);
                // если нашли
                if (matcher.find()) {
                    result = Float.valueOf(matcher.group(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Находит специальный символ (если он есть) и задает новые паддинги для TextView.
     */
    private void setNewPadding() {
        // по-умолчанию паддинги для обычных символов
        String text = this.getText().toString();
        // по-умолчанию паддинг (в размерности: в 2 раза меньше размера шрифта) для боков
        float horizontalDivider = 2f;
        // специальным может быть только единственный символ
        int symbolsCount = text.length();
        // Reads the text at construction only; later setText calls do not change mSpecialChar or
        // isSpecialChar.
        if (symbolsCount == 1) {
            char textChar = text.charAt(0);
            if (textChar == '<') {
                mSpecialChar = CHAR_ARROW_LEFT;
                isSpecialChar = true;
                horizontalDivider = 4f; // паддинг в (размерности: в 4 раза меньше размера шрифта) для стрелок
            } else if (textChar == '>') {
                mSpecialChar = CHAR_ARROW_RIGHT;
                isSpecialChar = true;
                horizontalDivider = 4f;
            } else if (textChar == '^') {
                mSpecialChar = CHAR_ARROW_UP;
                isSpecialChar = true;
                horizontalDivider = 4f;
            } else if (textChar == 'v') {
                mSpecialChar = CHAR_ARROW_DOWN;
                isSpecialChar = true;
                horizontalDivider = 4f;
            } else if (textChar == '+') {
                mSpecialChar = CHAR_PLUS;
                isSpecialChar = true;
                horizontalDivider = 4f;
            } else if (textChar == '-') {
                mSpecialChar = CHAR_MINUS;
                isSpecialChar = true;
                horizontalDivider = 4f;
            } else if (textChar == 'x') {
                mSpecialChar = CHAR_CROSS;
                isSpecialChar = true;
                horizontalDivider = 4f;
            }
        }

        // Side padding is half the size for text and a quarter for shapes; with mSize 64 that is
        // 32 or 16 px plus the XML padding.
        int hardLeft = (int) ((mSize / horizontalDivider) + hardLeftPadding);
        int hardRight = (int) ((mSize / horizontalDivider)+ hardRightPadding);

        // The top gains mPaddingTop and the bottom loses it, so the content shifts down while the
        // shadow room stays at the bottom.
        int hardTop = (int) (mSize / 12f + hardTopPadding + mPaddingTop);
        int hardBottom = (int) ((mSize / 12f + mShadowPadding  + hardBottomPadding - mPaddingTop));

        setPadding(hardLeft, hardTop, hardRight, hardBottom);
    }

    /**
     * Здесь задаем все остальные параметры
     */
    private void init() {
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        mPaintSpecialChar.setAntiAlias(true);
        // A color of 0 (fully transparent black) is treated as unset and replaced with white.
        mPaintSpecialChar.setColor((mColorSpecialChar == 0) ? DEF_COLOR_SPECIAL_CHAR : mColorSpecialChar);
        mPaintSpecialChar.setStyle(Paint.Style.FILL);

        // задаем размеры и coeff (в зависимости от параметров по умолчанию)
        mCoeffSizeBorder = (mCoeffSizeBorder == 0) ? DEF_COEFF_FOR_BORDER_SIZE : mCoeffSizeBorder;
        mCoeffThicknessArrow = (mCoeffThicknessArrow == 0) ? DEF_COEFF_THICKNESS_ARROW : mCoeffThicknessArrow;
        mCoeffSizeArrow = (mCoeffSizeArrow == 0) ? DEF_COEFF_SIZE_ARROW : mCoeffSizeArrow;

        // init Colors for pressed
        mInitialStartColor = mStartColorGradient;
        mInitialEndColor = mEndColorGradient;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        // сначала рисуем, drawable на канве
        if (mDrawableImage != null){
            // Runs in every draw, so with a drawable id the drawable is reloaded and reassigned
            // each frame.
            setLeftImage(width, height);
        }

        // закругления углов
        float radius = mSize / COEFF_FOR_RADIUS_RECT;

        // The shader left from the previous frame's gradient must be cleared, or the border would
        // be painted with it.
        mPaint.setShader(null);
        mPaint.setColor(mColorBorder);
        // The outer box is inset by half the shadow padding at the sides and leaves shadow room at
        // the bottom, shifted down by mPaddingTop.
        mBorderRect.set(mShadowPadding / 2, mPaddingTop, width - mShadowPadding / 2, (height - mShadowPadding + mPaddingTop));
        mPaint.setShadowLayer(mShadowRadius, 0, mShadowDy, COLOR_SHADOW); // тень
        canvas.drawRoundRect(mBorderRect, radius, radius, mPaint);
        // Cleared so the inner gradient box is drawn without a second shadow.
        mPaint.clearShadowLayer(); // очищаем тень для вложенных элементов

        // строим градиент
        Shader gradient;
        // Any type other than radial, including unknown values, falls back to linear.
        if (mTypeGradient == TYPE_GRADIENT_RADIAL) {
            gradient = new RadialGradient(
                    width / 3f, height / 3f,
                    width / 3f,
                    mStartColorGradient,
                    mEndColorGradient,
                    Shader.TileMode.CLAMP);
        } else {
            // линейный, устанавливаем по умолчанию
            gradient = new LinearGradient(
                    width / 2f, 0,
                    width / 2f, height,
                    mStartColorGradient,
                    mEndColorGradient,
                    Shader.TileMode.CLAMP);
        }
        mPaint.setShader(gradient);
        // рисуем фигуру-подложку
        mInnerRect.set(
                mSizeBorder + mShadowPadding / 2,
                mSizeBorder + mPaddingTop,
                width - mSizeBorder - mShadowPadding / 2,
                (height - mSizeBorder - mShadowPadding + mPaddingTop)
        );
        canvas.drawRoundRect(mInnerRect, radius, radius, mPaint);

        // если есть специальный символ
        if (isSpecialChar) {
            // The shape is centred in the inner box horizontally and on the box's own vertical
            // centre, not the view's.
            float symX = mInnerRect.left + (mInnerRect.right - mInnerRect.left) / 2f;
            float symY = height / 2f - mShadowPadding / 2 + mPaddingTop;

            mPaintSpecialChar.setShadowLayer(mSizeBorder / 2f, mSizeBorder / 3f, mSizeBorder / 3f, COLOR_SHADOW); // тень
            // The shape keeps special_char_color from init and takes the border's alpha, so a
            // disabled view draws it half transparent too.
            mPaintSpecialChar.setAlpha(Color.alpha(mColorBorder));
            drawSpecialChar(canvas, symX, symY);
        } else {
            // если просто символ, то пытаемся нарисовать его так, как он отображается в TextView
            super.onDraw(canvas);
        }
    }

    private void drawSpecialChar(Canvas canvas, float symX, float symY) {
        // A new Path each draw, because transforms are applied in place and would otherwise
        // accumulate.
        mPath = new Path();
        // сначала строим
        if ((mSpecialChar == CHAR_ARROW_LEFT) || (mSpecialChar == CHAR_ARROW_RIGHT) || (mSpecialChar == CHAR_ARROW_UP) || (mSpecialChar == CHAR_ARROW_DOWN)) {
            // All four arrows start as the left arrow and are rotated about the centre afterwards.
            buildPathArrowLeft(symY, symX);
        }

        //затем трансформируем
        switch (mSpecialChar) {
            case CHAR_ARROW_LEFT:

                break;
            case CHAR_ARROW_RIGHT:
                // поворот на 180 градусов
                mMatrix.postRotate(180, symX, symY);
                mPath.transform(mMatrix);
                break;
            case CHAR_ARROW_UP:
                // поворот на 90 градусов
                mMatrix.postRotate(90, symX, symY);
                mPath.transform(mMatrix);
                break;
            case CHAR_ARROW_DOWN:
                // поворот на -90 градусов
                mMatrix.postRotate(-90, symX, symY);
                mPath.transform(mMatrix);
                break;
            case CHAR_PLUS:
                buildPathPlus(symY, symX);
                break;
            case CHAR_MINUS:
                buildPathMinus(symY, symX);
                break;
            case CHAR_CROSS:
                buildPathPlus(symY, symX);
                // The cross is the plus rotated by 45 degrees about the same centre.
                mMatrix.postRotate(45, symX, symY);
                mPath.transform(mMatrix);
                break;
        }

        canvas.drawPath(mPath, mPaintSpecialChar);
        // Reset after use so the next draw's rotation does not stack on this one.
        mMatrix.reset();
    }

    private void buildPathArrowLeft(float symY, float symX) {
        // The arrow is a closed outline drawn by fill: the tip is at the left, 1.5 sizes from the
        // centre, and the thickness coefficient moves the inner notch.
        float sizeArrow = mSize * mCoeffSizeArrow; // задаем размер стрелки в зависимости от coeff
        // head arrow
        mPath.moveTo(symX - sizeArrow * 1.5f, symY); // начальная координата, это конец стрелки
        mPath.lineTo(symX + sizeArrow * 0.4f, symY - sizeArrow * 1.8f); // right up
        mPath.lineTo(symX + sizeArrow * (1 + mCoeffThicknessArrow), symY - sizeArrow * (1.3f - mCoeffThicknessArrow));
        // en of head arrow
        mPath.lineTo(symX - sizeArrow * (0.4f - mCoeffThicknessArrow * 2), symY);
        mPath.lineTo(symX + sizeArrow * (1 + mCoeffThicknessArrow), symY + sizeArrow * (1.3f - mCoeffThicknessArrow));
        mPath.lineTo(symX + sizeArrow * 0.4f, symY + sizeArrow * 1.8f); // right down
    }

    private void buildPathMinus(float symY, float symX) {
        // With mSize 64 the bar is 12.8 px tall and about 41 px wide (1.6 times the size each
        // side).
        float sizeMinus = mSize * COEFF_SIZE_PLUS_MINUS;

        // рисуем прямоугольник минуса
        mPath.moveTo(symX - sizeMinus * 1.6f, symY - sizeMinus / 2f); // левый верхний
        mPath.lineTo(symX + sizeMinus * 1.6f, symY - sizeMinus / 2f); // правый верхний
        mPath.lineTo(symX + sizeMinus * 1.6f, symY + sizeMinus / 2f);
        mPath.lineTo(symX - sizeMinus * 1.6f, symY + sizeMinus / 2f);
    }

    private void buildPathPlus(float symY, float symX) {
        // The plus outline has arms 12.8 px thick reaching 1.6 times the size from the centre,
        // matching the minus bar.
        float sizePlus = mSize * COEFF_SIZE_PLUS_MINUS;

        // рисуем контур плюса
        mPath.moveTo(symX - sizePlus * 1.6f, symY - sizePlus / 2f); // левое крыло
        mPath.lineTo(symX - sizePlus / 2f, symY - sizePlus / 2f); // левый верхний (крыло)
        mPath.lineTo(symX - sizePlus / 2f, symY - sizePlus * 1.6f); // левая верхняя часть
        mPath.lineTo(symX + sizePlus / 2f, symY - sizePlus * 1.6f); // правый верхний (разрез)
        mPath.lineTo(symX + sizePlus / 2f, symY - sizePlus / 2f); // правый (крыло)
        mPath.lineTo(symX + sizePlus * 1.6f, symY - sizePlus / 2f); // правый (крыло)
        mPath.lineTo(symX + sizePlus * 1.6f, symY + sizePlus / 2f); // правый нижний
        mPath.lineTo(symX + sizePlus / 2f, symY + sizePlus / 2f); // правый нижний (крыло)
        mPath.lineTo(symX + sizePlus / 2f, symY + sizePlus * 1.6f); // правый нижний (разрез)
        mPath.lineTo(symX - sizePlus / 2f, symY + sizePlus * 1.6f); // левый нижний
        mPath.lineTo(symX - sizePlus / 2f, symY + sizePlus / 2f);  // левый нижний (крыло)
        mPath.lineTo(symX - sizePlus * 1.6f, symY + sizePlus / 2f); // левое крыло
    }

    public void setTypeGradient(int typeGradient) {
        mTypeGradient = typeGradient;
    }

    public void setColorBorder(int colorBorder) {
        mColorBorder = colorBorder;
    }

    public void setColorsForGradient(int colorFromGradient, int colorToGradient) {
        mStartColorGradient = colorFromGradient;
        mEndColorGradient = colorToGradient;
        // drawableStateChanged restores these colours
        mInitialStartColor = colorFromGradient;
        mInitialEndColor = colorToGradient;
    }

    public void setCoeffSizeBorder(float coeffSizeBorder) {
        mCoeffSizeBorder = coeffSizeBorder;
    }

    public void setCoeffSizeArrow(float coeffSizeArrow) {
        mCoeffSizeArrow = coeffSizeArrow;
    }

    public void setCoeffThicknessArrow(float coeffThicknessArrow) {
        mCoeffThicknessArrow = coeffThicknessArrow;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //wrapContent*************************************************************
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // пытаемся выровнять
        int delta = height - width;
        // A narrow view is widened to a square and the left padding grows by half the difference
        // to keep the content centred.
        if (width < height) {
            setMeasuredDimension(height, height);
            // Padding is widened only once, since each setPadding triggers another measure and
            // would otherwise keep growing.
            if (!mNotFirstCallMeasure) {
                setPadding(
                        getPaddingLeft() + delta / 2, getPaddingTop(),
                        getPaddingRight(), getPaddingBottom()
                );
                mNotFirstCallMeasure = true;
            }
        }
    }

    /**
     * DRAWABLE IMAGE
     */
    public void setDrawableId(int resId) {
        mDrawableId = resId;
    }

    private void setLeftImage(float w, float h) {
        Resources res = getResources();
        if (mDrawableId != -1) {
            // The id from setDrawableId replaces the XML drawable; this method is reached only
            // when mDrawableImage is already non-null.
            mDrawableImage = res.getDrawable(mDrawableId);
        }
        // The image occupies the left half and the top ~43% of the view, set before it is attached
        // as the left compound drawable.
        mDrawableImage.setBounds((int) (w /25f), 0, (int) (w / 2.05f), (int) (h / 2.3f)); //отрисуем границы для нашей картинки (Left, Top, Right, Bottom)
        setCompoundDrawables(mDrawableImage, null, null, null); //и нарисуем картинку
    }

    @Override
    protected void drawableStateChanged() {
        if (mCheckDrawableState) { // если надо проверять pressed
            int[] state = getDrawableState();

            boolean isPressed = false;
            boolean isEnabled = false;
            for (int aState : state) {
                if ((aState == android.R.attr.state_pressed)) {
                    // Pressed halves the border and turns the shadow upward with doubled blur,
                    // making the button look pushed in.
                    mSizeBorder = mSize / mCoeffSizeBorder / 2;
                    mShadowRadius = mSizeBorder * 2;
                    mShadowDy = -mSizeBorder;
                    // меняем цвета градиента при нажатии местами
                    mStartColorGradient = mInitialEndColor;
                    mEndColorGradient = mInitialStartColor;
                    isPressed = true;
                } else if ((aState == android.R.attr.state_enabled)) {
                    isEnabled = true;
                }
            }

            if (!isPressed) {
                // параметры тени
                mSizeBorder = mSize / mCoeffSizeBorder;
                mShadowRadius = mSizeBorder / 2f;
                mShadowDy = mSizeBorder / 4f;

                // цвета
                mStartColorGradient = mInitialStartColor;
                mEndColorGradient = mInitialEndColor;
            }

            // проверяем, активен ли данный элемент (если он disabled, то рисуем полупрозрачным)
            if (!isEnabled) {
                // Disabled clears only the top alpha bit, so an opaque border becomes about half
                // transparent.
                mColorBorder = mColorBorder & 0x7fffffff;
            } else {
                // 0xff становится непрозрачным
                mColorBorder = mColorBorder | 0xff000000;
            }

            // The shape is drawn by this view, so changed fields need a manual redraw.
            invalidate(); // важно, invalidate, потому что внутренняя отрисовка
        }
        super.drawableStateChanged();
    }
}
