/*
 * Defines the serializable records the app keeps and passes between screens: documents, their
 * pages, signatures drawn as lines of points, folders and free text, plus list types whose count
 * getters only return size(). A Page holds a list of Signature objects and each Signature holds a
 * Line array, so serializing a Page walks down to Line, whose own hooks write its points as raw
 * coordinates. The shared NO_ID marks a record that has no id yet, and the copy methods reset ids
 * to it so the copy counts as new. Dates are shown through one static formatter.
 */
package com.BRABETOR.smartSCAN.DataBase;

import android.graphics.Color;
import android.graphics.Typeface;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.libharu.PdfDocument;
import org.opencv.core.Point;

public class Structures {
    /**
     * Month and day print without leading zeros, then a four-digit year, a 12-hour hour and an
     * AM/PM marker, so a time of 14:05 prints as 2:05 PM.
     */
    public static final String DATE_FORMAT = "M/d/yyyy h:mm aa";
    /**
     * Marker id for records not yet stored; it is neither final nor assigned in this class, so
     * here it holds the int default 0.
     */
    public static int NO_ID;

    /**
     * Locale.US keeps the AM/PM text and the digits the same whatever the device language is.
     */
    public static DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

    /**
     * Metadata for one scanned document; pages are separate Page records that point back to it
     * through Page._docID.
     */
    public static class Document implements Serializable {
        public int _id;
        public String title;
        public int pageSize;
        public int pageOrientation;
        public Date dateModified;
        public double size;
        public String firstPageLink;
        public int folderId;

        /**
         * Defaults for a brand-new document: no id, no folder, modified now, size 0, and empty
         * strings rather than null.
         */
        public Document()
        {
            _id = NO_ID;
            title = "";
            pageSize = 1;
            pageOrientation = 1;
            dateModified = new Date();
            size = 0;
            firstPageLink = "";
            folderId = NO_ID;
        }

        /**
         * Sets only the id; title, dateModified and firstPageLink stay null, and getDateModified
         * reports the null date as N/A.
         */
        public Document(int _id) {
            this._id = _id;
        }

        /**
         * Copies the document's settings under the NO_ID id so the copy can be saved as a new
         * record; the Date object is shared with the source, not cloned.
         */
        public Document(Document other)
        {
            this._id = NO_ID;
            this.title = other.title;
            this.pageSize = other.pageSize;
            this.pageOrientation = other.pageOrientation;
            this.dateModified = other.dateModified;
            this.size = other.size;
            this.folderId = other.folderId;
        }

        public int getId()
        {
            return _id;
        }

        /**
         * Formats through the shared dateFormat and falls back to N/A when no date is set, as
         * after the id-only constructor.
         */
        public String getDateModified()
        {
            return dateModified != null ? dateFormat.format(dateModified) : "N/A";
        }
    }

    /**
     * One page of a document: image file names, filter settings, crop corners, rotation, OCR text
     * and the signatures placed on it.
     */
    public static class Page implements Serializable
    {
        public int _id;
        public int _docID;
        public boolean black_and_white;
        public float saturation;
        public float contrast;
        public float brightness;

        public String largePictureFileName;
        public String mediumPictureFileName;
        public String blackWhitePictureFileName;
        public int number;
        /**
         * Starts equal to number through setNumber and makeCopy, so the two differ only once
         * newNumber alone is changed.
         */
        public int newNumber;
        public String originalPath;
        public String ocrText;
        public boolean isDeleted;
        public float perspectiveCoeff;
        public float corners[];
        public int angle;
        public boolean isLoaded;
        /**
         * Created empty for every page so callers can add to it without a null check.
         */
        public List<Signature> signatures = new ArrayList<>();



        /**
         * number and newNumber stay -1 until setNumber is called; corners and originalPath stay
         * null and perspectiveCoeff stays 0.
         */
        public Page(int _id) {
            this._id = _id;
            _docID = NO_ID;
            black_and_white = false;
            largePictureFileName = "";
            mediumPictureFileName = "";
            blackWhitePictureFileName = "";
            number = -1;
            newNumber = -1;
            ocrText = "";
            isDeleted = false;
            // 50 is the neutral value of the 0..100 filter scale, so a new page shows unchanged.
            saturation = 50f;
            contrast = 50f;
            brightness = 50f;
            angle = 0;
        }

        public Page() {
            this(NO_ID);
        }

        /**
         * Sets the stored number and newNumber together so they start out equal.
         */
        public void setNumber(int number) {
            this.number = number;
            this.newNumber = number;
        }

        /**
         * Builds a new unsaved page (NO_ID) for document docId, copying image names, edits and
         * text. The copy is shallow: corners is the same array, and the signatures list is new but
         * holds the same Signature objects, so changing one of them in place changes both pages.
         */
        public Page makeCopy(int docId) {
            Page result = new Page();
            result._docID = docId;
            result.black_and_white = this.black_and_white;
            result.largePictureFileName = this.largePictureFileName;
            result.mediumPictureFileName = this.mediumPictureFileName;
            result.blackWhitePictureFileName = this.blackWhitePictureFileName;
            result.originalPath = this.originalPath;
            result.corners = this.corners;
            result.signatures.addAll(this.signatures);
            // Assigns right to left: number is set first, then newNumber takes the same value.
            result.newNumber = result.number = this.number;
            result.ocrText = this.ocrText;
            result.isDeleted = this.isDeleted;
            result.contrast = this.contrast;
            result.brightness = this.brightness;
            result.saturation = this.saturation;
            result.angle = this.angle;
            return result;
        }
    }

    /**
     * A handwritten signature placed on a page, stored as strokes with an offset, scale and zoom,
     * and a deleted flag.
     */
    public static class Signature implements Serializable
    {
        /**
         * Package-private with no accessor, so only code in this package reads it.
         */
        int _id;
        public Line[] lines;
        public int side;
        public float paddingX;
        public float paddingY;
        public float imageScale;
        public float zoom;
        public boolean isDeleted;

        /**
         * Neutral placement: no offset, scale and zoom of 1, and lines null until set.
         */
        public Signature()
        {
            this._id = NO_ID;
            lines = null;
            side = 0;
            paddingX = 0;
            paddingY = 0;
            imageScale = 1.0f;
            zoom = 1.0f;
            isDeleted = false;
        }

        /**
         * Same defaults as the no-argument constructor, but with the given strokes.
         */
        public Signature(Line[] lines)
        {
            this._id = NO_ID;
            this.lines = lines;
            side = 0;
            paddingX = 0;
            paddingY = 0;
            imageScale = 1.0f;
            zoom = 1.0f;
            isDeleted = false;
        }

        public Signature(int _id, Line[] lines, int side)
        {
            this._id = _id;
            this.lines = lines;
            this.side = side;
        }

        /**
         * Restores every placement value at once; isDeleted always starts false.
         */
        public Signature(int _id, Line[] lines, int side, float paddingX, float paddingY, float imageScale, float zoom)
        {
            this._id = _id;
            this.lines = lines;
            this.side = side;
            this.paddingX = paddingX;
            this.paddingY = paddingY;
            this.imageScale = imageScale;
            this.zoom = zoom;
            isDeleted = false;
        }


        public float getPaddingX() {
            return paddingX;
        }

        public void setPaddingX(float padding) {
            this.paddingX = padding;
        }

        public float getPaddingY() {
            return paddingY;
        }

        public void setPaddingY(float padding) {
            this.paddingY = padding;
        }

        public Line[] getLines() {
            return lines;
        }

        public void setLines(Line[] lines) {
            this.lines = lines;
        }

        public float getImageScale() {
            return imageScale;
        }

        public void setImageScale(float imageScale) {
            this.imageScale = imageScale;
        }

        public float getZoom() {
            return zoom;
        }

        public void setZoom(float zoom) {
            this.zoom = zoom;
        }

        public int getSide() {
            return side;
        }

        public void setSide(int side) {
            this.side = side;
        }

        public boolean isDeleted() {
            return isDeleted;
        }

        public void setDeleted(boolean deleted) {
            isDeleted = deleted;
        }
    }

    /**
     * Must stay Serializable because it is held by Signature. OpenCV's Point is not Serializable,
     * so the points are written as x, y pairs.
     */
    public static class Line implements Serializable
    {
        /**
         * Transient so default serialization skips it; writeObject and readObject below carry the
         * points instead.
         */
        private transient ArrayList<Point> points;
        private int color;
        private int width;

        /**
         * Starts with an empty list so the line can be serialized before any point is added.
         */
        public Line() {
            points = new ArrayList<>();
        }

        public Line(ArrayList<Point> points, int color, int width) {
            this.color = color;
            this.width = width;
            this.points = points;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public ArrayList<Point> getPoints() {
            return points;
        }

        public void setPoints(ArrayList<Point> points) {
            this.points = points;
        }

        /**
         * Writes color and width by default, then the point count and each point as x then y
         * doubles; a line of 2 points adds an int 2 and 4 doubles. points must not be null here,
         * or size() throws.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
            out.defaultWriteObject();
            out.writeInt(points.size());
            for (Point p : points) { out.writeDouble(p.x); out.writeDouble(p.y); }
        }

        /**
         * Reads in the exact order writeObject wrote: default fields, the count, then x, y pairs.
         * A count of 0 gives an empty list rather than null.
         */
        private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
            in.defaultReadObject();
            points = new ArrayList<>();
            // Java evaluates the two readDouble calls left to right, so x is read before y,
            // matching the write.
            for (int n = in.readInt(); n > 0; n--) points.add(new Point(in.readDouble(), in.readDouble()));
        }
    }

    /**
     * A named folder with a password string; documents refer to it through Document.folderId.
     */
    public static class Folder implements Serializable
    {
        public int _id;
        public String title;
        public String password;

        /**
         * Empty strings rather than null, with the NO_ID id.
         */
        public Folder()
        {
            this._id = NO_ID;
            this.title = "";
            this.password = "";
        }

        public Folder(int _id)
        {
            this._id = _id;
            this.title = "";
            this.password = "";
        }

        public Folder(int _id, String title, String password)
        {
            this._id = _id;
            this.title = title;
            this.password = password;
        }

        public int getId()
        {
            return _id;
        }
    }

    /**
     * Text placed on a page, with its color, size, Typeface style and font, plus its box size,
     * offset and scale.
     */
    public static class FreeText implements Serializable {
        public String text;
        public int color;
        public float textSize;
        public int style;
        public String fontName;
        public float height;
        public float width;
        public float paddingX;
        public float paddingY;
        public float imageScale;

        /**
         * Sets only the text look; height, width, both paddings and imageScale stay 0.
         */
        public FreeText(String text, int color, float textSize, int style, String fontName) {
            this.text = text;
            this.color = color;
            this.textSize = textSize;
            this.style = style;
            this.fontName = fontName;
        }

        /**
         * Default look: blue, size 14, normal style and an empty font name.
         */
        public FreeText() {
            text = "";
            color = Color.BLUE;
            textSize = 14.0f;
            style = Typeface.NORMAL;
            fontName = "";
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public float getTextSize() {
            return textSize;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public int getStyle() {
            return style;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public String getFontName() {
            return fontName;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }
    }

    /**
     * A plain width and height pair with no unit fixed here.
     */
    public static class PageSize {
        public double width;
        public double height;

        public PageSize() {
        }

        public PageSize(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }



    /**
     * Declares no fields or methods.
     */
    public static class FirstPage {

    }

    /**
     * Its count getter only returns size(), as in the three list types below.
     */
    public static class PageList extends ArrayList<Page>
    {
        public int getPageCount() {
            return this.size();
        }
    }

    public static class PdfDocumentList extends ArrayList<PdfDocument>
    {
        public int getCount() {
            return this.size();
        }
    }

    public static class FolderList extends ArrayList<Folder>
    {
        public int getFoldersCount() {
            return this.size();
        }
    }

    public static class DocumentList extends ArrayList<Document>
    {
        public int getDocsCount() {
            return this.size();
        }
    }
}
