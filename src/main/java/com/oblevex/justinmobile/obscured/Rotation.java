/*
 * Holds only a two-value Direction enum, LEFT or RIGHT.
 */
package com.oblevex.justinmobile.obscured;

public class Rotation {

    public enum Direction { LEFT, RIGHT }
}
