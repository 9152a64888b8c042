/*
 * Exercises three small helpers in one test. HistogramComparator orders keys by the counts in the
 * histogram map held in its field, highest count first. The two dialog listeners each finish the
 * activity held in their field, one on cancel and one on a button click.
 */
package com.lorvadex.android.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PackageHelpersTest {

    @Test
    public void helpersSortByCountAndFinishTheirActivity() {
        Map<Integer, Integer> histogram = new HashMap<>();
        histogram.put(1, 5);
        histogram.put(2, 9);
        histogram.put(3, 1);
        HistogramComparator comparator = new HistogramComparator();
        // The comparator takes its counts from this field, so the field is set before sort is
        // called.
        comparator.histogram = histogram;
        List<Integer> keys = Arrays.asList(1, 2, 3);
        keys.sort(comparator);
        // Keys 2, 1 and 3 have counts 9, 5 and 1, so descending by count gives 2, 1, 3.
        assertEquals(Arrays.asList(2, 1, 3), keys);

        FinishOnCancelListener onCancel = new FinishOnCancelListener();
        onCancel.activity = Robolectric.buildActivity(Activity.class).create().get();
        // The dialog argument is null, so the listener has to work from its activity field alone.
        onCancel.onCancel(null);
        assertTrue(onCancel.activity.isFinishing());

        FinishOnClickListener onClick = new FinishOnClickListener();
        onClick.activity = Robolectric.buildActivity(Activity.class).create().get();
        // The negative button is enough to finish the activity, just as a cancel is.
        onClick.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(onClick.activity.isFinishing());
    }
}
