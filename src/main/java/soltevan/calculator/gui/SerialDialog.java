/*
 * Asks for a serial number, stores it trimmed in Config, lets License recompute the edition and
 * reports the outcome. One lazily created instance serves all callers.
 */
package soltevan.calculator.gui;

import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextInputDialog;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class SerialDialog
    {
    private static SerialDialog instance;

    public static SerialDialog getInstance()
        {
        if (instance == null)
            instance = new SerialDialog();
        return instance;
        }

    // exitIfNotPaid: from License's prompts, the program ends unless a paid edition is activated
    public void show(boolean exitIfNotPaid)
        {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(License.productName());
        dialog.setHeaderText(null);
        dialog.setContentText("Serial number:");
        // Runs only when OK is pressed, so Cancel leaves the stored serial number untouched.
        dialog.showAndWait().ifPresent(serial ->
            {
            Config.getInstance().setSerialNumber(serial.trim());
            License.updateEdition();
            if (License.isFreeEdition())
                Util.showMessageDialog(AlertType.ERROR, "The serial number is not valid.");
            else
                Util.showMessageDialog(AlertType.INFORMATION, "Thank you! " + License.getEdition() + " is activated.");
            });

        // Checked even after Cancel or a rejected serial, so with exitIfNotPaid set the process
        // ends unless the edition is now paid.
        if (exitIfNotPaid && !License.isPaidEdition())
            System.exit(0);
        }
    }
