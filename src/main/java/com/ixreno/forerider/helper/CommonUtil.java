package com.ixreno.forerider.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Small conversions for the settings screens.
 */
public class CommonUtil {

    /** Number of assist levels the controller frame always carries. */
    private static final int MAX_LEVELS = 9;

    public static List<Integer> array2List(int[] array) {
        List<Integer> list = new ArrayList<Integer>();
        for (int value : array) {
            list.add(value);
        }
        return list;
    }

    /**
     * Maps assist levels 1..9 to the array's percentages in order. Levels the array does not
     * cover get 100, so every level exists and none caps the one below it.
     */
    public static LinkedHashMap<Integer, Integer> array2Map(int[] array) {
        LinkedHashMap<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
        for (int level = 1; level <= MAX_LEVELS; level++) {
            map.put(level, level <= array.length ? array[level - 1] : 100);
        }
        return map;
    }

    /**
     * @param fraction 0..1
     * @return the rounded percentage as text, e.g. 0.5 gives "50%"
     */
    public static String getPercentValue(float fraction) {
        return Math.round(fraction * 100) + "%";
    }
}
