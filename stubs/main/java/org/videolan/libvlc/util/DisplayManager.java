/*
 * Stand-in for org.videolan.libvlc.util.DisplayManager (libvlc-all 3.2.x): only the type, for the
 * shape of MediaPlayer.attachViews (the app passes null). The real LibVLC cannot load on the JVM.
 */
package org.videolan.libvlc.util;

public class DisplayManager {
}
