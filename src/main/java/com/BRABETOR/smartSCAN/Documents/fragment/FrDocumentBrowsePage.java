/*
 * Shows one document page with its rotation, colour settings, black-and-white variant, signatures
 * and free texts, and writes those edits back. Arguments read in onCreate supply either a file
 * path or a serialized Structures.Page. Working filter values are kept apart from mPage until
 * saveFilter copies them in, while rotatePage writes the angle straight away. Each setter ends in
 * the overridden loadImage, which shows either the black-and-white file (creating it with
 * ConvertToBlackAndWhite when it is missing) or the large picture under a colour filter.
 * saveSignatures and saveFreeTexts turn overlay positions from view coordinates into
 * image-relative values using setScale. They then hand these to tasks that share one progress
 * dialog, and on success the cached image is invalidated and reloaded.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.view.FreeTextDrawable;
import com.BRABETOR.smartSCAN.Documents.view.SignatureDrawable;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.ConvertToBlackAndWhite;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.OpenCvTaskCompleteListener;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.SetFreeTexts;
import com.BRABETOR.smartSCAN.utils.OpenCvTasks.SetSignatures;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FrDocumentBrowsePage extends FrDocumentBasePage {
    public final static String TAG = FrDocumentBrowsePage.class.getName();
    /**
     * Used both as the rotation step callers pass and as the threshold below which a stored angle
     * is reset.
     */
    public static final int ROTATE_ANGLE = 90;
    public static final int ANGLE_360 = 360;

    private boolean mBlackAndWhite;
    private float mBrightness;
    private float mContrast;
    private float mSaturation;
    private ProgressDialogFragment progress;
    private int mCurrentAngle = 0;

    /**
     * Only the path is stored, so mPage stays null with this factory.
     */
    public static FrDocumentBrowsePage newInstance(String pageUri) {
        Bundle args = new Bundle();
        args.putString(EXTRA_PAGE_URI, pageUri);

        FrDocumentBrowsePage frDocumentBrowsePage = new FrDocumentBrowsePage();
        frDocumentBrowsePage.setArguments(args);
        return frDocumentBrowsePage;
    }

    /**
     * Only the page is stored, so mPageUri stays null with this factory.
     */
    public static FrDocumentBrowsePage newInstance(Structures.Page page) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PAGE, page);

        FrDocumentBrowsePage frDocumentBrowsePage = new FrDocumentBrowsePage();
        frDocumentBrowsePage.setArguments(args);
        return frDocumentBrowsePage;
    }

    public int getCurrentAngle() {
        return mCurrentAngle;
    }

    public Structures.Page getCurrentPage() {
        return mPage;
    }

    public void updatePage(Structures.Page newPage) {
        mPage = newPage;
    }

    public String getPageUri() {
        return mPageUri;
    }

    public Bitmap getImageBitmap() {
        // The cast assumes the view holds a BitmapDrawable; with no drawable, getBitmap is called
        // on null.
        BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();

        return drawable.getBitmap();
    }

    public boolean isBlackAndWhite() {
        return mBlackAndWhite;
    }

    public float getCurrentBrightness() {
        return mBrightness;
    }

    public float getCurrentContrast() {
        return mContrast;
    }

    public float getCurrentSaturation() {
        return mSaturation;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, " + onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // getArguments is non-null only when the fragment came from one of the factories.
        mPageUri = getArguments().getString(EXTRA_PAGE_URI);
        mFromGallery = getArguments().getBoolean(EXTRA_FROM_GALLERY, false);
        mPage = (Structures.Page) getArguments().getSerializable(EXTRA_PAGE);
        if (mPage != null) {
            mBrightness = mPage.brightness;
            mContrast = mPage.contrast;
            mSaturation = mPage.saturation;
            mBlackAndWhite = mPage.black_and_white;
            // Angles below 90, negative ones included, become 0; for example 45 becomes 0 and 180
            // is kept.
            if (mPage.angle < ROTATE_ANGLE) mPage.angle = 0;
            mCurrentAngle = mPage.angle;
        }
    }

    public void rotatePage(int angle) {
        mCurrentAngle += angle;
        // The sum wraps only when it equals 360 exactly, so 90-degree steps cycle 0, 90, 180, 270,
        // 0.
        if (mCurrentAngle == ANGLE_360) mCurrentAngle = 0;
        // Unlike the filter values, the angle is written to mPage at once.
        mPage.angle = mCurrentAngle;
        loadImage();
    }

    private ColorMatrixColorFilter createColorFilter() {
        // A brightness of 0 means no filter at all, whatever the contrast and saturation.
        if (mBrightness == 0) return null;
        // Values of 50 are neutral: brightness 50 gives a scale of 1.0, saturation 50 gives 1.0,
        // and contrast 50 gives an offset of 100-100=0.
        float brightness = mBrightness * 2 / 100;
        float saturation = mSaturation * 2 / 100;

        float contrast = 100 - (mContrast * 2);
        ColorMatrix brightnessContrast = new ColorMatrix();
        // Each colour channel is multiplied by the brightness factor and then has the contrast
        // value added as an offset on the 0-255 scale; alpha passes through.
        brightnessContrast.set(new float[]{
                brightness, 0, 0, 0, contrast,
                0, brightness, 0, 0, contrast,
                0, 0, brightness, 0, contrast,
                0, 0, 0, 1f, 0});

        ColorMatrix matrix = new ColorMatrix();
        // postConcat on the identity makes matrix equal brightnessContrast; the next postConcat
        // applies saturation after it.
        matrix.postConcat(brightnessContrast);

        ColorMatrix satColorMatrix = new ColorMatrix();
        // A saturation of 0 gives greyscale, and 1 leaves colours unchanged.
        satColorMatrix.setSaturation(saturation);
        matrix.postConcat(satColorMatrix);

        return new ColorMatrixColorFilter(matrix);
    }

    public void setBlackAndWhiteMode(boolean isBlackAndWhite) {
        mBlackAndWhite = isBlackAndWhite;
        loadImage();
    }

    private void loadBlackAndWhiteImage() {
        // This path sets no colour filter, and it reads the black-and-white file rather than the
        // large picture.
        final ProgressDialogFragment progress = ProgressDialogFragment.newInstance();
        progress.setMessage("Loading");
        progress.show(getActivity());
        Picasso.with(getActivity())
                .load(Utils.getDocumentFileName(mPage.blackWhitePictureFileName))
                .rotate(mCurrentAngle)
                .resize(2048, 2048)
                .onlyScaleDown()
                .centerInside()
                .rotate(mCurrentAngle)
                .into(mImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (progress != null)
                            progress.dismissAllowingStateLoss();
                        mAttacher.update();
                    }

                    public void onError() {
                        if (progress != null)
                            progress.dismissAllowingStateLoss();
                    }
                });
    }

    /**
     * Discards unsaved edits by restoring the values stored on mPage, which also reloads the
     * image.
     */
    public void setDefaultFilter() {
        mBlackAndWhite = mPage.black_and_white;
        editFilter(mPage.brightness, mPage.contrast, mPage.saturation);
    }

    /**
     * Only copies the working values into mPage; nothing is reloaded or written out here.
     */
    public void saveFilter() {
        mPage.black_and_white = mBlackAndWhite;
        mPage.brightness = mBrightness;
        mPage.contrast = mContrast;
        mPage.saturation = mSaturation;
    }

    /**
     * Every call reloads the image so the new filter shows.
     */
    public void editFilter(float brightness, float contrast, float saturation) {
        mBrightness = brightness;
        mContrast = contrast;
        mSaturation = saturation;
        loadImage();
    }

    @Override
    protected void loadImage() {
        if (mBlackAndWhite) {
            // The check uses the stored name as a path directly, while loading goes through
            // Utils.getDocumentFileName.
            File blackWhite = new File(mPage.blackWhitePictureFileName);
            if (!blackWhite.exists()) {
                // Conversion reads the large picture, and its File result becomes the stored
                // black-and-white name before the image loads.
                new ConvertToBlackAndWhite(getActivity(), new OpenCvTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(Object result) {
                        mPage.blackWhitePictureFileName = ((File) result).getAbsolutePath();
                        loadBlackAndWhiteImage();
                    }
                }, initProgressDialog()).execute(Utils.getDocumentFileName(mPage.largePictureFileName).getAbsolutePath());
            } else {
                loadBlackAndWhiteImage();
            }
        } else {
            final ProgressDialogFragment progress = ProgressDialogFragment.newInstance();
            progress.setMessage("Loading");
            progress.showAllowingStateLoss(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog");
            Picasso.with(getActivity())
                    .load(Uri.fromFile(Utils.getDocumentFileName(mPage.largePictureFileName)))
                    .rotate(mCurrentAngle)
                    .resize(2048, 2048)
                    .onlyScaleDown()
                    .centerInside()
                    .into(mImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Built on success so the filter reflects the values current when the
                            // load finished.
                            ColorMatrixColorFilter filter = createColorFilter();
                            // A null filter clears any earlier filter on the view.
                            mImageView.setColorFilter(filter);

                            progress.dismissAllowingStateLoss();
                            mAttacher.update();
                        }

                        public void onError() {
                            progress.dismissAllowingStateLoss();
                        }
                    });
        }
    }

    /**
     * Replaces the page but leaves the working filter values and mCurrentAngle as they were.
     */
    public void update(Structures.Page page) {
        mPage = page;
        loadImage();
    }

    public void invalidatePicassoCache() {
        // Picasso caches by source, so the rewritten file would otherwise show its old pixels.
        Picasso.with(getActivity()).invalidate(Utils.getDocumentFileName(mPage.largePictureFileName));
        loadImage();
    }

    public void clearSignatures() {
        if (mImageView != null) {
            // Only the child views are removed; mPage.signatures is left as it is.
            mImageView.removeAllViews();
        }
    }

    public void saveSignatures() {
        // Runs first so imageScale matches the current layout.
        setScale();
        // The signatures on screen are all collected again, so any left from a failed save go.
        mPage.signatures.clear();
        List<SignatureDrawable> list = mImageView.getAllSignatures();
        float[] values = new float[9];
        for (SignatureDrawable drawable : list) {
            // translation of the drawable inside the view
            drawable.getMatrix().getValues(values);
            // Indices 2 and 5 are the X and Y translations of the 3x3 matrix.
            float paddingX = values[2];
            float paddingY = values[5];
            BitmapFactory.Options mOptions = new BitmapFactory.Options();
            mOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(Utils.getDocumentFileName(mPage.largePictureFileName).getAbsolutePath(), mOptions);

            // Width and height swap at 90 or 270 degrees, matching setScale.
            int width = mPage.angle == 90 || mPage.angle == 270 ? mOptions.outHeight : mOptions.outWidth;
            int height = mPage.angle == 90 || mPage.angle == 270 ? mOptions.outWidth : mOptions.outHeight;

            Structures.Signature signature = new Structures.Signature(drawable.getLines());
            signature.zoom = drawable.getZoom();
            // side records the view width the signature was drawn against.
            signature.side = mImageView.getWidth();
            signature.imageScale = imageScale;
            // A view narrower than the image means bars above and below. Example: a 3000x4000 file
            // in a 1000x1600 view gives imageScale 3, an image height of 1333.3, a gap of 266.7,
            // and 133.3 taken off Y.
            if ((float) mImageView.getWidth() / mImageView.getHeight() < (float) mImageView.getDrawable().getIntrinsicWidth() / mImageView.getDrawable().getIntrinsicHeight()) {
                float gap = (float) mImageView.getMeasuredHeight() - (float) height / imageScale;
                signature.paddingX = paddingX;
                signature.paddingY = paddingY - (gap / 2);
            } else if ((float) mImageView.getWidth() / mImageView.getHeight() > (float) mImageView.getDrawable().getIntrinsicWidth() / mImageView.getDrawable().getIntrinsicHeight()) {
                // A view wider than the image means bars left and right, so half the horizontal
                // gap is taken off X.
                float gap = (float) mImageView.getMeasuredWidth() - (float) width / imageScale;
                signature.paddingX = paddingX - (gap / 2);
                signature.paddingY = paddingY;
            } else {
                // With matching ratios there are no bars, so the translation is used as is.
                signature.paddingX = paddingX;
                signature.paddingY = paddingY;
            }
            mPage.signatures.add(signature);
        }
        // On failure only a toast appears, and the signatures stay on mPage and on screen. On
        // success the thumbnail is rebuilt from the large picture, the overlays and list are
        // cleared, and the image reloads.
        new SetSignatures(getActivity(), new OpenCvTaskCompleteListener() {
            @Override
            public void onTaskComplete(Object result) {
                if (result instanceof Exception) {
                    Toast.makeText(getActivity(), "Failed to save image", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Image successfully saved", Toast.LENGTH_SHORT).show();
                    Utils.saveThumbnail(getActivity(), Utils.getDocumentFileName(mPage.largePictureFileName).getAbsolutePath());
                    if (mImageView != null) {
                        mImageView.removeAllViews();
                    }
                    mPage.signatures.clear();
                    invalidatePicassoCache();
                }

            }
        }, initProgressDialog()).execute(mPage);
    }

    public void saveFreeTexts() {
        setScale();
        // Free texts go into a new list passed to the task beside the page; they are not stored on
        // mPage.
        List<Structures.FreeText> texts = new ArrayList<>();
        List<FreeTextDrawable> list = mImageView.getAllFreeTexts();
        float[] values = new float[9];
        for (FreeTextDrawable drawable : list) {
            // translation of the drawable inside the view
            drawable.getMatrix().getValues(values);
            float paddingX = values[2];
            float paddingY = values[5];

            BitmapFactory.Options mOptions = new BitmapFactory.Options();
            mOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(Utils.getDocumentFileName(mPage.largePictureFileName).getAbsolutePath(), mOptions);

            int width = mPage.angle == 90 || mPage.angle == 270 ? mOptions.outHeight : mOptions.outWidth;
            int height = mPage.angle == 90 || mPage.angle == 270 ? mOptions.outWidth : mOptions.outHeight;

            Structures.FreeText text = drawable.getFreeText();
            // Multiplying by scaledDensity turns the sp-based size into pixels.
            text.textSize *= getResources().getDisplayMetrics().scaledDensity;
            // Width and height are the drawable's size in view pixels.
            text.width = drawable.getWidth();
            text.height = drawable.getHeight();
            text.imageScale = imageScale;
            if ((float) mImageView.getWidth() / mImageView.getHeight() < (float) mImageView.getDrawable().getIntrinsicWidth() / mImageView.getDrawable().getIntrinsicHeight()) {
                // Same bar correction as saveSignatures, taken off Y when the view is narrower
                // than the image.
                float gap = (float) mImageView.getMeasuredHeight() - (float) height / imageScale;
                text.paddingX = paddingX;
                text.paddingY = paddingY - (gap / 2);
            } else if ((float) mImageView.getWidth() / mImageView.getHeight() > (float) mImageView.getDrawable().getIntrinsicWidth() / mImageView.getDrawable().getIntrinsicHeight()) {
                // Half the horizontal gap is taken off X when the view is wider than the image.
                float gap = (float) mImageView.getMeasuredWidth() - (float) width / imageScale;
                text.paddingX = paddingX - (gap / 2);
                text.paddingY = paddingY;
            } else {
                text.paddingX = paddingX;
                text.paddingY = paddingY;
            }
            texts.add(text);
        }
        new SetFreeTexts(getActivity(), new OpenCvTaskCompleteListener() {
            @Override
            public void onTaskComplete(Object result) {
                if (result instanceof Exception) {
                    Toast.makeText(getActivity(), "Failed to save image", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Image successfully saved", Toast.LENGTH_SHORT).show();
                    Utils.saveThumbnail(getActivity(), Utils.getDocumentFileName(mPage.largePictureFileName).getAbsolutePath());
                    if (mImageView != null) {
                        mImageView.removeAllViews();
                    }
                    // On success mPage.signatures is cleared, as after saving signatures.
                    mPage.signatures.clear();
                    invalidatePicassoCache();
                }

            }
        }, initProgressDialog()).execute(mPage, texts);
    }

    private ProgressDialogFragment initProgressDialog() {
        // One dialog is created lazily and reused by every task; the field is never cleared.
        if (progress != null) return progress;
        progress = ProgressDialogFragment.newInstance();
        return progress;
    }
}
