/*
 * Opens About from a connected main view and matches the four lines as Phone renders them, each
 * after its null label. Back then returns to the main view.
 */
package unnamed;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutShowsVersionBuildCopyrightAndVendor() throws Exception {
        Phone p = Phone.registered("quinn", "pw");
        p.press("About");
        p.until("Version 2.1beta\\s+null Build 875\\s+null Copyright \\(c\\) 2003-2006 Examplesoft GmbH.*\\s+null Examplesoft");
        p.press("Back");
        p.until("MainView");
        p.exit();
    }
}
