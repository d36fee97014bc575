/*
 * Integer ids for data-binding variables: 0 stands for all of them.
 */
package com.galbero.launcher;

public class BR {

    public static final int _all = 0;

    public static final int isRecoveryMode = 1;

    public static final int isShowPowerDownProgress = 2;

    public static final int powerDownProgress = 3;
}
