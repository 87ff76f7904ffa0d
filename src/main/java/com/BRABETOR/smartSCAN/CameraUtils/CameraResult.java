package com.BRABETOR.smartSCAN.CameraUtils;

import java.io.Serializable;

/**
 * Value object handed around after a capture; Serializable so it can travel in an Intent or
 * Bundle, and every field is part of its serialized form.
 */
public class CameraResult implements Serializable {

    /**
     * Field imagePath.
     * @serial
     */
    private String imagePath;

    /**
     * Expected to be one of 0, 90, 180 or 270 degrees; no range check is made here.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Field orientation.
     * @serial
     */
    private int orientation;

    /**
     * Focal length in pixels, as produced by CameraView.getPerspectiveCoeff, used to turn pixel
     * sizes into real sizes.
     */
    public void setPerspectiveCoefficient(float perspectiveCoefficient) {
        this.perspectiveCoefficient = perspectiveCoefficient;
    }

    /**
     * Field perspectiveCoefficient.
     * @serial
     */
    private float perspectiveCoefficient;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Getter for property 'orientation'.
     * <ul>
     * <li>0</li>
     * <li>90</li>
     * <li>180</li>
     * <li>270</li>
     * </ul>
     *
     * @return Value for property 'orientation'.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Getter for property 'perspectiveCoefficient'.
     *
     * @return Value for property 'perspectiveCoefficient'.
     */
    public float getPerspectiveCoefficient() {
        return perspectiveCoefficient;
    }

    /**
     * Getting path of image file
     * @return path of image file
     */
    public String getImagePath() {
        return imagePath;
    }
}
