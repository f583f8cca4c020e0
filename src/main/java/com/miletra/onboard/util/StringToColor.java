/*
 * Converts between color text and java.awt.Color. convert accepts a name from COLOR_MAPPINGS, a
 * "#" hex code handed to Color.decode, or three or four numbers separated by commas or semicolons,
 * optionally in parentheses. Its overload with a default returns that default for null or
 * unparseable text. convertToString reverses this, giving a name for the standard colors and
 * "(r,g,b)" otherwise, which convert accepts when the separator is ',' or ';'.
 */
package com.miletra.onboard.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StringToColor {

    private static final Logger logger = LoggerFactory.getLogger("StringToColor");

    /**
     * Keys are lowercase because convert lowercases its input first; "silver" is an extra alias
     * for light gray.
     */
    private static Map<String, Color> COLOR_MAPPINGS = new HashMap<>();
    static {
        COLOR_MAPPINGS.put("black", Color.black);
        COLOR_MAPPINGS.put("blue", Color.blue);
        COLOR_MAPPINGS.put("cyan", Color.cyan);
        COLOR_MAPPINGS.put("darkgray", Color.darkGray);
        COLOR_MAPPINGS.put("gray", Color.gray);
        COLOR_MAPPINGS.put("green", Color.green);
        COLOR_MAPPINGS.put("lightgray", Color.lightGray);
        COLOR_MAPPINGS.put("silver", Color.lightGray);
        COLOR_MAPPINGS.put("magenta", Color.magenta);
        COLOR_MAPPINGS.put("orange", Color.orange);
        COLOR_MAPPINGS.put("pink", Color.pink);
        COLOR_MAPPINGS.put("red", Color.red);
        COLOR_MAPPINGS.put("white", Color.white);
        COLOR_MAPPINGS.put("yellow", Color.yellow);
    }

    public static Color convert(String q) {
        String s = q.trim().toLowerCase();
        Color color = COLOR_MAPPINGS.get(s);
        if (color != null) {
            return color;
        } else if (s.startsWith("#")) {
            // Example: "#ff8000" decodes to red 255, green 128, blue 0. Bad digits throw
            // NumberFormatException, which is an IllegalArgumentException.
            return Color.decode(s);
        } else {
            // Example: "(255, 128, 0)" loses its parentheses and splits into "255", " 128" and "
            // 0", which parseInt trims, giving Color(255, 128, 0).
            if (s.charAt(0) == '(' && s.charAt(s.length()-1) == ')') {
                s = s.substring(1, s.length()-1);
            }
            String[] tokens = s.split("[,;]");
            if (tokens.length == 3 || tokens.length == 4) {
                int r = parseInt(tokens[0], -1);
                int g = parseInt(tokens[1], -1);
                int b = parseInt(tokens[2], -1);
                // An unparseable channel becomes -1 and fails this range check, so the call ends
                // in IllegalArgumentException.
                if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255) {
                    if (tokens.length == 4) {
                        // An unparseable alpha defaults to 255, fully opaque; an alpha outside 0
                        // to 255 makes the Color constructor throw.
                        int a = parseInt(tokens[3], 255);
                        return new Color(r, g, b, a);
                    } else {
                        return new Color(r, g, b);
                    }
                }
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Only a non-null input that fails is logged as a warning; both cases return defaultValue.
     */
    public static Color convert(String q, Color defaultValue) {
        if (q == null) {
            return defaultValue;
        }
        try {
            return convert(q);
        } catch (Exception e) {
            logger.warn("Error converting color {}, using default value {}", q, defaultValue);
            return defaultValue;
        }
    }

    private static int parseInt(Object s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static final String convertToString(Color c) {
        return convertToString(c, ',');
    }

    /**
     * Color.equals includes alpha, so a translucent red such as Color(255, 0, 0, 128) gets no name
     * and becomes "(255,0,0)", without its alpha. "darkGray" and "lightGray" keep their capitals,
     * which convert lowercases back, and silver comes out as "lightGray".
     */
    public static final String convertToString(Color c, char separator) {
        if (c.equals(Color.black)) {
            return "black";
        } else if (c.equals(Color.blue)) {
            return "blue";
        } else if (c.equals(Color.cyan)) {
            return "cyan";
        } else if (c.equals(Color.darkGray)) {
            return "darkGray";
        } else if (c.equals(Color.gray)) {
            return "gray";
        } else if (c.equals(Color.green)) {
            return "green";
        } else if (c.equals(Color.lightGray)) {
            return "lightGray";
        } else if (c.equals(Color.magenta)) {
            return "magenta";
        } else if (c.equals(Color.orange)) {
            return "orange";
        } else if (c.equals(Color.pink)) {
            return "pink";
        } else if (c.equals(Color.red)) {
            return "red";
        } else if (c.equals(Color.white)) {
            return "white";
        } else if (c.equals(Color.yellow)) {
            return "yellow";
        } else {
            return "(" + c.getRed() + separator + c.getGreen() + separator + c.getBlue() + ")";
        }
    }
}
