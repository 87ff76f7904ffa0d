package com.BRABETOR.smartSCAN;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the fonts of the system by name with a font file for Typeface.createFromFile: the named
 * families of /system/etc/fonts.xml, else the files in /system/fonts, else (off a device) the
 * TrueType files under /usr/share/fonts.
 */
public class FontListParser {

    private static final String TAG = "FontListParser";
    private static final String FONTS_XML = "/system/etc/fonts.xml";
    private static final String SYSTEM_FONTS_DIR = "/system/fonts";
    private static final String HOST_FONTS_DIR = "/usr/share/fonts";

    private static List<SystemFont> sFonts;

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
    public static synchronized List<SystemFont> safelyGetSystemFonts() {
        if (sFonts == null) {
            Map<String, SystemFont> fonts = new LinkedHashMap<>();
            try {
                parseFontsXml(new File(FONTS_XML), fonts);
                if (fonts.isEmpty()) {
                    listFontFiles(new File(SYSTEM_FONTS_DIR), fonts, false, 0);
                }
                if (fonts.isEmpty()) {
                    listFontFiles(new File(HOST_FONTS_DIR), fonts, true, 0);
                }
            } catch (Throwable e) {
                Log.e(TAG, "safelyGetSystemFonts", e);
            }
            List<SystemFont> list = new ArrayList<>(fonts.values());
            Collections.sort(list, new Comparator<SystemFont>() {
                @Override
                public int compare(SystemFont lhs, SystemFont rhs) {
                    return lhs.name.compareToIgnoreCase(rhs.name);
                }
            });
            sFonts = list;
        }
        return new ArrayList<>(sFonts);
    }

    /**
     * Takes each named family with its regular font (weight 400, normal style), else its first.
     */
    private static void parseFontsXml(File file, Map<String, SystemFont> fonts) {
        if (!file.isFile()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            String family = null;
            String fontFile = null;
            boolean regular = false;
            StringBuilder text = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("family".equals(parser.getName())) {
                        family = parser.getAttributeValue(null, "name");
                        fontFile = null;
                        regular = false;
                    } else if ("font".equals(parser.getName()) && family != null) {
                        String weight = parser.getAttributeValue(null, "weight");
                        String style = parser.getAttributeValue(null, "style");
                        boolean isRegular = (weight == null || "400".equals(weight))
                                && (style == null || "normal".equals(style));
                        // collect the file name unless a regular font was already found
                        text = fontFile == null || (isRegular && !regular) ? new StringBuilder() : null;
                        if (text != null) {
                            regular = isRegular;
                        }
                    }
                } else if (event == XmlPullParser.TEXT && text != null && parser.getDepth() == 3) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    if ("font".equals(parser.getName()) && text != null) {
                        String name = text.toString().trim();
                        if (!name.isEmpty()) {
                            fontFile = name;
                        }
                        text = null;
                    } else if ("family".equals(parser.getName())) {
                        if (family != null && fontFile != null && !fonts.containsKey(family)) {
                            File font = new File(SYSTEM_FONTS_DIR, fontFile);
                            if (font.isFile()) {
                                fonts.put(family, new SystemFont(family, font.getAbsolutePath()));
                            }
                        }
                        family = null;
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseFontsXml", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Adds the font files of dir, each named after its file: .ttf and .otf files of a flat folder,
     * or for a hostTree the .ttf files of the whole folder tree.
     */
    private static void listFontFiles(File dir, Map<String, SystemFont> fonts, boolean hostTree, int depth) {
        File[] files = dir.listFiles();
        if (files == null || depth > 8) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (hostTree) {
                    listFontFiles(file, fonts, true, depth + 1);
                }
                continue;
            }
            String fileName = file.getName();
            String lower = fileName.toLowerCase(Locale.US);
            if (!(lower.endsWith(".ttf") || (!hostTree && lower.endsWith(".otf")))) {
                continue;
            }
            String name = fileName.substring(0, fileName.length() - 4);
            if (!fonts.containsKey(name)) {
                fonts.put(name, new SystemFont(name, file.getAbsolutePath()));
            }
        }
    }
}
