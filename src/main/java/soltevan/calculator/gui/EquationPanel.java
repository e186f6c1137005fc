/*
 * Builds one row of the equation list: an enable check box, a growing editable equation field and
 * a read-only result field. Every user change on the row (gaining focus, toggling the box, editing
 * the text or pressing Enter) is passed with its DialogEvent kind to the MainPanel singleton,
 * which decides what to recompute.
 */
package soltevan.calculator.gui;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import soltevan.calculator.gui.event.DialogEvent;

// one equation line: check box, equation and its result
public class EquationPanel extends HBox
    {
    /**
     * Selected means the line takes part in computation, and FunctionManager reads it as the
     * line's enabled flag.
     */
    private final CheckBox eqCheckBox = new CheckBox();
    private final TextField eqTextField;
    /**
     * FunctionManager fills this field through Platform.runLater, and it is read-only so the shown
     * result only ever comes from computation.
     */
    private final TextField eqResultTextField = new TextField();

    public EquationPanel(String text)
        {
        eqTextField = new TextField(text);
        eqCheckBox.setSelected(true);
        eqResultTextField.setEditable(false);
        eqResultTextField.setPrefColumnCount(14);
        HBox.setHgrow(eqTextField, Priority.ALWAYS);
        setSpacing(5);
        setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(eqCheckBox, eqTextField, eqResultTextField);

        // The listeners are attached after the initial text and selection are set, so building the
        // row raises no events. Losing focus is ignored.
        eqTextField.focusedProperty().addListener((value, oldV, newV) ->
            {
            if (newV)
                changed(DialogEvent.GAINED_FOCUS);
            });
        eqCheckBox.selectedProperty().addListener((value, oldV, newV) -> changed(DialogEvent.CHECK_MARK));
        // Fires on every change to the text, including text the keypad inserts, and not only on
        // keystrokes.
        eqTextField.textProperty().addListener((value, oldV, newV) -> changed(DialogEvent.KEY_PRESSED));
        eqTextField.setOnAction(event -> changed(DialogEvent.ENTER_PRESSED));
        }

    private void changed(DialogEvent event)
        {
        MainPanel.getInstance().eqContainerChanged(this, event);
        }

    public CheckBox getEqCheckBox()
        {
        return eqCheckBox;
        }

    // this program has equation field 1 only
    public TextField getEqTextField(int i)
        {
        return eqTextField;
        }

    public TextField getEqTextFieldCurrent()
        {
        return eqTextField;
        }

    public TextField getEqResultTextField()
        {
        return eqResultTextField;
        }
    }
