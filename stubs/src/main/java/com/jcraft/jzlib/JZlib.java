/*
 * Stand-in for com.jcraft.jzlib.JZlib of the state-saving build of jzlib: the constants the
 * project uses.
 */
package com.jcraft.jzlib;

public final class JZlib {
    public static final int Z_DEFAULT_COMPRESSION = -1;

    public static final int Z_NO_FLUSH = 0;
    public static final int Z_PARTIAL_FLUSH = 1;
    public static final int Z_SYNC_FLUSH = 2;
    public static final int Z_FULL_FLUSH = 3;
    public static final int Z_FINISH = 4;

    public static final int Z_OK = 0;
    public static final int Z_STREAM_END = 1;
    public static final int Z_STREAM_ERROR = -2;
    public static final int Z_DATA_ERROR = -3;
    public static final int Z_BUF_ERROR = -5;

    private JZlib() {
    }
}
