/*
 * Crop editor that loads the image at the "path" argument off the main thread. It hands the image
 * to an ImageCrop view together with the rotation and corner values, then reports the user's
 * choice through CropActivity.CropListener. The accept menu item reports corners via
 * onCornersAccept, the add button via onAdd, and the retake button via onRetake. Arguments carry
 * path, corners, the angle under "Orientation" and the flag under "reCrop". The callback is a
 * plain field, not an argument, so it exists only on instances built by the factories that take
 * it, or on one hosted by a CropActivity, which supplies its own.
 */
package com.BRABETOR.smartSCAN;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.BRABETOR.smartSCAN.Scanner.CropActivity;
import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;
import com.BRABETOR.smartSCAN.utils.Utils;
import com.brilelia.ImageCrop;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class FrCropImage extends Fragment implements View.OnClickListener {

    public static final String TAG = FrCropImage.class.getName();
    private String path = "";
    private float[] corners;
    /**
     * Read from the "Orientation" key and applied to the crop view after the bitmap is set.
     */
    private int angle;
    private ImageCrop imageCrop;
    /**
     * Must be supplied through the two- or five-argument factory, or by a CropActivity host, before
     * any action button or the accept item is used.
     */
    private CropActivity.CropListener cropListener;
    /**
     * When true, the add button is disabled and tinted gray, and the recrop title is used.
     */
    private boolean recrop = false;
    /**
     * Created in the loader's onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialogFragment progress;

    /**
     * Attaches arguments only, with no callback; CropImageActivity builds the fragment this way.
     */
    public static FrCropImage newInstance(Bundle args) {
        FrCropImage fragment = new FrCropImage();
        fragment.setArguments(args);
        return fragment;
    }

    public static FrCropImage newInstance(Bundle args, CropActivity.CropListener cropListener) {
        FrCropImage fragment = new FrCropImage();
        fragment.setArguments(args);
        fragment.cropListener = cropListener;
        return fragment;
    }

    /**
     * Packs the values under exactly the keys that onCreate and update read back.
     */
    public static FrCropImage newInstance(String path, float[] corners, int angle, CropActivity.CropListener cropListener, boolean reCrop) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putFloatArray("corners", corners);
        bundle.putBoolean("reCrop", reCrop);
        bundle.putInt("Orientation", angle);
        FrCropImage frCropImage = new FrCropImage();
        frCropImage.setArguments(bundle);
        frCropImage.cropListener = cropListener;
        return frCropImage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys give a null path, null corners, angle 0 and recrop false. A missing path
        // therefore overwrites the empty-string default with null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            path = bundle.getString("path");
            corners = bundle.getFloatArray("corners");
            angle = bundle.getInt("Orientation");
            recrop = bundle.getBoolean("reCrop");
        }
        // A fragment the system recreated has lost its callback: it takes the crop screen's again.
        if (cropListener == null && getActivity() instanceof CropActivity)
            cropListener = ((CropActivity) getActivity()).cropListener;

        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;

        root = inflater.inflate(R.layout.fr_crop_image, container, false);
        setHasOptionsMenu(true);

        imageCrop = (ImageCrop) root.findViewById(R.id.CropImage);

        String title = "";
        if (recrop) {
            // The add button gets a click listener in setListeners below, but as a disabled view
            // it ignores taps.
            View actionLayout = root.findViewById(R.id.fr_crop_image_actions_layout);
            final ImageButton addButton = (ImageButton) actionLayout.findViewById(R.id.crop_action_add_new);
            addButton.setEnabled(false);
            addButton.setColorFilter(Color.GRAY);

            setListeners(root);
            title = getActivity().getString(R.string.fr_crop_image_recrop_title);
        } else {
            title = getActivity().getString(R.string.fr_crop_image_crop_title);
            setListeners(root);
        }
        // Sets the host activity's title, not a view inside this layout.
        getActivity().setTitle(title);

        // imageCrop is assigned above, before loading starts, because onPostExecute writes into
        // it.
        loadImage();
        return root;
    }
    private void setListeners(View root) {
        final ImageButton addButton = (ImageButton) root.findViewById(R.id.crop_action_add_new);
        ImageButton cancelButton = (ImageButton) root.findViewById(R.id.crop_action_retake);

        addButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
    private void loadImage() {

        AsyncTask<Void, Void, Bitmap> imageLoadingTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The cast requires the host to be an AppCompatActivity, since the dialog uses the
                // support fragment manager. The state-loss-tolerant show lets it appear after the
                // host has saved state.
                progress = ProgressDialogFragment.newInstance();
                progress.setMessage("Loading image");
                progress.showAllowingStateLoss(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "dialog");
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap decodedBitmap = null;
                try {
                    // Picasso's synchronous get is used because this runs on the background
                    // thread. On IOException the result stays null, and null is what the view
                    // receives.
                    decodedBitmap = Picasso.with(getActivity()).load(Utils.getDocumentFileName(path)).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return decodedBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);
                // The dialog is dismissed before the view is filled, using a commit that also
                // tolerates state loss.
                if (progress != null) {
                    progress.dismissAllowingStateLoss();
                }
                imageCrop.setImageBitmap(bmp);
                imageCrop.setOrientation(angle);
                // The corner values are applied exactly as they arrived in the arguments.
                imageCrop.setCropInImage(corners);
            }
        };
        imageLoadingTask.execute();
    }

    /**
     * Decodes the file with BitmapFactory on the calling thread and then applies rotation and
     * corners. Either step is skipped when the path is empty or the corners are null.
     */
    private void initRecrop(View root) {
        imageCrop = (ImageCrop) root.findViewById(R.id.CropImage);
        if (path != null && !path.isEmpty()) {
            Bitmap image = BitmapFactory.decodeFile(path);
            imageCrop.setImageBitmap(image);
            imageCrop.setOrientation(angle);
        }
        if (corners != null) {
            imageCrop.setCropInImage(corners);
        }
    }

    /**
     * Performs the same steps as initRecrop: a synchronous decode, then rotation, then corners,
     * each step guarded against missing input.
     */
    private void initCrop(View root) {
        imageCrop = (ImageCrop) root.findViewById(R.id.CropImage);
        if (path != null && !path.isEmpty()) {
            Bitmap image = BitmapFactory.decodeFile(path);
            imageCrop.setImageBitmap(image);
            imageCrop.setOrientation(angle);
        }
        if (corners != null) {
            imageCrop.setCropInImage(corners);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 finishes the host activity and passes the same result code on. Every code
        // still reaches the superclass afterwards.
        if (requestCode == 2) {
            getActivity().setResult(resultCode);
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.corner_detection_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than accept is consumed with no action.
        if (item.getItemId() != R.id.acceptCorners) {
            return true;
        }
        float[] originalCorners = new float[8];
        float[] relCorners = new float [8];
        // getCropInImage is called twice on fresh eight-value arrays, with true and then false.
        // The arrays it returns replace the ones passed in.
        relCorners = imageCrop.getCropInImage(relCorners, true);
        originalCorners = imageCrop.getCropInImage(originalCorners, false);
        // The fragment does not remove itself; what happens next is left to the callback.
        cropListener.onCornersAccept(relCorners, originalCorners);


        return true;
    }

    private void retakeLastImage() {
        cropListener.onRetake();
    }

    /**
     * Does the same two reads as the accept item but reports them through onAdd. The local corners
     * shadows the field, which stays unchanged.
     */
    private void savePictureAndTakeNew() {
        float[] relCorners = new float [8];
        float[] corners = new float [8];
        relCorners = imageCrop.getCropInImage(relCorners, true);
        corners = imageCrop.getCropInImage(corners, false);
        cropListener.onAdd(relCorners, corners);
    }


    /**
     * Swaps in a new image and corner values without recreating the fragment; a null or empty
     * bundle is ignored. Unlike the loader, it decodes on the calling thread and never reads
     * "reCrop", so the add button keeps its state.
     */
    public void update(Bundle args) {
        if (args == null || args.isEmpty()) {
            return;
        }
        path = args.getString("path");
        corners = args.getFloatArray("corners");
        angle = args.getInt("Orientation");

        // When the view was never created here, the crop view is looked up in the activity. It
        // must therefore already be attached.
        if (imageCrop == null) {
            imageCrop = (ImageCrop) getActivity().findViewById(R.id.CropImage);
        }
        if (path != null && !path.isEmpty()) {
            Bitmap image = BitmapFactory.decodeFile(path);
            imageCrop.setImageBitmap(image);
            imageCrop.setOrientation(angle);
        }
        if (corners != null) {
            imageCrop.setCropInImage(corners);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add and retake buttons are wired to this listener.
        switch (v.getId()) {
            case R.id.crop_action_add_new:
                savePictureAndTakeNew();
                break;

            case R.id.crop_action_retake:
                retakeLastImage();
                break;
        }
    }
}
