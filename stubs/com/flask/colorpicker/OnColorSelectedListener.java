// Stand-in for the listener of com.flask.colorpicker (a colour picker library not served by any
// registry): told the colour the user touched on a ColorPickerView.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
