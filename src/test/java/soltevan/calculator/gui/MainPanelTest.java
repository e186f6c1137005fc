/*
 * Tests the main panel through its own controls, as a user would. Each test starts and ends with a
 * new file on the shared program, sets a line's text only once that line has become current,
 * presses buttons, check boxes and radio buttons found by style class and label, and then polls
 * the result fields. Settings controls are found by id in the third setup tab, and every change of
 * a shared setting is undone before the test ends.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.MainApplication;
import soltevan.calculator.TestApp;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;

class MainPanelTest
    {
    /**
     * Run before and after each test, so the lines one test leaves are not seen by later tests or
     * other test classes.
     */
    @BeforeEach
    void newFile()
        {
        TestApp.start();
        TestApp.run(() -> MainPanel.getInstance().newFile(true));
        }

    @AfterEach
    void cleanUp()
        {
        newFile();
        }

    /**
     * Reads the panel list directly, so callers use it inside TestApp lambdas, which run on the FX
     * thread.
     */
    private static EquationPanel line(int i)
        {
        return FunctionManager.getInstance().getEqPanels().get(i);
        }

    private static int lines()
        {
        return TestApp.call(() -> FunctionManager.getInstance().getEqPanels().size());
        }

    // the line gets the focus, then the text
    private static void type(int i, String text)
        {
        TestApp.run(() -> line(i).getEqTextFieldCurrent().requestFocus());
        // Add and Remove act on the panel FunctionManager counts as current, so the text is set
        // only once this line has become that panel.
        TestApp.waitFor(() -> FunctionManager.getInstance().getCurrentEqPanel() == line(i));
        TestApp.run(() -> line(i).getEqTextFieldCurrent().setText(text));
        }

    private static void waitResult(int i, String result)
        {
        TestApp.waitFor(() -> line(i).getEqResultTextField().getText().equals(result));
        }

    private static Node find(String selector, String text)
        {
        // Labels are compared after a cast to Labeled, so the selector must match only labeled
        // controls. get() throws when no node has the text.
        return TestApp.call(() -> MainApplication.getStage().getScene().getRoot().lookupAll(selector).stream()
                .filter(n -> text.equals(((Labeled) n).getText())).findFirst().get());
        }

    private static void fire(String selector, String text)
        {
        Node button = find(selector, text);
        TestApp.run(() -> ((ButtonBase) button).fire());
        }

    private static Node setting(String id)
        {
        // Index 2 is the Settings tab, after Keypad and Library. The field is reached directly
        // because this test is in MainPanel's package.
        return MainPanel.getInstance().setup.getTabs().get(2).getContent().lookup("#" + id);
        }

    @Test
    void linesAreComputedAddedAndLeftOut()
        {
        type(0, "10/3");
        // 10/3 is shown with 13 decimals.
        waitResult(0, "3.3333333333333");
        TestApp.waitFor(() -> MainPanel.getInstance().getResultTextArea().getText().equals("3.3333333333333"));
        // Typing into the last line adds a blank line after it, so one typed line makes two lines.
        assertEquals(2, lines());

        type(1, "x=2");
        type(2, "x+1");
        waitResult(2, "3");
        type(3, "4");
        type(4, "5");
        assertEquals(5, lines()); // Free edition: no sixth line

        // a line's check box leaves it out, enable all brings all back
        TestApp.run(() -> line(1).getEqCheckBox().setSelected(false));
        TestApp.waitFor(() -> !line(2).getEqResultTextField().getText().equals("3"));
        // Enable all is itself a check box: the first press clears it and every line's box, the
        // second checks them all again, so x=2 counts again and x+1 gives 3 once more.
        fire(".check-box", "Enable all");
        assertTrue(TestApp.call(() -> FunctionManager.getInstance().getEqPanels().stream()
                .noneMatch(eq -> eq.getEqCheckBox().isSelected())));
        fire(".check-box", "Enable all");
        waitResult(2, "3");

        // Add puts a blank line before the current one, Remove takes the current one away
        type(1, "x=2");
        fire(".button", "Add");
        // Add is not held to the five lines that typing stops at.
        assertEquals(6, lines());
        TestApp.waitFor(() -> line(1).getEqTextFieldCurrent().getText().isEmpty()
                && FunctionManager.getInstance().getCurrentEqPanel() == line(1));
        fire(".button", "Remove");
        assertEquals(5, lines());
        assertEquals("x=2", TestApp.call(() -> line(1).getEqTextFieldCurrent().getText()));
        // events that use up the blank lines Remove holds back
        type(2, "6");
        type(3, "7");
        }

    @Test
    void keypadAndLibraryInsertAtCaret()
        {
        type(0, "12");
        // With the caret after the 1 in "12", "+" makes "1+2" with the caret at 2. "sin" then
        // inserts "sin(" there, giving "1+sin(2" with the caret at 2 + 4 = 6.
        TestApp.run(() -> line(0).getEqTextFieldCurrent().positionCaret(1));
        fire(".button", "+");
        fire(".button", "sin");
        TextField field = line(0).getEqTextFieldCurrent();
        assertEquals("1+sin(2", TestApp.call(field::getText));
        assertEquals(6, (int) TestApp.call(field::getCaretPosition));

        fire(".button", "Example");
        // Unlike the keypad, the library's Example replaces the whole text.
        assertEquals("2*5.1", TestApp.call(field::getText));
        waitResult(0, "10.2");
        }

    @Test
    @SuppressWarnings("unchecked")
    void settingsReformatAndLimitPrecision()
        {
        type(0, "1234567.5");
        waitResult(0, "1234567.5");
        // The number format is changed only after the separator is on, because the separator's
        // character depends on the format. Format 3 gives "." for groups and "," for decimals.
        fire(".check-box", "Thousands separator");
        waitResult(0, "1,234,567.5");
        ChoiceBox<String> numberFormat = (ChoiceBox<String>) setting("numberFormat");
        TestApp.run(() -> numberFormat.getSelectionModel().select(3));
        waitResult(0, "1.234.567,5");
        TestApp.run(() -> numberFormat.getSelectionModel().select(0));
        fire(".check-box", "Thousands separator");
        waitResult(0, "1234567.5");
        fire(".radio-button", "Always");
        // "Always" shows scientific notation, "When the exponent passes" goes back to plain
        // notation for this value.
        waitResult(0, "1.2345675E6");
        fire(".radio-button", "When the exponent passes");
        waitResult(0, "1234567.5");

        // Saved here and restored in finally, since Config outlives this test.
        int precision = Config.getInstance().getPrecision();
        ChoiceBox<String> mathLibrary = (ChoiceBox<String>) setting("mathLibrary");
        Spinner<Integer> spinner = (Spinner<Integer>) setting("precision");
        TestApp.run(() -> mathLibrary.getSelectionModel().select(1));
        try
            {
            // 98 plus a step of 5 would pass 100, which the Free Edition refuses with a dialog.
            // Whatever that refused step leaves, one more step up must end at 100, and Config must
            // follow the spinner.
            TestApp.run(() -> spinner.getValueFactory().setValue(98));
            TestApp.run(() -> spinner.increment(5));
            assertTrue(TestApp.answerDialog("No").contains("more than 100 in Free Edition"));
            TestApp.run(() -> spinner.increment(1));
            assertEquals(100, (int) TestApp.call(spinner::getValue));
            assertEquals(100, Config.getInstance().getPrecision());
            }
        finally
            {
            // Runs even when an assertion fails, so later tests get library 0 and the saved
            // precision back.
            TestApp.run(() -> mathLibrary.getSelectionModel().select(0));
            Config.getInstance().setPrecision(precision);
            }
        }

    @Test
    void freeEditionRefusesSerialAndPrint()
        {
        // Shown with runLater, because the dialog is answered from this thread.
        Platform.runLater(() -> SerialDialog.getInstance().show(false));
        TestApp.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
        TestApp.run(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
                .forEach(w -> ((TextField) w.getScene().getRoot().lookup(".text-field")).setText("SMC-NOT-A-SERIAL")));
        // The first dialog answered is the serial input, whose content text is its prompt. The
        // second is the error it leads to.
        assertEquals("Serial number:", TestApp.answerDialog("OK"));
        assertEquals("The serial number is not valid.", TestApp.answerDialog("OK"));
        assertTrue(License.isFreeEdition());
        // A refused serial is neither stored nor counted as a licence.
        assertEquals("", Config.getInstance().getSerialNumber());

        MenuBar menuBar = (MenuBar) MainApplication.getStage().getScene().getRoot().lookup(".menu-bar");
        MenuItem print = menuBar.getMenus().get(0).getItems().stream()
                .filter(item -> "Print Equations...".equals(item.getText())).findFirst().get();
        // Fired with runLater for the same reason as the serial dialog.
        Platform.runLater(print::fire);
        assertTrue(TestApp.answerDialog("No").contains("not available in Free Edition"));
        }
    }
