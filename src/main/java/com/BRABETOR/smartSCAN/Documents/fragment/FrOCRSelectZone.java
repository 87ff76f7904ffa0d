/*
 * Lets the user mark a region of a page image for text recognition. The page comes from the
 * arguments. The full-size image is loaded off the main thread with Picasso behind a progress
 * dialog, then shown in the crop view rotated by the page angle, with the crop set to the whole
 * image. Accepting hands two eight-value corner arrays to the callback given to newInstance.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.TextRecognizingActivity;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.brilelia.ImageCropRect;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class FrOCRSelectZone extends Fragment {

    private ImageCropRect imageCrop;
    private Structures.Page mPage;
    private TextRecognizingActivity.OnSelectAccept selectCallback;
    private ProgressDialogFragment progress;

    public static FrOCRSelectZone newInstance(Bundle args, TextRecognizingActivity.OnSelectAccept onSelectAccept) {

        FrOCRSelectZone selectZone = new FrOCRSelectZone();
        selectZone.setArguments(args);
        // The callback is kept in a field only; it is not part of the arguments bundle.
        selectZone.selectCallback = onSelectAccept;
        return selectZone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            mPage = (Structures.Page) bundle.getSerializable("com.BRABETOR.smartSCAN_Android.Documents.page");
        }
        // A fragment the system recreates has no callback, so it takes the host's.
        if (selectCallback == null) {
            selectCallback = ((TextRecognizingActivity) getActivity()).onSelectCallback;
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_select_text, container, false);

        imageCrop = (ImageCropRect) view.findViewById(R.id.image_select_text);

        loadImage();
        return view;
    }

    private void loadImage() {

        // The page passed to execute is ignored; doInBackground reads the mPage field.
        new AsyncTask<Structures.Page, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progress = ProgressDialogFragment.newInstance();
                progress.setMessage("Loading image");
                // Allowing state loss lets the dialog be shown even after the activity has saved
                // its state.
                progress.showAllowingStateLoss(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog");
            }

            @Override
            protected Bitmap doInBackground(Structures.Page[] params) {
                Bitmap bitmap = null;
                try {
                    // Picasso's get() blocks, which is why it runs in doInBackground; an
                    // IOException leaves bitmap null.
                    bitmap = Picasso.with(getActivity()).load(Utils.getDocumentFileName(mPage.largePictureFileName)).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // Dismissed before the null check, so a failed load does not leave the dialog on
                // screen.
                if(progress != null){
                    progress.dismissAllowingStateLoss();
                }

                // Image could not be loaded
                if (bitmap == null) {
                    return;
                }

                imageCrop.setImageBitmap(bitmap);
                imageCrop.setOrientation(mPage.angle);

                // Four x,y pairs clockwise from top-left; a 2000 by 3000 image gives 0,0 2000,0
                // 2000,3000 0,3000, so the crop starts as the whole image.
                float[] defaultCorners = {0, 0, bitmap.getWidth(), 0,
                        bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};

                imageCrop.setCropInImage(defaultCorners);

            }
        }.execute(mPage);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.corner_detection_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.acceptCorners:

                // Each array receives four x,y pairs, the same layout as the default corners.
                float[] corners = new float[8];
                float[] originalCorners = new float[8];

                // Accept selected corners
                selectCallback.onSelectAccept(
                        imageCrop.getCropInImage(corners, true),
                        imageCrop.getCropInImage(originalCorners, false));
                break;

            default:
                break;
        }
        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }


}
