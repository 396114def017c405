/*
 * Passes a window-closing event to the browser's Object method; all other window events keep
 * WindowAdapter's empty defaults.
 */
package org.wellarel.pd4ml.tools;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class PD4BrowserWindowListener extends WindowAdapter {

    private final PD4Browser browser;

    PD4BrowserWindowListener(PD4Browser browser) {
        this.browser = browser;
    }

    public void windowClosing(WindowEvent e) {
        browser.Object();            
    }
    
}
