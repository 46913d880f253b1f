/*
 * Checks under Robolectric that the app name string and the primary colour resolve from resources
 * through their generated R ids.
 */
package top.caravan;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void stringAndColourResolveThroughRJavaIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Caravan", context.getString(R.string.app_name));
        // getColor returns ARGB packed in an int, so the expected value is the opaque hex literal.
        assertEquals(0xFF2F5D8A, context.getColor(R.color.caravan_primary));
    }
}
