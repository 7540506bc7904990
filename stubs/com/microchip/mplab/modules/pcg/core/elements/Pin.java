/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.elements;

/** A pin of the device, with the function the host assigns to it and its set-up. */
public class Pin {

    public static final boolean OUTPUT = false;

    private final String name;
    private final String functionName;
    private String customName;
    private boolean direction = !OUTPUT;
    private boolean digital;
    private boolean startingValue;
    private boolean wpu;

    public Pin(String name, String functionName) {
        this.name = name;
        this.functionName = functionName;
    }

    public String getName() {
        return name;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setDirection(boolean direction) {
        this.direction = direction;
    }

    public void setDigital(boolean digital) {
        this.digital = digital;
    }

    public void setStartingValue(boolean startingValue) {
        this.startingValue = startingValue;
    }

    public void enableWpu(boolean wpu) {
        this.wpu = wpu;
    }

    /** Host side: the set-up as the host's pin table shows it. */
    @Override
    public String toString() {
        return name + " " + functionName + " " + customName + (direction == OUTPUT ? " output" : " input")
                + (digital ? " digital" : " analog") + (startingValue ? " high" : " low") + (wpu ? " wpu" : "");
    }
}
