/*
 * Holds two integer constants, 0 and 1, named for create and open modes.
 */
package com.example.estateandroid;

public class SelectionMode
{
    public static final int MODE_CREATE = 0;
    public static final int MODE_OPEN = 1;
}
