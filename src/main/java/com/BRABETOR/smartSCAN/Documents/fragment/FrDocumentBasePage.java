/*
 * Shared base for fragments that show one page image with pinch-zoom and tap handling.
 * onCreateView wraps the DraggableView in a PhotoViewAttacher that forwards taps to the host
 * activity, then calls loadImage, which subclasses may override. The base loadImage loads the file
 * at mPageUri through Picasso behind a progress dialog. onAttach requires the activity to
 * implement OnViewTapListener. setScale derives imageScale, the ratio of the page's full-size
 * pixels to on-screen pixels, from the large picture's bounds and the page angle; it needs mPage
 * set and a laid-out view that already has a drawable.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.view.DraggableView;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.FragmentSaveView;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public abstract class FrDocumentBasePage extends FragmentSaveView {
    public static final String EXTRA_PAGE_URI = "com.BRABETOR.smartSCAN_Android.Documents.page_uri";
    public static final String EXTRA_FROM_GALLERY = "com.BRABETOR.smartSCAN_Android.Documents.from_gallery";
    public static final String EXTRA_DOC_ID = "com.BRABETOR.smartSCAN_Android.Documents.id";
    public static final String EXTRA_PAGE = "com.BRABETOR.smartSCAN_Android.Documents.page";

    public static int MAX_HEIGHT = 2048;

    protected DraggableView mImageView;
    protected LinearLayout mProgress;
    protected String mPageUri;
    protected Structures.Page mPage;
    protected boolean mFromGallery;
    /**
     * Holds 0 until setScale has run with a loaded drawable.
     */
    protected float imageScale;
    public PhotoViewAttacher mAttacher;

    private OnViewTapListener mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_page, container, false);

        mImageView = (DraggableView) v.findViewById(R.id.photo_view);

        // Attach image to PhotoViewAttacher
        mAttacher = new PhotoViewAttacher(mImageView);
        // onAttach runs before onCreateView, so mCallback is already set when a tap arrives.
        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                mCallback.onViewTap();
            }
        });

        loadImage();
        return v;
    }

    protected void loadImage() {
        final ProgressDialogFragment progress = ProgressDialogFragment.newInstance();
        progress.setMessage("Loading");
        // Showing with state loss allowed avoids an exception if the fragment's state was already
        // saved; the cast requires an AppCompatActivity host.
        progress.showAllowingStateLoss(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog");
        // The image is shrunk to fit inside 2048x2048 with its aspect ratio kept and is never
        // enlarged; mPageUri must hold a file path.
        Picasso.with(getActivity())
                .load(Uri.fromFile(new File(mPageUri)))
                .resize(2048, 2048)
                .onlyScaleDown()
                .centerInside()
                .into(mImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The attacher re-reads the new drawable so zoom limits and the matrix fit
                        // it.
                        mAttacher.update();
                        if (progress != null)
                            progress.dismissAllowingStateLoss();
                    }

                    // On error only the dialog goes, and the view keeps whatever drawable it had.
                    public void onError() {
                        if (progress != null)
                            progress.dismissAllowingStateLoss();
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A failed cast is rethrown with a message naming the activity.
            mCallback = (OnViewTapListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnViewTapListener");
        }
    }

    public interface OnViewTapListener {
        void onViewTap();
    }

    public DraggableView getImageView() {
        return mImageView;
    }

    public void setScale() {
        // Without a drawable there is nothing to measure, and imageScale keeps its old value.
        if (mImageView == null || mImageView.getDrawable() == null) {
            return;
        }
        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixels are allocated.
        mOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Utils.getDocumentFileName(mPage.largePictureFileName).getAbsolutePath(), mOptions);

        // At 90 or 270 degrees the displayed width and height are the file's height and width;
        // comparing x with y is comparing the image's aspect ratio with the view's.
        float x = mImageView.getHeight() * (mPage.angle == 90 || mPage.angle == 270 ? mOptions.outHeight : mOptions.outWidth);
        float y = mImageView.getWidth() * (mPage.angle == 90 || mPage.angle == 270 ? mOptions.outWidth : mOptions.outHeight);
        // When x <= y the image is limited by height, so its on-screen width is viewHeight*w/h;
        // otherwise it spans the view width. Example: a 3000x4000 file at 0 degrees in a 1000x1000
        // view gives x=3e6 and y=4e6, so maxWidth=750.
        float maxWidth = x <= y ? x / (mPage.angle == 90 || mPage.angle == 270 ? mOptions.outWidth : mOptions.outHeight) : mImageView.getWidth();
        // Continuing the example, imageScale=3000/750=4 file pixels per screen pixel.
        imageScale = mPage.angle == 90 || mPage.angle == 270 ? mOptions.outHeight / maxWidth : mOptions.outWidth / maxWidth;
    }

    public float getImageScale() {
        return imageScale;
    }
}
