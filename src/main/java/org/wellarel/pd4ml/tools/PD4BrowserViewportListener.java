package org.wellarel.pd4ml.tools;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class PD4BrowserViewportListener extends ComponentAdapter {

    private final PD4Browser browser;

    PD4BrowserViewportListener(PD4Browser browser) {
        this.browser = browser;
    }

    public void componentShown(ComponentEvent e) {
        // once shown, the viewport has a real width to lay the document out to
        browser.null_.super_(browser.private_.getViewport().getWidth());        
    }

    /**
     * This can fire many times while the user drags a window edge, so Ò00000 runs on each size
     * change.
     */
    public void componentResized(ComponentEvent e) {
        browser.Ò00000();
    }        


}
