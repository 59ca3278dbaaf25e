/*
 * Groups viewer settings as plain package-private fields with defaults, such as scalingFactor 100
 * and shareDesktop true.
 */
package com.weltarix.guiplayer;

class Options {
    int preferredEncoding = 0;
    int compressLevel = 1;
    int jpegQuality = 0;
    boolean useCopyRect = false;
    boolean requestCursorUpdates = false;
    boolean ignoreCursorUpdates = false;
    boolean reverseMouseButtons2And3 = false;
    boolean shareDesktop = true;
    int scaleCursor = 0;
    boolean autoScale = false;
    int scalingFactor = 100;
}
