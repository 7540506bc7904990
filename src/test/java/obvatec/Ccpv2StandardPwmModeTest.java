/*
 * Drives the PWM mode end to end through the same host set-up and start as the example, then works
 * its viewer the way a user would: typing into text fields, picking from combo boxes and clicking
 * buttons, each found by its tooltip, label or caption. Each test checks the result in three
 * places: the labels shown, the selected initializer's settings in the data model, and the host's
 * side (requested modules, held pins, alerts, generate list). The expected numbers follow from the
 * example's 16 MHz clock and timer set-up, so changing those set-up values changes the
 * expectations here.
 */
package obvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.models.DefaultModuleModel;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the PWM mode, driven through the example's host set-up and the mode's viewer. */
public class Ccpv2StandardPwmModeTest {

    /**
     * The path never exists, so startMode skips the reload and the mode starts from its defaults.
     */
    private static final Path NO_FILE = Paths.get("no such file");
    /**
     * The alert text the mode is expected to report under id 0 while it holds no CCP1 pin.
     */
    private static final String NO_PIN = "The PWM pin is not assigned to the CCP module";

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so saved and generated
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PCGManager manager;
    private Ccpv2StandardPwmMode mode;

    @Before
    public void start() {
        // setUpHost replaces the host's static manager, so each test gets a new device with no
        // pins held and an empty generate list, and the mode started next is built on it.
        manager = PwmModeExample.setUpHost(true);
        mode = PwmModeExample.startMode(NO_FILE);
    }

    /**
     * Depth-first search of the component tree, returning the first component whose tooltip equals
     * the text, whose label starts with it or whose button caption equals it, and null when
     * nothing matches; labels match by prefix because they carry their value after the caption.
     */
    private static Component find(Container parent, String text) {
        for (Component child : parent.getComponents()) {
            String tip = child instanceof JComponent ? ((JComponent) child).getToolTipText() : null;
            if (text.equals(tip) || child instanceof JLabel && ((JLabel) child).getText().startsWith(text)
                    || child instanceof AbstractButton && ((AbstractButton) child).getText().equals(text)) {
                return child;
            }
            Component found = child instanceof Container ? find((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Component find(String text) {
        return find(mode.getViewer(), text);
    }

    private String label(String prefix) {
        return ((JLabel) find(prefix)).getText();
    }

    private JComboBox<?> timerBox() {
        return (JComboBox<?>) find("Please select a timer");
    }

    /**
     * postActionEvent fires the field's action listeners just as pressing Enter would, which is
     * what makes the mode read the new text.
     */
    private void enter(String tooltip, String text) {
        JTextField field = (JTextField) find(tooltip);
        field.setText(text);
        field.postActionEvent();
    }

    private void typeDuty(String text) {
        enter("Input the duty cycle", text);
    }

    private String duty() {
        return ((JTextField) find("Input the duty cycle")).getText();
    }

    private DefaultModuleModel model() {
        return (DefaultModuleModel) mode.getDataModel();
    }

    private Initializer selected() {
        return model().getSelectedInitializer();
    }

    private void assertShows(String freq, String period, int resolution, int ccpr) {
        assertEquals("PWM Frequency: " + freq, label("PWM Frequency"));
        assertEquals("PWM Period: " + period, label("PWM Period"));
        assertEquals("PWM Resolution: " + resolution + " bits", label("PWM Resolution"));
        assertEquals("CCPR Value: " + ccpr, label("CCPR Value"));
    }

    /**
     * The CCPR value is split across registers: CCPRL holds its top eight bits and DCB its low two
     * bits shifted left by four, so 511 gives CCPRL 127 (511 >> 2) and DCB 48 (3 << 4), and 9
     * gives 2 and 16.
     */
    private void assertCcpr(int ccpr, int ccprl, int dcb) {
        assertEquals("CCPR Value: " + ccpr, label("CCPR Value"));
        assertEquals(Integer.toString(ccpr), selected().getAdditionalSettingOption("ccpr"));
        assertEquals(Integer.toString(ccprl), selected().getOptionByAlias("CCPRL"));
        assertEquals(Integer.toString(dcb), selected().getOptionByAlias("DCB"));
    }

    @Test
    public void enableShowsTheDefaultInitializerOnTimer2AndSetsUpThePin() {
        assertEquals(1, model().getInitializers().size());
        assertEquals("InitializerDefault", selected().getName());
        // With a 16 MHz clock (62.5 ns) and TMR2 at 1:1, PR 255, the period is 4 × 1 × 256 cycles
        // = 64 us, i.e. 15.625 kHz; 1024 counts give 10 bits, and 50 % of 1024 less one is 511.
        assertShows("15.625 kHz", "64.0000 us", 10, 511);
        assertEquals("50", duty());
        assertEquals("Timer2", timerBox().getSelectedItem());
        assertEquals("PWM", selected().getOptionByAlias("CCPM"));
        assertCcpr(511, 127, 48);
        assertTrue(mode.usesModule("TMR2"));
        // CCP1 now holds the RC2 pin, so the same function asked for by another module finds no
        // free pin.
        assertFalse(manager.isPinAvailable("CCP1", manager.getModule("TMR2")));
        // Asking again as CCP1 returns the pin it already holds, whose text shows the direction
        // and level the mode set on it.
        assertEquals("RC2 CCP1 CCP1 output digital low", manager.requestPin("CCP1", manager.getModule("CCP1")).toString());
        assertTrue(mode.getAlerts().isEmpty());
        assertTrue(manager.getGenerateList().contains(mode));
    }

    @Test
    public void aTakenPinRaisesTheAlert() {
        // A second host whose RC2 pin TMR2 takes before the mode starts, so the mode cannot get
        // its pin.
        PwmModeExample.setUpHost(true).requestPin("CCP1", PCGManager.getManager().getModule("TMR2"));
        mode = PwmModeExample.startMode(NO_FILE);
        assertEquals(Collections.singletonMap(0, NO_PIN), mode.getAlerts());
    }

    @Test
    public void dutyFromTheFieldSetsTheCcprValue() {
        typeDuty("25");
        assertEquals("25", selected().getAdditionalSettingOption("duty"));
        assertCcpr(255, 63, 48);
    }

    @Test
    public void dutyOutOfRangeIsClampedAndWrittenBack() {
        // Duty is clamped to 1..100 and the clamped value written back to the field: 100 % of 1024
        // counts less one is 1023, and 1 % is 10.24, which floors to 10, less one, 9.
        typeDuty("150");
        assertEquals("100", duty());
        assertCcpr(1023, 255, 48);
        typeDuty("0");
        assertEquals("1", duty());
        assertCcpr(9, 2, 16);
        // Changing TMR2's PR reaches the mode through its module listener; PR 9 leaves only 40
        // counts, 1 % of them is under one count, and the test expects a CCPR of 0.
        manager.getModule("TMR2").setProperty("prchanged", "9");
        assertCcpr(0, 0, 0);
    }

    @Test
    public void dutyThatIsNoNumberPutsOneInTheFieldAndChangesNothingElse() {
        // Unparseable text only resets the field to 1; the stored duty and the registers keep
        // their earlier value of 50.
        typeDuty("abc");
        assertEquals("1", duty());
        assertEquals("50", selected().getAdditionalSettingOption("duty"));
        assertCcpr(511, 127, 48);
    }

    @Test
    public void pickingATimerSwitchesTheTimerAndRecomputes() {
        typeDuty("30");
        timerBox().setSelectedItem("Timer4");
        assertTrue(mode.usesModule("TMR4"));
        assertFalse(mode.usesModule("TMR2"));
        // The pick is stored as the C1TSEL option the example's device defines for Timer4, with
        // its value 0x1.
        assertEquals("PWM1timer4", selected().getAdditionalSettingOption("CTSEL"));
        assertEquals("0x1", selected().getAdditionalSettingOption("CTSELvalue"));
        // TMR4 at 1:4, PR 124 gives 4 × 4 × 125 = 2000 cycles = 125 us, i.e. 8 kHz; its 500 counts
        // hold 8 full bits, and the duty goes back to 50 %, so CCPR is 250 − 1 = 249.
        assertShows("8.0 kHz", "125.000 us", 8, 249);
        assertEquals("50", duty());
        assertCcpr(249, 62, 16);

        timerBox().setSelectedItem("Timer6");
        // TMR6 at 1:16, PR 249 gives 4 × 16 × 250 = 16000 cycles = 1 ms; 1000 counts give 9 bits
        // and 50 % gives 499.
        assertShows("1000.0 Hz", "1.00000 ms", 9, 499);
        assertEquals("0x2", selected().getAdditionalSettingOption("CTSELvalue"));
    }

    @Test
    public void aTimerStaysRequestedWhileAnotherInitializerUsesIt() {
        ((AbstractButton) find("Add")).doClick();
        // The new initializer is the selected one, so only it moves to Timer4 while the default
        // one keeps TMR2 requested.
        timerBox().setSelectedItem("Timer4");
        assertTrue(mode.usesModule("TMR2"));
        ((AbstractButton) find("Remove")).doClick();
        // Remove deletes the selected initializer; with none left on TMR4 the mode releases that
        // timer.
        assertFalse(mode.usesModule("TMR4"));
        assertTrue(mode.usesModule("TMR2"));
    }

    @Test
    public void aDeviceWithoutTimerSelectionOffersTimer2Alone() {
        // Without CCPTMRS the device has no C1TSEL setting, so the timer box is fixed to Timer2
        // and a hint label points to that timer instead.
        PwmModeExample.setUpHost(false);
        mode = PwmModeExample.startMode(NO_FILE);
        assertEquals(1, timerBox().getItemCount());
        assertEquals("Timer2", timerBox().getSelectedItem());
        assertFalse(timerBox().isEnabled());
        assertEquals("Please refer to the Timer2 tab to adjust the PWM frequency", label("Please refer"));
        assertEquals("timerselabsent", selected().getAdditionalSettingOption("timerselpresence"));
        assertShows("15.625 kHz", "64.0000 us", 10, 511);
    }

    @Test
    public void theInitializerBarAddsSwitchesRenamesCommentsAndRemoves() {
        AbstractButton add = (AbstractButton) find("Add");
        AbstractButton remove = (AbstractButton) find("Remove");
        JComboBox<?> list = (JComboBox<?>) find("Initializers");
        // The bar enables Remove only while more than one initializer exists.
        assertFalse(remove.isEnabled());
        timerBox().setSelectedItem("Timer4");
        // A new initializer starts on Timer2 at 50 % whatever the selected one uses, and a second
        // one gets a numbered name.
        add.doClick();
        assertEquals("InitializerNew", selected().getName());
        assertEquals("Timer2", timerBox().getSelectedItem());
        assertEquals("50", duty());
        add.doClick();
        assertEquals("InitializerNew1", selected().getName());
        assertEquals(3, list.getItemCount());
        assertTrue(remove.isEnabled());

        // Going back to the first initializer shows its own timer and results again.
        list.setSelectedIndex(0);
        assertEquals("InitializerDefault", selected().getName());
        assertEquals("Timer4", timerBox().getSelectedItem());
        assertShows("8.0 kHz", "125.000 us", 8, 249);
        typeDuty("30");
        // 30 % of TMR4's 500 counts less one is 149, split into CCPRL 37 and DCB 16.
        assertCcpr(149, 37, 16);

        // Enter in the name field renames the selected initializer, and the bar then redraws its
        // list so item 0 shows the new name.
        enter("Initializer name", "Fast");
        enter("Initializer comment", "runs the fan");
        assertEquals("Fast", model().getInitializers().get(0).getName());
        assertEquals("runs the fan", model().getInitializers().get(0).getComment());
        assertEquals("Fast", list.getItemAt(0));

        // The selected initializer, now Fast, is removed, which frees TMR4 and selects the next
        // one.
        remove.doClick();
        assertFalse(mode.usesModule("TMR4"));
        assertEquals(2, model().getInitializers().size());
        assertEquals("InitializerNew", selected().getName());
        typeDuty("25");
        assertCcpr(255, 63, 48);
    }

    @Test
    public void aPrChangeOfTheTimerInUseRecomputes() {
        ((AbstractButton) find("Add")).doClick();
        timerBox().setSelectedItem("Timer4");
        ((JComboBox<?>) find("Initializers")).setSelectedIndex(0);
        // The selected initializer is the default on TMR2, so a PR change of TMR4 leaves what is
        // shown unchanged.
        manager.getModule("TMR4").setProperty("prchanged", "99");
        assertShows("15.625 kHz", "64.0000 us", 10, 511);
        manager.getModule("TMR2").setProperty("prchanged", "99");
        // PR 99 gives 400 counts: 400 × 62.5 ns = 25 us, i.e. 40 kHz with 8 bits, and 50 % gives
        // 199, split into 49 and 48.
        assertShows("40.0 kHz", "25.0000 us", 8, 199);
        assertEquals("40.0 kHz", selected().getAdditionalSettingOption("freq"));
        assertCcpr(199, 49, 48);
    }

    @Test
    public void aClockChangeRecomputesEveryInitializer() {
        ((AbstractButton) find("Add")).doClick();
        // A clock change reaches the mode through the manager's listener list; doubling the clock
        // halves the period to 32 us in every initializer, not only the selected one.
        manager.setClockFrequency(32000000);
        assertShows("31.25 kHz", "32.0000 us", 10, 511);
        for (Initializer init : model().getInitializers()) {
            assertEquals("31.25 kHz", init.getAdditionalSettingOption("freq"));
            assertEquals("32.0000 us", init.getAdditionalSettingOption("pwmperiod"));
        }
        timerBox().setSelectedItem("Timer4");
        manager.setClockFrequency(16000000);
        assertShows("8.0 kHz", "125.000 us", 8, 249);
        // Only the selected initializer moved to Timer4; the first one, still on TMR2, is back at
        // 15.625 kHz.
        assertEquals("15.625 kHz", model().getInitializers().get(0).getAdditionalSettingOption("freq"));
    }

    @Test
    public void pinsAllocatedAndDeallocatedByTheHostSetTheAlert() {
        Pin pin = manager.requestPin("CCP1", manager.getModule("CCP1"));
        // The host taking CCP1's pin away raises the no-pin alert.
        mode.pinDeallocated(pin);
        assertEquals(Collections.singletonMap(0, NO_PIN), mode.getAlerts());
        Pin other = new Pin("RB3", "CCP1");
        // Another pin with function CCP1 gives null, is set up as the CCP1 output and clears the
        // alert.
        assertNull(mode.pinAllocated(other));
        assertEquals("RB3 CCP1 CCP1 output digital low", other.toString());
        assertTrue(mode.getAlerts().isEmpty());
        // A pin of another function changes nothing, and once RB3 serves CCP1, losing RC2 raises
        // no alert.
        mode.pinAllocated(new Pin("RB4", "CCP2"));
        mode.pinDeallocated(pin);
        assertTrue(mode.getAlerts().isEmpty());
    }

    @Test
    public void aSavedConfigurationReloadsWithItsInitializersDutyAndTimer() throws Exception {
        timerBox().setSelectedItem("Timer4");
        typeDuty("30");
        ((AbstractButton) find("Add")).doClick();
        Path file = folder.newFile().toPath();
        mode.getSaveConfiguration().write(file);
        // The saved file is tab-separated text; one line records pin RC2 with function CCP1 as
        // held.
        assertTrue(Files.readAllLines(file).contains("pin\tRC2\tCCP1\ttrue"));

        // A fresh host, as at a new program start, so only the file carries the earlier state.
        PwmModeExample.setUpHost(true);
        mode = PwmModeExample.startMode(file);
        assertEquals(2, model().getInitializers().size());
        assertEquals("InitializerDefault", selected().getName());
        assertEquals("Timer4", timerBox().getSelectedItem());
        assertEquals("30", duty());
        // The reload restores Timer4 and 30 %, so CCPR is 150 − 1 = 149 on TMR4's 500 counts.
        assertShows("8.0 kHz", "125.000 us", 8, 149);
        assertTrue(mode.usesModule("TMR4"));
    }

    @Test
    public void aSavedTimermoduleSettingBecomesTheTimerSelection() throws Exception {
        Path file = folder.newFile().toPath();
        // The file names the timer under timermodule instead of CTSEL; the mode turns it into the
        // CTSEL settings for TMR4 and drops that key.
        Files.write(file, Arrays.asList("initializer\tOld", "additional\tduty\t40", "additional\ttimermodule\tTMR4"));
        PwmModeExample.setUpHost(true);
        mode = PwmModeExample.startMode(file);
        assertEquals("PWM1timer4", selected().getAdditionalSettingOption("CTSEL"));
        assertEquals("0x1", selected().getAdditionalSettingOption("CTSELvalue"));
        assertEquals("CCPTMRS", selected().getAdditionalSettingOption("CCPTMRS"));
        assertNull(selected().getAdditionalSettingOption("timermodule"));
        assertTrue(mode.usesModule("TMR4"));
        assertEquals("40", duty());
    }

    @Test
    public void generationWritesTheRegistersAndTakesTheModeOffTheGenerateList() throws Exception {
        Path folder = this.folder.getRoot().toPath();
        manager.generate(folder);
        String c = new String(Files.readAllBytes(folder.resolve("pwm1.c")));
        // CCP1CON 0x3C is the PWM option 0xC plus DCB 0x30 (48); CCPR1L 0x7F is 127; CCPTMRS 0x0
        // is the Timer2 option.
        assertTrue(c.contains("void pwm1_InitializerDefault(void)\n{\n    CCP1CON = 0x3C;\n    CCPR1L = 0x7F;\n"
                + "    CCPR1H = 0x00;\n    CCPTMRS = 0x0;\n}"));
        assertTrue(c.contains("CCPR1L = (uint8_t)(dutyValue >> 2);"));
        String h = new String(Files.readAllBytes(folder.resolve("pwm1.h")));
        assertTrue(h.contains("void pwm1_InitializerDefault(void);\nvoid pwm1_LoadDutyValue(uint16_t dutyValue);"));
        // Successful generation takes the mode off the generate list; switching initializers does
        // not put it back, but a duty change does.
        assertFalse(manager.getGenerateList().contains(mode));

        ((JComboBox<?>) find("Initializers")).setSelectedIndex(0);
        assertFalse(manager.getGenerateList().contains(mode));
        typeDuty("25");
        assertTrue(manager.getGenerateList().contains(mode));
    }

    @Test
    public void theModeDescribesItselfToTheHost() {
        assertEquals("Standard PWM mode", mode.getConfigurationDescription());
        assertEquals("1", mode.getDataModel().getInstanceNumber());
        assertEquals("pwm1", mode.getGeneratedAPIName());
    }

    @Test
    public void cleanUpReleasesThePinTheListenersAndTheModel() {
        // After cleanUp the pin is free again, the model is empty and the viewer is gone.
        mode.cleanUp();
        assertTrue(manager.isPinAvailable("CCP1", manager.getModule("TMR2")));
        assertTrue(model().getInitializers().isEmpty());
        assertNull(mode.getViewer());
        // These host changes must pass without an exception, which shows the mode no longer
        // listens to the clock or to TMR2.
        manager.setClockFrequency(32000000);
        manager.getModule("TMR2").setProperty("prchanged", "99");
    }
}
