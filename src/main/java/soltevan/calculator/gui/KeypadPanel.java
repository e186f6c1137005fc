/*
 * FXML controller whose buttons type into the equation line that FunctionManager holds as current.
 * The text goes in at the caret, and the caret is left after it.
 */
package soltevan.calculator.gui;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import soltevan.calculator.math.FunctionManager;

// controller of the Keypad and Library tabs
public class KeypadPanel
    {
    // inserts the button's text
    @FXML
    private void handleInsert(ActionEvent event)
        {
        insert(((Button) event.getSource()).getText());
        }

    // inserts the function name and its "("
    @FXML
    private void handleFunction(ActionEvent event)
        {
        insert(((Button) event.getSource()).getText() + "(");
        }

    @FXML
    private void handleExample()
        {
        MainPanel.getInstance().showExample();
        }

    private void insert(String text)
        {
        // A current line must exist. The insert then raises that line's text-change event; for
        // example, inserting "sin(" at caret 3 leaves the caret at 7.
        TextField field = FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent();
        int caret = field.getCaretPosition();
        field.insertText(caret, text);
        field.requestFocus();
        field.positionCaret(caret + text.length());
        }
    }
