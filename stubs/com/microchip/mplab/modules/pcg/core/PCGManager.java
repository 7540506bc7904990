/*
 * Stand-in for the code-configurator host's API (the host program itself is not part of this
 * project): the members the PWM mode calls, doing their work on the stand-in's own data.
 */
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The host's one manager: clock, modules, pins, listeners and the modes to generate. */
public class PCGManager {

    private static PCGManager manager = new PCGManager();

    private long clockFrequency;
    private final Map<String, Module> modules = new HashMap<>();
    private final List<Pin> pins = new ArrayList<>();
    private final Map<Pin, Module> pinHolders = new HashMap<>();
    private final List<ModuleMode> listeners = new ArrayList<>();
    private final Set<ModuleMode> generateList = new LinkedHashSet<>();

    public static PCGManager getManager() {
        return manager;
    }

    /** Host side: a new, empty manager, as at the start of the program. */
    public static PCGManager start() {
        manager = new PCGManager();
        return manager;
    }

    public long getClockFrequency() {
        return clockFrequency;
    }

    /** Host side: sets the clock in Hz and tells every listener. */
    public void setClockFrequency(long hz) {
        clockFrequency = hz;
        for (ModuleMode listener : new ArrayList<>(listeners)) {
            listener.pcgSettingChanged(new PCGEvent("clockChanged"));
        }
    }

    /** Host side. */
    public void addModule(Module module) {
        modules.put(module.getModuleName(), module);
    }

    /** Host side. */
    public Module getModule(String name) {
        return modules.get(name);
    }

    /** Host side: a pin of the device. */
    public void addPin(Pin pin) {
        pins.add(pin);
    }

    private Pin findPin(String function, Module module) {
        for (Pin pin : pins) {
            Module holder = pinHolders.get(pin);
            if (pin.getFunctionName().equals(function) && (holder == null || holder == module)) {
                return pin;
            }
        }
        return null;
    }

    public boolean isPinAvailable(String function, Module module) {
        return findPin(function, module) != null;
    }

    public Pin requestPin(String function, Module module) {
        Pin pin = findPin(function, module);
        if (pin != null) {
            pinHolders.put(pin, module);
        }
        return pin;
    }

    public void releasePin(Pin pin) {
        pinHolders.remove(pin);
    }

    public void addPCGListener(ModuleMode listener) {
        listeners.add(listener);
    }

    public void removePCGListener(ModuleMode listener) {
        listeners.remove(listener);
    }

    /** Host side: the modes whose code is to be generated. */
    public Set<ModuleMode> getGenerateList() {
        return generateList;
    }

    /**
     * Host side: renders the C and header templates of each mode on the generate list, with its
     * data model and API name, into "api name".c and .h in the folder.
     */
    public void generate(Path folder) {
        for (ModuleMode mode : new ArrayList<>(generateList)) {
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);
            configuration.setClassForTemplateLoading(mode.getClass(), "/");
            Map<String, Object> data = new HashMap<>();
            data.put("model", mode.getDataModel());
            data.put("apiName", mode.getGeneratedAPIName());
            try {
                Files.createDirectories(folder);
                render(configuration, mode.getCTemplate(), data, folder.resolve(mode.getGeneratedAPIName() + ".c"));
                render(configuration, mode.getHTemplate(), data, folder.resolve(mode.getGeneratedAPIName() + ".h"));
                mode.codeGenerationSuccessful();
            } catch (IOException | TemplateException e) {
                mode.codeGenerationFailed();
            }
        }
    }

    private static void render(Configuration configuration, String template, Object data, Path file)
            throws IOException, TemplateException {
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            configuration.getTemplate(template).process(data, out);
        }
    }
}
