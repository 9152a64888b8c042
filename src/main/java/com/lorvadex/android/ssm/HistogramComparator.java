package com.lorvadex.android.ssm;

import java.util.Comparator;
import java.util.Map;

/**
 * Compares two keys of a histogram by their values, so that sorting
 * puts the key with the highest value first.
 */
final class HistogramComparator implements Comparator<Integer> {
    Map<Integer, Integer> histogram;
    @Override
    public int compare(Integer lhs, Integer rhs) {
        // The arguments are swapped so that higher counts sort first. A key missing from the
        // histogram throws NullPointerException.
        return histogram.get(rhs).compareTo(histogram.get(lhs));
    }
}
