/*
 * Names two application modes, MINUS and REGULAR, with no further data or behaviour.
 */
package com.daltatec.productivity.sound.recorder;

public enum AppModes
{

    MINUS, REGULAR;
}
