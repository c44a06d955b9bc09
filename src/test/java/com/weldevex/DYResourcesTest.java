/*
 * Inflates the dy_impl_helper layout, looked up by name through
 * DYNotificationHandler.getResourceID, against Robolectric's application, and fails if any listed
 * view ID is missing from the inflated tree.
 */
package com.weldevex;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import com.weldevex.dyapi.R;
import com.weldevex.ui.DYNotificationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYResourcesTest {
    @Test
    public void helperLayoutInflatesWithTheViewsTheHelperLooksUp() {
        int layout = DYNotificationHandler.getResourceID("dy_impl_helper", "layout", DYTestSupport.app());
        // A null parent leaves the root's layout params unapplied, which is fine here because only
        // the presence of views is checked.
        View root = LayoutInflater.from(DYTestSupport.app()).inflate(layout, null);
        for (int id : new int[]{R.id.activity_log_button, R.id.activity_log_bottom_line, R.id.audience_button, R.id.audience_names_bottom_line,
                R.id.list_layout, R.id.email_button, R.id.tab_image, R.id.left_view_impl_helper, R.id.dy_ctx_data_valid, R.id.dy_page_name,
                R.id.dy_page_context_data, R.id.dy_page_context_type}) {
            assertNotNull(root.findViewById(id));
        }
    }
}
