/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a mode gives the host to save. The host writes it as lines of tab-separated fields:
 * "initializer" and a name, then its "additional" settings and its "option" for each setting
 * by setting name; last the "pin" lines.
 */
public class SaveConfigurationData {

    private final List<Initializer> initializers;
    private final List<String> pins = new ArrayList<>();

    public SaveConfigurationData(List<Initializer> initializers) {
        this.initializers = initializers;
    }

    public void addUsedPin(Pin pin, boolean used) {
        pins.add(pin.getName() + "\t" + pin.getFunctionName() + "\t" + used);
    }

    /** Host side: writes the configuration to the file. */
    public void write(Path file) {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8))) {
            for (Initializer initializer : initializers) {
                out.println("initializer\t" + initializer.getName());
                for (Map.Entry<String, String> setting : initializer.getAdditionalSettings().entrySet()) {
                    out.println("additional\t" + setting.getKey() + "\t" + setting.getValue());
                }
                for (RegisterInterface register : initializer.getRegisters()) {
                    for (Map.Entry<Setting, String> option : register.getChosenOptions().entrySet()) {
                        out.println("option\t" + option.getKey().getName() + "\t" + option.getValue());
                    }
                }
            }
            for (String pin : pins) {
                out.println("pin\t" + pin);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
