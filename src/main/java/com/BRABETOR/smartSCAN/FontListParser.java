package com.BRABETOR.smartSCAN;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the fonts of the system, each named after its font file, with the file's path for
 * Typeface.createFromFile: the files of /system/fonts, else (off a device) those under
 * /usr/share/fonts.
 */
public class FontListParser {

    private static final String TAG = "FontListParser";
    private static final String[] FONT_DIRS = {"/system/fonts", "/usr/share/fonts"};

    public static class SystemFont {
        public String name;
        public String path;

        public SystemFont(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    /**
     * Never null and never throws; the list is sorted by name, one entry a name.
     */
    public static List<SystemFont> safelyGetSystemFonts() {
        Map<String, SystemFont> fonts = new LinkedHashMap<>();
        try {
            for (int i = 0; i < FONT_DIRS.length && fonts.isEmpty(); i++) {
                listFontFiles(new File(FONT_DIRS[i]), fonts);
            }
        } catch (Exception e) {
            Log.e(TAG, "safelyGetSystemFonts", e);
        }
        List<SystemFont> list = new ArrayList<>(fonts.values());
        Collections.sort(list, new Comparator<SystemFont>() {
            @Override
            public int compare(SystemFont lhs, SystemFont rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });
        return list;
    }

    private static void listFontFiles(File dir, Map<String, SystemFont> fonts) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            String lower = fileName.toLowerCase(Locale.US);
            String name = fileName.substring(0, Math.max(fileName.length() - 4, 0));
            if (file.isDirectory()) {
                listFontFiles(file, fonts);
            } else if ((lower.endsWith(".ttf") || lower.endsWith(".otf")) && !fonts.containsKey(name)) {
                fonts.put(name, new SystemFont(name, file.getAbsolutePath()));
            }
        }
    }
}
