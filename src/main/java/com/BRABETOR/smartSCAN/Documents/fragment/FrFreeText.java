/*
 * Edits a free-text annotation: the user types text and picks its color, size, bold/italic style
 * and a system font, and the result goes back to the hosting activity. onCreate turns on edit mode
 * when the arguments carry a "free_text" item, and onCreateView seeds the panel from that item or
 * from the app's shared preferences. onClick opens one of the color picker, size slider or font
 * panel at a time and toggles the style buttons. The setters apply each change to the EditText and
 * store changed values in preferences, so a new annotation starts from the last settings. The done
 * action returns a Structures.FreeText with RESULT_OK and finishes. The setters touch views, so
 * they need onCreateView to have run first, and the host must be a FreeTextActivity, since
 * onCreate casts to it.
 */
package com.BRABETOR.smartSCAN.Documents.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.activity.FreeTextActivity;
import com.BRABETOR.smartSCAN.FontListParser;
import com.BRABETOR.smartSCAN.R;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class FrFreeText extends Fragment implements View.OnClickListener {

    private Canvas mCanvas;

    private Bitmap mBitmap;

    private ArrayList<Point> points;

    private ImageView colorButton;

    private ColorPickerView colorPicker;

    /**
     * Current text color; setColor compares against it to decide whether preferences need writing,
     * and the done action returns it.
     */
    private int color;

    private View sizeLayout;

    private SeekBar fontSizeSeekBar;

    /**
     * Current size in sp; setTextSize compares against it before persisting, and the done action
     * returns it.
     */
    private float textSize;

    /**
     * The bundle becomes the fragment arguments; a "free_text" entry in it switches the fragment
     * into edit mode.
     */
    public static FrFreeText newInstance(Bundle bundle) {
        FrFreeText fragment = new FrFreeText();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((FreeTextActivity) getActivity()).getToolbar().setTitle(R.string.free_text_activity_title);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        // Only the presence of the key is checked here; the item itself is read later in
        // onCreateView.
        if (bundle != null && bundle.containsKey("free_text")) {
            isEditMode = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_free_text, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private EditText editText;
    private ImageView boldButton;
    private ImageView italicButton;
    private ImageView fontFamilyButton;
    private View fontFamilyLayout;
    private TextView fontFamilyView;
    private TextView sizeButton;
    /**
     * Filled in onCreateView; dialog and checkedFont indexes are offset by one against this list
     * because position 0 is the default font.
     */
    private List<FontListParser.SystemFont> systemFonts;
    private Typeface typeface;
    /**
     * Holds a Typeface style constant; -1 stays only if edit mode finds no item, and setStyle then
     * selects neither button.
     */
    private int style = -1;
    /**
     * 0 means the default font, n means systemFonts.get(n - 1); it pre-checks the font dialog and
     * picks the font name on done.
     */
    private int checkedFont = 0;
    /**
     * Sent back as "is_edit" so the caller can tell an edited annotation from a new one.
     */
    private boolean isEditMode = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_freetext, container, false);

        // The stub is filled with whatever layout getActionPanelRes returns, and the action
        // buttons found below live in that inflated panel.
        ViewStub actionPanel = (ViewStub) view.findViewById(R.id.view_stub_action_panel);
        actionPanel.setLayoutResource(getActionPanelRes());
        actionPanel.inflate();

        editText = (EditText) view.findViewById(R.id.edit_text_view);

        boldButton = (ImageView) view.findViewById(R.id.page_action_font_bold);
        boldButton.setOnClickListener(this);

        italicButton = (ImageView) view.findViewById(R.id.page_action_font_italic);
        italicButton.setOnClickListener(this);

        fontFamilyButton = (ImageView) view.findViewById(R.id.page_action_font_family);
        fontFamilyButton.setOnClickListener(this);

        sizeButton = (TextView) view.findViewById(R.id.page_action_font_size);
        sizeButton.setOnClickListener(this);

        colorButton = (ImageView) view.findViewById(R.id.page_action_color);
        colorButton.setOnClickListener(this);

        sizeLayout = view.findViewById(R.id.page_action_line_width_layout);

        fontSizeSeekBar = (SeekBar) view.findViewById(R.id.page_action_line_width_seekbar);
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Steps of 1 sp up to 12, then steps of 2: progress 0..4 gives 8..12, progress 5
                // gives 5 + 1 + 8 = 14, progress 6 gives 16.
                if (progress > 4) {
                    setTextSize(progress + (progress - 4) + 8);
                } else {
                    setTextSize(progress + 8);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        fontFamilyView = (TextView) view.findViewById(R.id.page_action_font_family_textview);
        fontFamilyView.setOnClickListener(this);
        fontFamilyLayout = view.findViewById(R.id.page_action_font_family_layout);

        String typefaceName = null;
        // Edit mode takes every setting from the passed item; otherwise the last used settings
        // come from preferences, with red, 14 sp, default font and normal style when nothing is
        // stored.
        if (isEditMode) {
            Structures.FreeText item = (Structures.FreeText) getArguments().getSerializable("free_text");
            if (item != null) {
                editText.setText(item.text);
                color = item.color;
                textSize = item.textSize;
                typefaceName = item.fontName;
                style = item.style;
            }
        } else {
            SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE);
            color = settings.getInt(getString(R.string.pref_free_text_color), Color.RED);
            textSize = settings.getFloat(getString(R.string.pref_free_text_size), 14.0f);
            typefaceName = settings.getString(getString(R.string.pref_free_text_font), null);
            style = settings.getInt(getString(R.string.pref_free_text_style), Typeface.NORMAL);
        }

        // The fields already hold these values, so the setters see no change and only refresh the
        // views without writing to preferences. White text gets the black field, as when picked.
        if (color == Color.WHITE) editText.setBackgroundColor(Color.BLACK);
        setColor(color);
        setTextSize(textSize);
        // Inverse of the slider mapping: 10 sp gives progress 2, 14 sp gives (14 - 4) / 2 = 5.
        // setProgress may call onProgressChanged, which lands back on the same size.
        if (textSize <= 12) {
            fontSizeSeekBar.setProgress((int) (textSize - 8));
        } else {
            fontSizeSeekBar.setProgress((int) ((textSize - 4) / 2));
        }

        // Default face used when no font name is stored or the stored name matches no system font.
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        systemFonts = FontListParser.safelyGetSystemFonts();
        if (typefaceName != null) {
            for (FontListParser.SystemFont systemFont: systemFonts) {
                if (systemFont.name.equals(typefaceName)) {
                    typeface = Typeface.createFromFile(systemFont.path);
                    // indexOf + 1 keeps the dialog's default entry at position 0.
                    checkedFont = systemFonts.indexOf(systemFont) + 1;

                    fontFamilyView.setText(systemFont.name);
                    break;
                }
            }
        }

        // Must run after the typeface is resolved, because setStyle applies both to the EditText.
        setStyle(style);

        colorPicker = (ColorPickerView) view.findViewById(R.id.color_picker_view);
        // The picker starts at red but is set to the current color each time it is opened from the
        // color button.
        colorPicker.setInitialColor(Color.RED, true);
        colorPicker.addOnColorSelectedListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // White text would vanish on the white background, so the field turns black for
                // that one color.
                if (color == Color.WHITE) {
                    editText.setBackgroundColor(Color.BLACK);
                } else {
                    editText.setBackgroundColor(Color.WHITE);
                }
                setColor(color);
            }
        });
        colorButton.setOnClickListener(this);
        colorButton.setEnabled(true);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Three panels (color picker, size slider, font family) share the area, and opening any
        // one of them hides the other two.
        switch (view.getId()) {
            case R.id.page_action_font_bold: {
                boldButton.setSelected(!boldButton.isSelected());
                boldButton.setColorFilter(boldButton.isSelected() ? Color.BLACK : Color.WHITE);
                // Selection state of the two buttons is the source of truth; updateStyle rebuilds
                // the style from it.
                updateStyle();
                break;
            }
            case R.id.page_action_font_italic: {
                italicButton.setSelected(!italicButton.isSelected());
                italicButton.setColorFilter(italicButton.isSelected() ? Color.BLACK : Color.WHITE);
                updateStyle();
                break;
            }
            case R.id.page_action_color: {
                sizeButton.setSelected(false);
                fontFamilyButton.setSelected(false);
                sizeButton.setTextColor(Color.WHITE);
                fontFamilyButton.setColorFilter(Color.WHITE);
                sizeLayout.setVisibility(View.GONE);
                fontFamilyLayout.setVisibility(View.GONE);

                // The view here is the color button itself.
                view.setSelected(true);
                // Syncs the picker with the current color before showing it, so it never shows a
                // stale choice.
                colorPicker.setColor(color, true);
                colorPicker.setVisibility(colorPicker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            }
            case R.id.page_action_font_size: {
                // Visibility is read before any change, so one tap opens the slider and the next
                // closes it; the label turns black while it is open.
                boolean visible = sizeLayout.getVisibility() == View.VISIBLE;
                fontFamilyButton.setSelected(false);
                colorButton.setSelected(false);

                sizeButton.setTextColor(visible ? Color.WHITE : Color.BLACK);
                fontFamilyButton.setColorFilter(Color.WHITE);

                view.setSelected(!visible);

                colorPicker.setVisibility(View.GONE);
                fontFamilyLayout.setVisibility(View.GONE);
                sizeLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
                break;
            }
            case R.id.page_action_font_family: {
                // Toggles the font panel; the button is tinted black while the panel is open and
                // white when closed.
                boolean isSelected = !fontFamilyButton.isSelected();
                fontFamilyButton.setSelected(isSelected);
                colorButton.setSelected(false);
                sizeButton.setSelected(false);

                fontFamilyButton.setColorFilter(isSelected ? Color.BLACK : Color.WHITE);
                sizeButton.setTextColor(Color.WHITE);

                sizeLayout.setVisibility(View.GONE);
                colorPicker.setVisibility(View.GONE);
                fontFamilyLayout.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                break;
            }
            case R.id.page_action_font_family_textview: {
                // Entry 0 is the localized default-font label and entry i + 1 is
                // systemFonts.get(i), matching how checkedFont is counted.
                String[] fonts = new String[systemFonts.size() + 1];
                fonts[0] = getString(R.string.default_font_name);
                for (int i = 0; i < systemFonts.size(); i++) {
                    fonts[i+1] = systemFonts.get(i).name;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.dialog_font_family_title))
                        .setIcon(R.mipmap.ic_font_family_black)
                        .setSingleChoiceItems(fonts, checkedFont, null)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The list listener is null, so the choice is only read from the
                                // list when OK is pressed; Cancel leaves font and checkedFont as
                                // they were.
                                checkedFont = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE);
                                // A system font is loaded from its file path and its name stored;
                                // the default entry stores null, so the next new annotation starts
                                // with the default face.
                                if (checkedFont > 0) {
                                    FontListParser.SystemFont systemFont = systemFonts.get(checkedFont - 1);
                                    typeface = Typeface.createFromFile(systemFont.path);
                                    editText.setTypeface(typeface, style);

                                    fontFamilyView.setText(systemFont.name);
                                    settings.edit().putString(getString(R.string.pref_free_text_font), systemFont.name).apply();
                                } else {
                                    typeface = Typeface.create(Typeface.DEFAULT, style);
                                    editText.setTypeface(typeface, style);
                                    fontFamilyView.setText(getString(R.string.default_font_name));
                                    settings.edit().putString(getString(R.string.pref_free_text_font), null).apply();
                                }
                            }
                        })
                        .show();
                break;
            }
        }
    }

    /**
     * Only selects buttons and never clears them, since it is meant for the first setup when both
     * start unselected; it does not write to preferences.
     */
    public void setStyle(int style) {
        this.style = style;
        switch (style) {
            case Typeface.BOLD:
                boldButton.setSelected(true);
                boldButton.setColorFilter(Color.BLACK);
                break;
            case Typeface.ITALIC:
                italicButton.setSelected(true);
                italicButton.setColorFilter(Color.BLACK);
                break;
            case Typeface.BOLD_ITALIC:
                boldButton.setSelected(true);
                italicButton.setSelected(true);
                boldButton.setColorFilter(Color.BLACK);
                italicButton.setColorFilter(Color.BLACK);
                break;
            default:
                break;
        }
        editText.setTypeface(typeface, style);
    }

    /**
     * Bold and italic together give BOLD_ITALIC, one alone gives that style, neither gives NORMAL;
     * the result is applied and persisted at once.
     */
    private void updateStyle() {
        style = Typeface.NORMAL;
        if (boldButton.isSelected() && italicButton.isSelected()) {
            style = Typeface.BOLD_ITALIC;
        } else if (boldButton.isSelected()) {
            style = Typeface.BOLD;
        } else if (italicButton.isSelected()) {
            style = Typeface.ITALIC;
        }
        editText.setTypeface(typeface, style);
        SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE);
        settings.edit().putInt(getActivity().getResources().getString(R.string.pref_free_text_style), style).apply();
    }

    public void clearScreen() {
        editText.setText("");
    }

    /**
     * The button label shows the float as is, for example "14.0"; the size is in sp, so it follows
     * the user's font scale.
     */
    public void setTextSize(float textSize) {
        sizeButton.setText(String.valueOf(textSize));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Persists only real changes, so repeat calls with the current size, such as from
        // setProgress, write nothing.
        if (this.textSize != textSize) {
            SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE);
            settings.edit().putFloat(getActivity().getResources().getString(R.string.pref_free_text_size), textSize).apply();
            this.textSize = textSize;
        }
    }

    public int getColor() {
        return this.color;
    }

    /**
     * MULTIPLY tints the color button's icon with the chosen color, so the button previews it.
     */
    public void setColor(int color) {
        colorButton.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        editText.setTextColor(color);
        // Same change-only rule as setTextSize: the preference is written only when the color
        // really changes.
        if (this.color != color) {
            this.color = color;
            SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.APP_PREFS), Context.MODE_PRIVATE);
            settings.edit().putInt(getActivity().getResources().getString(R.string.pref_free_text_color), this.color).apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done: {
                // A default choice is returned as the localized default-font label, not as null as
                // in preferences.
                String fontName = checkedFont == 0 ? getString(R.string.default_font_name) : systemFonts.get(checkedFont - 1).name;
                Structures.FreeText freeText = new Structures.FreeText(editText.getText().toString(), color, textSize, style, fontName);
                Intent data = new Intent();
                data.putExtra("free_text", freeText);
                data.putExtra("is_edit", isEditMode);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
                break;
            }
            case R.id.action_delete: {
                clearScreen();
                break;
            }
        }
        // Runs after either menu action to rebuild the menu.
        getActivity().invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * onCreateView inflates this layout into the action-panel stub; the returned panel must
     * contain every action-button id that onCreateView looks up.
     */
    public int getActionPanelRes() {
        return R.layout.stub_free_text_actions;
    }
}
