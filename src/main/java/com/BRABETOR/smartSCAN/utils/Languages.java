package com.BRABETOR.smartSCAN.utils;

/**
 * Languages offered for text recognition; toString() is the name sent to the OCR service.
 */
public enum Languages {
    ENGLISH("English"),
    SPANISH("Spanish");

    private final String name;

    Languages(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
