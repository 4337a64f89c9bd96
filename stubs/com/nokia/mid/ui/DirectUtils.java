/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
 * only the member the game calls, handing out a DirectGraphics over a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
