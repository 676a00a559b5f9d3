/*
 * Checks the first start: the terms alert is shown with HP text pending, and accepting it loads
 * and paints the home page. A later restart goes straight to that page. A second test calls
 * startPoint with no app properties set and expects it to stop before a canvas is made.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartTest {
    @Test
    public void termsComeFirstThenThePageAndTheNextStartGoesStraightToIt() throws Exception {
        THJava app = Phone.start();
        assertEquals("Terms of use", Alerts.active.title);
        assertEquals("<HP>\r\n", THJava.pendingText);
        assertEquals("Accept", Phone.label(0));

        // Accepting the terms sends the pending request and removes the alert.
        Phone.request(() -> Phone.softKey(0));
        assertNull(Alerts.active);
        assertEquals("Address: home", Phone.texts().get(0));
        assertSame(app.getCanvas(), Phone.screen());
        assertEquals("Menu", Phone.label(0));
        Image image = Phone.painted();
        int[] row = new int[app.getCanvas().width];
        int dark = 0;
        // Counts pure black pixels in the 14 rows below the top padding; more than 20 means text
        // was drawn on the first line.
        for (int y = app.getCanvas().padY; y < app.getCanvas().padY + 14; y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int pixel : row) if ((pixel & 0xFFFFFF) == 0) dark++;
        }
        assertTrue("the first line is painted", dark > 20);

        // The record stores survive restart, so the terms are not asked for again.
        Phone.restart();
        assertNull(Alerts.active);
        assertEquals("Address: home", Phone.texts().get(0));
    }

    @Test
    public void theLicenceCheckStopsStartPointWithoutProperties() throws Exception {
        Phone.start();
        MidpTestSupport.newMIDletContext();
        THJava app = new THJava();
        try {
            // APP_PROPERTIES was cleared by Phone.start, so the licence check meets a null
            // property and throws.
            app.startPoint();
        } catch (NullPointerException e) {
            // a missing property has no substring
        }
        assertNull(app.getCanvas());
    }
}
