/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.events.ModuleEvent;
import com.microchip.mplab.modules.pcg.core.events.ModuleEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A module of the device (CCP1, TMR2, ...) with its registers and its configured properties. */
public class Module {

    private final String name;
    private final ModuleData moduleData;
    private final Map<String, Object> properties = new HashMap<>();
    private final List<ModuleEventListener> listeners = new ArrayList<>();

    public Module(String name, ModuleData moduleData) {
        this.name = name;
        this.moduleData = moduleData;
    }

    public String getModuleName() {
        return name;
    }

    public ModuleData getModuleData() {
        return moduleData;
    }

    Object getProperty(String property) {
        return properties.get(property);
    }

    /** Host side: configures a property and tells every listener that requested this module. */
    public void setProperty(String property, Object value) {
        Object old = properties.put(property, value);
        for (ModuleEventListener listener : new ArrayList<>(listeners)) {
            listener.moduleChanged(new ModuleEvent(name, property, old, value));
        }
    }

    void addListener(ModuleEventListener listener) {
        listeners.add(listener);
    }

    void removeListener(ModuleEventListener listener) {
        listeners.remove(listener);
    }
}
