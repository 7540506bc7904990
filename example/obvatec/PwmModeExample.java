package obvatec;

import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Option;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.Register;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Setting;

import java.awt.BorderLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The start: does the host's part for the PWM mode of CCP1. It builds the device in the host
 * stand-in (stubs/), creates the mode, enables it and shows its viewer in a window.
 */
public class PwmModeExample {

    /** The file the Save button writes and the start reloads. */
    public static final Path CONFIG_FILE = Paths.get("pwm1-config.txt");

    /** The folder the Generate button writes pwm1.c and pwm1.h into. */
    public static final Path GENERATED = Paths.get("generated");

    /**
     * A new host with the device: a 16 MHz clock; CCP1, with CCPTMRS when timerSelection is true;
     * TMR2 (1:1, PR 255), TMR4 (1:4, PR 124), TMR6 (1:16, PR 249); pin RC2 with function CCP1.
     */
    public static PCGManager setUpHost(boolean timerSelection) {
        PCGManager manager = PCGManager.start();
        Register ccpcon = new Register("CCP1CON", "CCPCON",
                new Setting("CCP1M", "CCPM", new Option("off", 0x0), new Option("PWM", 0xC)),
                new Setting("DC1B", "DCB"));
        Register ccprl = new Register("CCPR1L", "CCPRL", new Setting("CCPR1L", "CCPRL"));
        Register ccprh = new Register("CCPR1H", "CCPRH");
        Register ccptmrs = new Register("CCPTMRS", "CCPTMRS", new Setting("C1TSEL", "CTSEL",
                new Option("PWM1timer2", 0x0), new Option("PWM1timer4", 0x1), new Option("PWM1timer6", 0x2)));
        manager.addModule(new Module("CCP1", timerSelection
                ? new ModuleData(ccpcon, ccprl, ccprh, ccptmrs) : new ModuleData(ccpcon, ccprl, ccprh)));
        addTimer(manager, "TMR2", "1:1", "255");
        addTimer(manager, "TMR4", "1:4", "124");
        addTimer(manager, "TMR6", "1:16", "249");
        manager.setClockFrequency(16000000);
        manager.addPin(new Pin("RC2", "CCP1"));
        return manager;
    }

    private static void addTimer(PCGManager manager, String name, String prescaler, String pr) {
        Module timer = new Module(name, new ModuleData());
        timer.setProperty("prescalerchanged", prescaler);
        timer.setProperty("prchanged", pr);
        manager.addModule(timer);
    }

    /**
     * Creates the mode on CCP1, reloads the saved configuration when the file exists, and enables
     * the mode, as the host does when the mode is picked.
     */
    public static Ccpv2StandardPwmMode startMode(Path config) {
        Ccpv2StandardPwmMode mode = new Ccpv2StandardPwmMode(PCGManager.getManager().getModule("CCP1"));
        if (Files.exists(config)) {
            mode.reloadConfiguration(new ReloadModuleData(config));
        }
        mode.enableMode();
        mode.additionalActions();
        return mode;
    }

    public static void main(String[] args) {
        setUpHost(true);
        SwingUtilities.invokeLater(() -> {
            Ccpv2StandardPwmMode mode = startMode(CONFIG_FILE);
            JButton save = new JButton("Save");
            save.addActionListener(e -> mode.getSaveConfiguration().write(CONFIG_FILE));
            JButton generate = new JButton("Generate");
            generate.addActionListener(e -> PCGManager.getManager().generate(GENERATED));
            JPanel buttons = new JPanel();
            buttons.add(save);
            buttons.add(generate);
            JFrame frame = new JFrame("CCP1 - " + mode.getConfigurationDescription());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(mode.getViewer());
            frame.add(buttons, BorderLayout.SOUTH);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
