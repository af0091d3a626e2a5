package info.obvobex.startrackwebservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;

public class LoginTest extends AppTestCase {

    @Test
    public void manualLoginOpensTheFiveTabsWithTheSeededAssets() throws Exception {
        MainActivity main = logIn();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, app.getFastUpdateItemModelsArray().size());
        assertTrue(app.isLoggedIn());
    }
}
