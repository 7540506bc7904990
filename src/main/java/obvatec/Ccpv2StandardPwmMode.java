/*
 * Configures one CCP instance for standard PWM output. The configuration is kept as a list of
 * initializers. Each initializer holds a copy of the module's registers plus string settings for
 * the chosen timer, duty, frequency, period, resolution and a 10-bit CCPR value that is split
 * across two register fields. The PR and prescaler of a timer are read into the shared fields
 * periodFromTimer and prescalerFromTimer, and every derived value is computed from whatever those
 * fields last held, so each recomputation first reads the timer of the initializer it updates.
 * Changes arrive from viewer events, timer module events and clock changes, and all of these
 * handlers write to the viewer that enableMode creates. reloadConfiguration rebuilds initializers
 * from saved data, and cleanUp releases the viewer, the listeners, the timers and the pin.
 */
package obvatec;

import com.microchip.mplab.modules.pcg.core.ModeContainer;
import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.ModuleMode;
import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Option;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.Register;
import com.microchip.mplab.modules.pcg.core.elements.RegisterInterface;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.SaveConfigurationData;
import com.microchip.mplab.modules.pcg.core.events.ModuleEvent;
import com.microchip.mplab.modules.pcg.core.events.ModuleEventListener;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEventListener;
import com.microchip.mplab.modules.pcg.core.models.DefaultModuleModel;
import com.microchip.mplab.modules.pcg.core.models.ModuleConfigurationModel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to the panel through viewerChanged and to timer modules through moduleChanged. It also
 * adds itself as a PCG listener in additionalActions, which is how pcgSettingChanged receives
 * clock changes.
 */
public class Ccpv2StandardPwmMode extends ModuleMode implements ViewerEventListener, ModuleEventListener {

    /**
     * Created in enableMode and set to null in cleanUp. The event handlers call it without a null
     * check, so they depend on enableMode having run first.
     */
    private Ccpv2StandardPwmModeViewer viewer;
    
    /**
     * Holds the initializers and the index of the selected one. It is created once in the
     * constructor from the instance number, for example "1" for CCP1.
     */
    private DefaultModuleModel model;
    
    /**
     * Tells whether code was already generated for this module. When something changes later, it's reset back to false and appropriate
     * routines for signaling the need for code generation are called.
     */
    private boolean codeGenerated;

    // Module settings section
    public static final String CCP_MODE = "CCPM";
    public static final String CCP_MODE_PWM = "PWM";
    public static final String CCP_PWM_HZ = "hz";
    /**
     * Holds the numeric value of the chosen CTSEL option as a hex string such as "0x1". It is only
     * written when timer selection exists.
     */
    public static final String CCP_TSEL_VALUE = "CTSELvalue";
    public static final String CCP_TIMER_SS = "CCPTMRS";
    public static final String CCP_TSEL = "CTSEL";
    public static final String DUTY_VALUE = "duty";
    public static final String DUTY_CHANGED = "dutychanged";
    public static final String CCPR_VALUE = "ccpr";
    /**
     * CCPR_VALUE_HIGH receives bits 9..2 of the 10-bit CCPR value, and CCPR_VALUE_LOW receives
     * bits 1..0 shifted up to bits 5..4. The split is repeated after every computeCCPRValue call.
     */
    public static final String CCPR_VALUE_HIGH = "CCPRL";
    public static final String CCPR_VALUE_LOW = "DCB";
    public static final String FREQ_VALUE = "freq";
    public static final String FREQ_CHANGED = "freqchanged";
    public static final String PR_VALUE = "pr";
    public static final String PR_CHANGED = "prchanged";
    public static final String PWM_PERIOD_VALUE = "pwmperiod";
    public static final String TMR_VALUE = "timer";
    public static final String PWM_RESOLUTION = "resolution";
    public static final String MIN_FREQUENCY = "min";
    public static final String MAX_FREQUENCY = "max";
    public static final String PWM_TIMER_CHANGED = "disablePostscaler";
    /**
     * Settings saved under this key or under "timermodule" are turned into a CTSEL setting by
     * reloadConfiguration and then removed.
     */
    public static final String TIMER_SELECTION = "timersel";
    /**
     * Every initializer gets this key set to TIMER_SELECTION_PRESENT or TIMER_SELECTION_ABSENT,
     * according to hasTimerSelection when the initializer is built.
     */
    public static final String TIMER_SELECTION_PRESENCE = "timerselpresence";
    public static final String TIMER_SELECTION_PRESENT = "timerselpresent";
    public static final String TIMER_SELECTION_ABSENT = "timerselabsent";

    public String instanceNumber;         /* CCPX, where X is the instance number */
    public String timerSetting;
    /**
     * PR value last read from the timer that the selected initializer uses (TMR2, TMR4, ...).
     */
    public int periodFromTimer;             /* TMRXPR */
    /**
     * Numeric part of the same timer's prescaler, for example 4 for "1:4". It is always set
     * together with periodFromTimer, either by readTimerSettings or by moduleChanged.
     */
    private int prescalerFromTimer;
    public boolean periodChanged;

    /**
     * Static, so one value is shared by every instance of this mode. Both limits are recomputed
     * from the clock in enableMode and pcgSettingChanged, and maxPWMFrequency also when the timer
     * is switched.
     */
    public static long minPWMFrequency;
    public static long maxPWMFrequency;

    /**
     * True only when the module has a CCPTMRS register, that register has a CTSEL setting, and
     * that setting offers a timer2 option for this instance. It is decided in the constructor and
     * again in reloadConfiguration.
     */
    public boolean hasTimerSelection;
    /**
     * Null until a CCP pin is obtained, either by a request in enableMode or reloadConfiguration
     * or through pinAllocated. It goes back to null on deallocation and in cleanUp.
     */
    private Pin pinPWM;

    // Fixed texts
    private static final int ALERT_ID_NO_PWM_PIN = 0;
    private static final String ALERT_MESSAGE_NO_PWM_PIN = "The PWM pin is not assigned to the CCP module";

    /**
     * Viewer-facing timer names such as "Timer2". cleanUp maps each name to "TMRn" to release that
     * timer.
     */
    public ArrayList<String> usesTimers;
    /**
     * For example "PWM1". CTSEL options are named prefix + "timer" + n, so "PWM1timer4" stands for
     * TMR4, and that string is rewritten throughout the class to reach the timer module name.
     */
    public String optionPrefix;

    /**
     * The instance number is the module name with "CCP" removed, so "CCP1" gives "1". It is used
     * for the model, the pin name "CCP1" and the option prefix.
     */
    public Ccpv2StandardPwmMode(Module moduleBase) {        
        super(moduleBase, "Standard PWM mode");
        instanceNumber = moduleBase.getModuleName().replaceAll("CCP", "");
        
        // Instantiate model
        model = new DefaultModuleModel("PWM", instanceNumber);
  
        ModuleData moduleData = super.getModuleData();

        optionPrefix = "PWM" + model.getInstanceNumber();
        usesTimers = new ArrayList<>();

        // All three checks are needed because each accessor further down assumes the register, the
        // setting and the timer2 option exist.
        if (moduleData.containsRegisterByAlias(CCP_TIMER_SS) && moduleData.getRegisterByAlias(CCP_TIMER_SS).containsSettingByAlias(CCP_TSEL)
                && moduleData.getRegisterByAlias(CCP_TIMER_SS).getSettingByAlias(CCP_TSEL).containsOption(optionPrefix + "timer2")) {
            hasTimerSelection = true;

            // if the CTSEL register exists, try getting the assigned options as timers
            Iterator<Option> tsel = moduleBase.getModuleData().getSettingByAlias(CCP_TSEL).getOptionsIterator();
            while (tsel.hasNext()) {
                String optionTimer = tsel.next().getName();
                if (optionTimer.contains(optionPrefix)) {
                    // For example "PWM1timer4" becomes "Timer4", the form the viewer shows and
                    // cleanUp converts back.
                    usesTimers.add(optionTimer.replaceAll(optionPrefix + "timer", "Timer"));
                }
            }
        } else {
            hasTimerSelection = false;
            // Without a timer selection register, timer 2 is the only timer this mode ever
            // requests.
            usesTimers.add("Timer2");
        }
    }

    /**
     * Sets the PWM pin if it matches the instance
     */
    @Override
    public String pinAllocated(Pin pin) {
        // Matches by substring of the pin's function name. On a match the pin is configured and
        // any missing-pin alert is cleared.
        String pinName = "CCP" + model.getInstanceNumber();
        if (pin.getFunctionName().contains(pinName)) {
            setPWMPin(pin, pinName);
            removeAlert(ALERT_ID_NO_PWM_PIN);
        }
        // no problems with pin allocation
        return null;
    }

    /**
     * Handles deallocation of PWM pin
     */
    @Override
    public void pinDeallocated(Pin pin) {
        // Only the pin this mode holds triggers the alert. Other pins leaving are ignored.
        if (pin.equals(pinPWM)) {
            reportAlert(ALERT_ID_NO_PWM_PIN, ALERT_MESSAGE_NO_PWM_PIN);
            pinPWM = null;
        }
    }

    /**
     * Builds a new initializer that starts on timer 2 with a 50% duty, derives all displayed
     * values from TMR2's current PR and prescaler, appends it to the model and selects it.
     */
    private Initializer addNewInitializer(String name) {
        Initializer init = new Initializer(name);
        ModuleData moduleData = super.getModuleData();
        // Add registers to init
        Iterator<Register> registersIterator = moduleData.getRegistersIterator();
        while (registersIterator.hasNext()) {
            RegisterInterface reg = registersIterator.next().getRegisterInterface();
            // except CCPTMRS
            if (!reg.getAlias().contains(CCP_TIMER_SS)) {
                init.add(reg);
            }
        }
        // request TMR2 for this CCP PWM mode
        if (!usesModule("TMR2")) {
            requestModule("TMR2", null, this);
        }
        // This must be set before readTimerSettings below, which derives the timer module name by
        // parsing this very setting.
        init.setAdditionalSetting(CCP_TSEL, optionPrefix + "timer2");

        if (hasTimerSelection) {
            init.setAdditionalSetting(TIMER_SELECTION_PRESENCE, TIMER_SELECTION_PRESENT);
            // Looks up the register value of the "timer2" option and stores it as hex, for example
            // 1 becomes "0x1".
            int option = moduleData.getSettingByAlias(CCP_TSEL).getOption(optionPrefix + "timer2").getValue();
            init.setAdditionalSetting(CCP_TSEL_VALUE, "0x" + Integer.toHexString(option));
            init.setAdditionalSetting(CCP_TIMER_SS, moduleData.getRegisterByAlias(CCP_TIMER_SS).getName());
        } else {
            init.setAdditionalSetting(TIMER_SELECTION_PRESENCE, TIMER_SELECTION_ABSENT);
        }

        model.addInitializer(init);

        // get the starting values from TMR2
        readTimerSettings(init);

        double freq = computePwmFrequency(periodFromTimer, prescalerFromTimer);

        String freqString;
        // Picks a unit by magnitude. For example, a 16 MHz clock with PR 255 and prescaler 1 gives
        // 15625 Hz, which is above 1e3 and becomes 15.625 with " kHz".
        if (freq > 1e6) {
            freq /= 1e6;
            freqString = " MHz";
        } else if (freq > 1e3) {
            freq /= 1e3;
            freqString = " kHz";
        } else {
            freqString = " Hz";
        }

        DecimalFormat df = new DecimalFormat("#.####");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Forcing '.' keeps the formatted text parseable by Double.valueOf in locales whose
        // default separator is a comma. The "#.####" pattern limits the result to four decimals,
        // so 15.625 is stored as "15.625 kHz".
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        freq = Double.valueOf(df.format(freq));
        freqString = Double.toString(freq) + freqString;

        init.setAdditionalSetting(FREQ_VALUE, freqString);

        String period = computePwmPeriod(periodFromTimer, prescalerFromTimer);
        init.setAdditionalSetting(PWM_PERIOD_VALUE, period);

        int res = computeResolution(periodFromTimer);
        init.setAdditionalSetting(PWM_RESOLUTION, Integer.toString(res));

        // A new initializer always starts at 50%. With PR 255, computeCCPRValue gives 511 (0x1FF),
        // which splits into 127 for the high field and 48 (3 shifted left by 4) for the low field.
        init.setAdditionalSetting(DUTY_VALUE, Integer.toString(50));
        int ccprInt = computeCCPRValue(periodFromTimer, 50);
        init.setAdditionalSetting(CCPR_VALUE, Integer.toString(ccprInt));
        String ccpr = Integer.toString((ccprInt & 0x3FC) >> 2);
        init.setOptionByAlias(CCPR_VALUE_HIGH, ccpr);
        ccpr = Integer.toString((ccprInt & 0x3) << 4);
        init.setOptionByAlias(CCPR_VALUE_LOW, ccpr);
        init.setOptionByAlias(CCP_MODE, CCP_MODE_PWM);
        
        // The new initializer is last in the list, so this selects it.
        model.setSelectedInitializer(model.getInitializers().size() - 1);
        return init;
    }

    /**
     * Pushes the selected initializer's stored strings to the viewer. It computes nothing, so
     * callers must have updated the initializer first.
     */
    private void displayCurrentInitializerSettings() {
        int selectedInitializerIndex = model.getSelectedInitializerIndex();
        Initializer initializer = model.getSelectedInitializer();
        viewer.displayCurrentInitializerSettings(
                selectedInitializerIndex,
                initializer.getAdditionalSettingOption(CCP_TSEL),
                initializer.getAdditionalSettingOption(DUTY_VALUE),
                initializer.getAdditionalSettingOption(FREQ_VALUE),
                initializer.getAdditionalSettingOption(CCPR_VALUE),
                initializer.getOptionByAlias(CCPR_VALUE_HIGH),
                initializer.getOptionByAlias(CCPR_VALUE_LOW),
                initializer.getAdditionalSettingOption(PWM_PERIOD_VALUE),
                initializer.getAdditionalSettingOption(PWM_RESOLUTION)
        );
    }

    /**
     * Reads the prescaler and PR of the timer that the initializer uses, for example TMR4 for
     * "PWM1timer4".
     */
    private void readTimerSettings(Initializer init) {
        // For example "PWM1timer4" becomes "TMR4". Both properties are read from that module's
        // configuration.
        String timer = init.getAdditionalSettingOption(CCP_TSEL).replaceAll(optionPrefix + "timer", "TMR");
        String property = (String) this.getConfiguredProperty(timer, "prescalerchanged");
        // A prescaler such as "1:8" becomes 8. Text left non-numeric after removing "1:" makes
        // Integer.parseInt throw NumberFormatException.
        prescalerFromTimer = Integer.parseInt(property.replaceAll("1:", ""));
        property = (String) this.getConfiguredProperty(timer, PR_CHANGED);
        periodFromTimer = Integer.parseInt(property);
    }

    /**
     * Returns reference to the JPanel for displaying in Melody.
     *
     * @return Panel to be edited for the module.
     */
    @Override
    public ModeContainer getViewer() {
        // Returns null before enableMode and after cleanUp.
        return viewer;
    }

    @Override
    public void enableMode() {
        super.getModuleData();  // make sure you have access to the module data

        // Create a viewer instance
        int duty = 0;
        // On first enable a default initializer is created and duty 50 is used. Otherwise the
        // first initializer is selected and its stored duty is parsed.
        if (model.getInitializers().isEmpty()) {
            addNewInitializer("InitializerDefault");
            duty = 50;
        } else {
            model.setSelectedInitializer(0);
            duty = Integer.parseInt(model.getSelectedInitializer().getAdditionalSettingOption(DUTY_VALUE));
        }

        // The viewer is built only after at least one initializer exists, because it receives the
        // initializer list.
        viewer = new Ccpv2StandardPwmModeViewer(model.getInitializers(), model.getInstanceNumber(), hasTimerSelection, usesTimers);

        viewer.setName(getModuleName());        // use module viewer name
        viewer.addViewerListener(this);

        // Loads the selected initializer's timer values so the calculations below use its PR and
        // prescaler rather than values left by an earlier initializer.
        readTimerSettings(model.getSelectedInitializer());

        // The limits depend only on the clock and are stored in the static fields.
        maxPWMFrequency = PCGManager.getManager().getClockFrequency() / 4;
        minPWMFrequency = PCGManager.getManager().getClockFrequency() / 1020;

        double freq = computePwmFrequency(periodFromTimer, prescalerFromTimer);
        viewer.setPWMFreq(freq);

        String period = computePwmPeriod(periodFromTimer, prescalerFromTimer);
        viewer.setPwmPeriod(period);

        int res = computeResolution(periodFromTimer);
        viewer.setResolution(Integer.toString(res));

        viewer.setDutyCycle(Integer.toString(duty));
        
        // The CCPR value is recomputed from the duty and the current PR and written back into the
        // selected initializer. This keeps the register fields consistent with the timer even if
        // PR changed while the mode was disabled.
        int ccprInt = computeCCPRValue(periodFromTimer, duty);
        viewer.setCCPRValue(Integer.toString(ccprInt));
        model.getSelectedInitializer().setAdditionalSetting(CCPR_VALUE, Integer.toString(ccprInt));
        String ccpr = Integer.toString((ccprInt & 0x3FC) >> 2);
        model.getSelectedInitializer().setOptionByAlias(CCPR_VALUE_HIGH, ccpr);
        ccpr = Integer.toString((ccprInt & 0x3) << 4);
        model.getSelectedInitializer().setOptionByAlias(CCPR_VALUE_LOW, ccpr);
        model.getSelectedInitializer().setOptionByAlias(CCP_MODE, CCP_MODE_PWM);

        if (pinPWM == null) {
            String pinName = "CCP" + model.getInstanceNumber();
            // The pin is requested only when the PCG manager reports it available for this module.
            // Otherwise an alert is raised and pinPWM stays null.
            if (PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
                Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
                setPWMPin(pin, pinName);
            } else {
                reportAlert(ALERT_ID_NO_PWM_PIN, ALERT_MESSAGE_NO_PWM_PIN);
            }
        }

        // Update viewer with the values from the model
        displayCurrentInitializerSettings();

        periodChanged = false;
       
    }

    @Override
    public void additionalActions() {
        PCGManager manager = PCGManager.getManager();
        // Registering here is what lets pcgSettingChanged receive clock changes. addToGenerateList
        // marks the module as needing code.
        manager.addPCGListener(this);
        addToGenerateList();
        needsFocus();
    }

    /**
     * Releases the interrupts, the viewer listener, the PCG listener, the timers and the PWM pin
     * held by this mode.
     */
    @Override
    public void cleanUp() {
        // Interrupts are removed and the model cleared only when a model exists. The viewer is
        // also detached from this listener before being dropped.
        if (model != null) {
            removeAllInterrupts();
            model.cleanUp();
        }

        if (viewer != null) {
            viewer.removeViewerListener(this);
            viewer.cleanUp();
            viewer = null;
        }

        PCGManager.getManager().removePCGListener(this);

        // Every timer this instance could select is checked, not just the one in use, and only
        // those actually held are released.
        for (String timer : usesTimers) {
            String module = timer.replaceAll("Timer", "TMR");
            if (usesModule(module)) {
                releaseModule(module, this);
            }
        }

        // The pin goes back to the PCG manager so other modules can take it.
        if (pinPWM != null) {
            PCGManager.getManager().releasePin(pinPWM);
            pinPWM = null;
        }

    }

    @Override
    public SaveConfigurationData getSaveConfiguration() {
        // Saves all initializers, and the PWM pin when one is held.
        SaveConfigurationData retVal = new SaveConfigurationData(model.getInitializers());
        if (pinPWM != null) {
            retVal.addUsedPin(pinPWM, true);
        }
        return retVal;
    }

    @Override
    public String getConfigurationDescription() {
        return this.getModeName();
    }

    @Override
    public void codeGenerationSuccessful() {
        this.removeFromGenerateList();
        this.codeGenerated = true;
    }
    
    @Override
    public void codeGenerationFailed() {
    }
    
    @Override
    public ModuleConfigurationModel getDataModel() {
        // Removes the characters of the class [aA-zZ] from the module name, so "CCP1" leaves "1".
        // When nothing remains, the model's instance number is blanked, and getGeneratedAPIName
        // then returns plain "pwm".
        String instance = moduleBase.getModuleName().replaceAll("[aA-zZ]", "");
        if (instance.equals("")){
            model.setInstanceNumber("");
        }
        return model;
    }
    
      @Override
  public String reloadConfiguration(ReloadModuleData data) {
      ModuleData moduleData = moduleBase.getModuleData();
    if (model == null){
        model = new DefaultModuleModel(model.getInstanceNumber());
    } else if (moduleData.containsRegisterByAlias(CCP_TIMER_SS) && moduleData.getRegisterByAlias(CCP_TIMER_SS).containsSettingByAlias(CCP_TSEL)
                && moduleData.getRegisterByAlias(CCP_TIMER_SS).getSettingByAlias(CCP_TSEL).containsOption(optionPrefix + "timer2")) {
            // Timer selection is evaluated again against the current module data, with the same
            // three checks as the constructor.
            hasTimerSelection = true;
        } else {
            hasTimerSelection = false;
        }
    
    // Each saved initializer is rebuilt from scratch: it gets the registers, then the presence
    // flag, then the saved additional settings, then the saved register options, and is finally
    // appended.
    Iterator<ReloadModuleData.ReloadedInitializer> initializers = data.getInitializersIterator();
    while (initializers.hasNext()) {
        ReloadModuleData.ReloadedInitializer next = initializers.next();
        Initializer init = new Initializer(next.getName());

         // Add registers to init
        Iterator<Register> registersIterator = moduleData.getRegistersIterator();
        while (registersIterator.hasNext()) {
            RegisterInterface reg = registersIterator.next().getRegisterInterface();
            // except CCPTMRS
            if (!reg.getAlias().contains(CCP_TIMER_SS)) {
                
                init.add(reg);
            }
        }
        if (hasTimerSelection) {
                init.setAdditionalSetting(TIMER_SELECTION_PRESENCE, TIMER_SELECTION_PRESENT);            
            }
        else {
                init.setAdditionalSetting(TIMER_SELECTION_PRESENCE, TIMER_SELECTION_ABSENT);            
            }
        Iterator<String> additionalSettings = next.getAdditionalSettings();
        while (additionalSettings.hasNext()){
            String settingName = additionalSettings.next();
            
                init.setAdditionalSetting(settingName, next.getAdditionalSetting(settingName));
                
                // A saved CTSEL such as "PWM1timer6" makes sure TMR6 is held by this mode.
                if (settingName.equals(CCP_TSEL)) {
                    String timer = init.getAdditionalSettingOption(settingName).replaceAll(optionPrefix + "timer", "TMR");                             
                    if (!this.usesModule(timer)){
                        this.requestModule(timer, null, this);
                    }
                
                } else if (settingName.equals(TIMER_SELECTION) || settingName.equals("timermodule")) {
                    // Check for TMR timers and load them
            
            
                    String timer = init.getAdditionalSettingOption(settingName).replaceAll("[^\\d.]", "");
                    // Only digits and dots are kept, so a value like "Timer4" yields "4". It is
                    // then used to request TMR4 and to write the equivalent CTSEL option
                    // "PWM1timer4". When no digits are present, nothing is requested.
                    if (!timer.isEmpty()) {
            
                        if (!this.usesModule("TMR" + timer)) {
                            this.requestModule("TMR" + timer, null, this);
                        }
            
                        init.setAdditionalSetting(CCP_TSEL, optionPrefix + "timer" + timer);
                        if (hasTimerSelection) {
                            // Expects the rebuilt option to exist in CTSEL. Its value and the
                            // CCPTMRS register name are stored just as addNewInitializer stores
                            // them.
                            int option = moduleData.getSettingByAlias(CCP_TSEL).getOption(optionPrefix + "timer" + timer).getValue();
                            init.setAdditionalSetting(CCP_TSEL_VALUE, "0x" + Integer.toHexString(option));
                            init.setAdditionalSetting(CCP_TIMER_SS, moduleData.getRegisterByAlias(CCP_TIMER_SS).getName());
                        }
                    }
            
                    // The source key is removed once converted, so only CTSEL carries the timer
                    // afterwards.
                    if (settingName.equals(TIMER_SELECTION)){
                        init.removeAdditionalSettingOption(TIMER_SELECTION);
                    } else if (settingName.equals("timermodule")){
                        init.removeAdditionalSettingOption("timermodule");
                    }
                }
        
        }
        // Register options are applied after the additional settings and override the defaults of
        // the copied registers.
        Iterator<String> settings = next.getSettings();
        while (settings.hasNext()){
            String settingName = settings.next();
            init.setOption(settingName, next.getOption(settingName));
        }
  
                
        // Appended without changing the selection. enableMode later selects the first initializer.
        model.addInitializer(init);
    }
    // Unlike enableMode, no alert is raised here when the pin is unavailable.
    if (pinPWM == null) {
            String pinName = "CCP" + model.getInstanceNumber();
            if (PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
                Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
                setPWMPin(pin, pinName);
            }
        }
      return null;
    }

    @Override
    public String getCTemplate() {
        // Classpath locations of the C source and header templates used for generation.
        return "/obvatec/templates/template_c.c";
    }

    @Override
    public String getHTemplate() {
        return "/obvatec/templates/template_h.h";
    }
    
    @Override
    public void pcgSettingChanged(PCGEvent evt) {
        // On a clock change every initializer is recomputed with its own duty and its own timer's PR
        // and prescaler. The selected initializer's timer is read again afterwards.
        if (evt.getEventType().equals("clockChanged")) {
            List<Initializer> initializers = model.getInitializers();
            for (int i = 0; i < initializers.size(); i++) {

                Initializer init = initializers.get(i);
                // Loads this initializer's own timer values into the shared fields before its
                // values are derived.
                readTimerSettings(init);

                maxPWMFrequency = PCGManager.getManager().getClockFrequency() / 4;
                minPWMFrequency = PCGManager.getManager().getClockFrequency() / 1020;

                double freq = computePwmFrequency(periodFromTimer, prescalerFromTimer);
                // viewer.setPWMFreq returns the display string that is stored, so the stored
                // frequency matches what the viewer formats.
                init.setAdditionalSetting(FREQ_VALUE, viewer.setPWMFreq(freq));

                String period = computePwmPeriod(periodFromTimer, prescalerFromTimer);
                init.setAdditionalSetting(PWM_PERIOD_VALUE, period);

                int res = computeResolution(periodFromTimer);
                init.setAdditionalSetting(PWM_RESOLUTION, Integer.toString(res));
                
                init.setAdditionalSetting(DUTY_VALUE, init.getAdditionalSettingOption(DUTY_VALUE));
                // The duty comes from the initializer itself, so each initializer keeps its duty
                // while its CCPR value follows the new clock.
                int ccprInt = computeCCPRValue(periodFromTimer, Integer.parseInt(init.getAdditionalSettingOption(DUTY_VALUE)));
                init.setAdditionalSetting(CCPR_VALUE, Integer.toString(ccprInt));
                String ccpr = Integer.toString((ccprInt & 0x3FC) >> 2);
                init.setOptionByAlias(CCPR_VALUE_HIGH, ccpr);
                ccpr = Integer.toString((ccprInt & 0x3) << 4);
                init.setOptionByAlias(CCPR_VALUE_LOW, ccpr);

                viewer.requestFocus();

            }
            // The loop left the shared fields holding the last initializer's timer. Reading the
            // selected one again keeps later duty edits and timer events computing against the
            // right PR.
            Initializer init = model.getSelectedInitializer();
            readTimerSettings(init);
            
            viewer.displayCurrentInitializerSettings(
                    model.getSelectedInitializerIndex(),
                    init.getAdditionalSettingOption(CCP_TSEL),
                    init.getAdditionalSettingOption(DUTY_VALUE),
                    init.getAdditionalSettingOption(FREQ_VALUE),
                    init.getAdditionalSettingOption(CCPR_VALUE),
                    init.getOptionByAlias(CCPR_VALUE_HIGH),
                    init.getOptionByAlias(CCPR_VALUE_LOW),
                    init.getAdditionalSettingOption(PWM_PERIOD_VALUE),
                    init.getAdditionalSettingOption(PWM_RESOLUTION)
            );
            // Unlike viewer edits, a clock change re-adds the module to the generate list
            // regardless of codeGenerated.
            addToGenerateList();
            needsFocus();
        }
    }

    @Override
    public void viewerChanged(ViewerEvent ve) {
        String property = ve.getProperty();

        String type = ve.getType();
        // Events of type "action" change the initializer list or selection. Events of type
        // "setting" change values of the selected initializer.
        if (type.equals("action")) {
            viewerAction(ve);

        } else if (type.equals("setting")) {
            viewerSetting(ve);
        }

        // Switching the selected initializer changes no output, so only the other events mark
        // generated code as stale.
        if (codeGenerated && !property.equals("initializerChanged")) {
            codeGenerated = false;
            addToGenerateList();
        }
    }
    
    private void viewerAction(ViewerEvent ve) {
        String property = ve.getProperty();

        if (property.equals("addInitializer")) {
            addNewInitializer(Initializer.getInitializerUniqueName("InitializerNew", model.getInitializers()));
            model.setSelectedInitializer(model.getInitializers().size() - 1);
            displayCurrentInitializerSettings();
        } else if (property.equals("removeInit")) {
            // The timer of the initializer being removed is released only if no other initializer
            // names the same CTSEL option; for example "PWM1timer4" releases TMR4.
            String timer = model.getSelectedInitializer().getAdditionalSettingOption(CCP_TSEL);
            if (!model.anyInitializerExceptSelectedUsesAdditionalSetting(CCP_TSEL, timer)) {
                this.releaseModule(timer.replaceAll(optionPrefix + "timer", "TMR"), this);
            }
            
            model.removeSelectedInitializer();
            // After removal, the shared timer fields are loaded for whichever initializer the
            // model now selects.
            readTimerSettings(model.getSelectedInitializer());
            displayCurrentInitializerSettings();
        } else if (property.equals("initializerChanged")) {
            // The event value is the new index as an Integer.
            int selectedInitializerIndex = (Integer) ve.getValue();
            model.setSelectedInitializer(selectedInitializerIndex);
            readTimerSettings(model.getSelectedInitializer());
            displayCurrentInitializerSettings();
        } else if (property.equals("initializerNameChanged")) {
            model.setSelectedInitializerName(ve.getValue().toString());
        } else if (property.equals("initializerComment")) {
            model.setSelectedInitializerComment(ve.getValue().toString());
        }
        
    }
    
    private void viewerSetting(ViewerEvent ve) {
        String property = ve.getProperty();
        String option = ve.getValue().toString();
        // Timer changes are handled only when timer selection exists. Without it, a CTSEL event
        // falls through to the generic update at the end.
        if (hasTimerSelection && property.equals(CCP_TSEL)) {
            // changed the timer instance
            String timer = optionPrefix + option.replaceAll("Timer", "timer");
            // Computed before the initializer is changed, so the old timer can still be released
            // and reported to the viewer.
            String oldTimer = model.getSelectedInitializer().getAdditionalSettingOption(CCP_TSEL).replaceAll(optionPrefix + "timer", "TMR");
            
            // The old timer is released only when no other initializer uses it, the same rule as
            // for removing an initializer.
            if (!model.anyInitializerExceptSelectedUsesAdditionalSetting(CCP_TSEL, model.getSelectedInitializer().getAdditionalSettingOption(CCP_TSEL))) {
                this.releaseModule(oldTimer, this);
            }
            // The viewer sends "Timer4", which became "PWM1timer4" above. Its option value is
            // stored as hex, such as "0x2" for a value of 2.
            int optionTimer = moduleBase.getModuleData().getSettingByAlias(CCP_TSEL).getOption(timer).getValue();
            model.getSelectedInitializer().setAdditionalSetting(CCP_TSEL_VALUE, "0x" + Integer.toHexString(optionTimer));
            
            model.getSelectedInitializer().setAdditionalSetting(CCP_TSEL, timer);
            // "PWM1timer4" becomes "TMR4", which is requested unless already held.
            timer = timer.replaceAll(optionPrefix, "").replaceAll("timer", "TMR");
            if (!this.usesModule(timer)) {
                this.requestModule(timer, null, this);
            }
            viewer.setUseTimer(oldTimer.replaceAll("TMR", "Timer"), timer.replaceAll("TMR", "Timer"));

            maxPWMFrequency = PCGManager.getManager().getClockFrequency() / 4;

            // Reads the newly chosen timer so every value below reflects its PR and prescaler.
            readTimerSettings(model.getSelectedInitializer());

            double freq = computePwmFrequency(periodFromTimer, prescalerFromTimer);
            model.getSelectedInitializer().setAdditionalSetting(FREQ_VALUE, viewer.setPWMFreq(freq));

            String period = computePwmPeriod(periodFromTimer, prescalerFromTimer);
            model.getSelectedInitializer().setAdditionalSetting(PWM_PERIOD_VALUE, period);
            viewer.setPwmPeriod(period);

            int res = computeResolution(periodFromTimer);
            model.getSelectedInitializer().setAdditionalSetting(PWM_RESOLUTION, Integer.toString(res));
            viewer.setResolution(Integer.toString(res));
                
            // A timer change resets the duty to 50% in both the initializer and the viewer. The
            // CCPR value is then computed from that duty.
            model.getSelectedInitializer().setAdditionalSetting(DUTY_VALUE, Integer.toString(50));
            viewer.setDutyCycle(Integer.toString(50));
            
            int ccprInt = computeCCPRValue(periodFromTimer, Integer.parseInt(model.getSelectedInitializer().getAdditionalSettingOption(DUTY_VALUE)));
            viewer.setCCPRValue(Integer.toString(ccprInt));
            model.getSelectedInitializer().setAdditionalSetting(CCPR_VALUE, Integer.toString(ccprInt));
            String ccpr = Integer.toString((ccprInt & 0x3FC) >> 2);
            model.getSelectedInitializer().setOptionByAlias(CCPR_VALUE_HIGH, ccpr);
            ccpr = Integer.toString((ccprInt & 0x3) << 4);
            model.getSelectedInitializer().setOptionByAlias(CCPR_VALUE_LOW, ccpr);

            // Returning here skips the generic alias update and the redisplay at the end of the
            // method.
            return;

        } else if (property.equals(DUTY_CHANGED)) {

            // The viewer sends the duty as text, so non-numeric text makes Integer.parseInt throw
            // NumberFormatException. Only the CCPR values change, and frequency, period and
            // resolution are left as they were.
            int duty = Integer.parseInt(option);
            model.getSelectedInitializer().setAdditionalSetting(DUTY_VALUE, Integer.toString(duty));

            // Uses the shared periodFromTimer. This is correct only because every selection change
            // and timer event reloads it for the selected initializer.
            int ccprInt = computeCCPRValue(periodFromTimer, duty);
            model.getSelectedInitializer().setAdditionalSetting(CCPR_VALUE, Integer.toString(ccprInt));
            viewer.setCCPRValue(Integer.toString(ccprInt));
            String ccpr = Integer.toString((ccprInt & 0x3FC) >> 2);
            model.getSelectedInitializer().setOptionByAlias(CCPR_VALUE_HIGH, ccpr);
            ccpr = Integer.toString((ccprInt & 0x3) << 4);
            model.getSelectedInitializer().setOptionByAlias(CCPR_VALUE_LOW, ccpr);

            return;
        }
        // Any other setting is written to the selected initializer's register option by alias and
        // then redisplayed.
        model.updateSelectedInitializerByAlias(property, option);
        displayCurrentInitializerSettings();
    }

    private double computePwmFrequency(int prvalue, int prescaler) {
        // frequency = clock / (4 * prescaler * (PR + 1)). A zero denominator, from a zero
        // prescaler, returns 0 instead of dividing.
        double frequency = 4 * prescaler * (prvalue + 1);
        double clock = PCGManager.getManager().getClockFrequency();
        if (frequency > 0) {
            frequency = clock / frequency;
        } else {
            frequency = 0;
        }
        return frequency;
    }

    private String computePwmPeriod(int prvalue, int prescaler) {
        double period = computePwmFrequency(prvalue, prescaler);
        String toDisplay;

        // A zero frequency is shown as "0.0 ns".
        if (period > 0) {
            period = 1 / period;

            int counter = 7;
            if (period > 0) {
                double period2 = period;
                counter = 0;
                // Counts how many decimal shifts bring the period to at least 1. For example
                // 6.4e-5 s, which is 1 / 15625 Hz, needs 5 shifts.
                while (period2 < 1.0) {
                    period2 *= 10;
                    counter++;
                }
            }

            String units;
            // With 0 shifts the value is shown in s, with 1 to 3 in ms, with 4 to 6 in us, and
            // above 6 in ns. The 5 shifts above give "64.0000 us" with "%g".
            if (counter == 0) {
                toDisplay = String.format("%g", period);
                units = " s";
            } else if (counter > 6) {
                toDisplay = String.format("%g", period * 1000000000);
                units = " ns";
            } else if (counter > 3) {
                toDisplay = String.format("%g", period * 1000000);
                units = " us";
            } else {
                toDisplay = String.format("%g", period * 1000);
                units = " ms";
            }
            toDisplay = toDisplay + units;
        } else {
            toDisplay = "0.0 ns";
        }

        return toDisplay;
    }

    private int computeResolution(int prvalue) {
        // Computes log2 of 4 * (PR + 1), cast down to an int. For example PR 99 gives log2(400),
        // about 8.64, so the result is 8.
        return (int) (Math.log(4 * (prvalue + 1)) / Math.log(2));
    }

    /**
     * Inverts the frequency formula using long integer division. For example a 16 MHz clock,
     * prescaler 1 and 15625 Hz give 16000000 / 62500 - 1 = 255.
     */
    int computePRValue(int prescaler, long freq) {
        long clock = PCGManager.getManager().getClockFrequency();
        return (int) ((clock / (4 * prescaler * freq)) - 1);
    }

    private int computeCCPRValue(int prvalue, int duty) {
        // ccpr = 4 * (PR + 1) * duty / 100 - 1, where the division truncates before the
        // subtraction. For example PR 255 at 50% gives 511. A result below 0 (duty 0, or PR 9 at
        // 1%) gives 0, so that the PWM stays off instead of masking -1 to all ones.
        int ccpr = ((4 * (prvalue + 1) * duty)/100) - 1;
        return Math.max(ccpr, 0);
    }

    @Override
    public void moduleChanged(ModuleEvent me) {

        // Only prescaler or PR changes from TMR2, TMR4 or TMR6, and only from the timer that the
        // selected initializer uses, trigger a recalculation, and only the selected initializer is
        // updated. The duty is read back from the viewer.
        String source = (String) me.getSource();
        // The selected initializer's CTSEL option is mapped to its module name, for example
        // "PWM1timer2" becomes "TMR2", to filter events by source.
        String timer = model.getSelectedInitializer().getAdditionalSettingOption(CCP_TSEL).replaceAll(optionPrefix + "timer", "TMR");
        if ((source.contains("TMR2") || source.contains("TMR4") || source.contains("TMR6")) && source.contains(timer)
                && (me.getPropertyName().equals("prescalerchanged") || me.getPropertyName().equals(PR_CHANGED))) {
            if (me.getPropertyName().equals("prescalerchanged")) {
                // The prescaler arrives as text like "1:16", and only the number 16 is kept.
                String value = me.getNewValue().toString().replace("1:", "");
                prescalerFromTimer = Integer.parseInt(value);
            } else if (me.getPropertyName().equals(PR_CHANGED)) {
                String value = me.getNewValue().toString();
                periodFromTimer = Integer.parseInt(value);
            }
            double freq = computePwmFrequency(periodFromTimer, prescalerFromTimer);

            model.getSelectedInitializer().setAdditionalSetting(FREQ_VALUE, viewer.setPWMFreq(freq));

            String period = computePwmPeriod(periodFromTimer, prescalerFromTimer);
            model.getSelectedInitializer().setAdditionalSetting(PWM_PERIOD_VALUE, period);
            viewer.setPwmPeriod(period);

            int res = computeResolution(periodFromTimer);
            model.getSelectedInitializer().setAdditionalSetting(PWM_RESOLUTION, Integer.toString(res));
            viewer.setResolution(Integer.toString(res));
            
            // Uses the duty shown in the viewer, which holds the selected initializer's duty
            // because of displayCurrentInitializerSettings.
            int duty = Integer.parseInt(viewer.getDutyCycle());            
            int ccprInt = computeCCPRValue(periodFromTimer, duty);
            viewer.setCCPRValue(Integer.toString(ccprInt));

            model.getSelectedInitializer().setAdditionalSetting(CCPR_VALUE, Integer.toString(ccprInt));
            String ccpr = Integer.toString((ccprInt & 0x3FC) >> 2);
            model.getSelectedInitializer().setOptionByAlias(CCPR_VALUE_HIGH, ccpr);
            ccpr = Integer.toString((ccprInt & 0x3) << 4);
            model.getSelectedInitializer().setOptionByAlias(CCPR_VALUE_LOW, ccpr);
 
            // Asks for focus, and re-adds the module to the generate list only if code had already
            // been generated.
            requestFocusAndGenerate(true);
            displayCurrentInitializerSettings();

        }

    }

    /**
     * Focus is always requested. Regeneration is requested only when the caller asks for it and
     * codeGenerated is true, and the flag is cleared so the module is listed once.
     */
    private void requestFocusAndGenerate(boolean generate) {
        needsFocus();
        if (generate && codeGenerated) {
            codeGenerated = false;
            addToGenerateList();
        }
    }

    @Override
    public String getGeneratedAPIName() {
        // Becomes "pwm1" for CCP1, or "pwm" after getDataModel blanked the instance number.
        return "pwm" + model.getInstanceNumber();
    }

    /**
     * Names the pin after the module, for example "CCP1", and makes it a digital output that
     * starts low with the weak pull-up disabled.
     */
    private void setPWMPin(Pin pin, String pinName) {
        pinPWM = pin;
        pinPWM.setCustomName(pinName);
        pinPWM.setDirection(Pin.OUTPUT);
        pinPWM.setDigital(true);
        pinPWM.setStartingValue(false);
        pinPWM.enableWpu(false);
    }

    
}
