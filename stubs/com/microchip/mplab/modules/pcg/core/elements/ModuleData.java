/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** The device's registers of one module. */
public class ModuleData {

    private final List<Register> registers;

    public ModuleData(Register... registers) {
        this.registers = Arrays.asList(registers);
    }

    public Iterator<Register> getRegistersIterator() {
        return registers.iterator();
    }

    public boolean containsRegisterByAlias(String alias) {
        return getRegisterByAlias(alias) != null;
    }

    public Register getRegisterByAlias(String alias) {
        for (Register register : registers) {
            if (register.getAlias().equals(alias)) {
                return register;
            }
        }
        return null;
    }

    /** Searches the setting in every register. */
    public Setting getSettingByAlias(String alias) {
        for (Register register : registers) {
            if (register.containsSettingByAlias(alias)) {
                return register.getSettingByAlias(alias);
            }
        }
        return null;
    }
}
