/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.models;

import com.microchip.mplab.modules.pcg.core.elements.Initializer;

import java.util.List;

/** What the host reads of a mode to generate its code. */
public interface ModuleConfigurationModel {

    String getInstanceNumber();

    List<Initializer> getInitializers();
}
