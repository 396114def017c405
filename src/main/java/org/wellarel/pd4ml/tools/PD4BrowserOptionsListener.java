/*
 * Reacts to an action by calling the browser's o00000 with false, then showing a browser-held
 * value in the options' public_ text.
 */
package org.wellarel.pd4ml.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PD4BrowserOptionsListener implements ActionListener {

    private final PD4Browser.PD4BrowserOptions options;

    PD4BrowserOptionsListener(PD4Browser.PD4BrowserOptions options) {
        this.options = options;
    }

    public void actionPerformed(ActionEvent e) {              
        options.browser.o00000(false);
        // Read after the call, so it shows the value as o00000 left it.
        options.public_.setText(options.browser.Õ00000.ÕÒ0000);
    }

}
