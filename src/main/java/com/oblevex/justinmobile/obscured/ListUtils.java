package com.oblevex.justinmobile.obscured;

import java.util.List;

public class ListUtils {

    /** Whether both lists hold equal elements in the same order. */
    public static boolean listsEqual(List<?> first, List<?> second) {
        return first.equals(second);
    }
}
