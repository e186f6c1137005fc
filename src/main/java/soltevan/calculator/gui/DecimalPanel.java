/*
 * Controller for the number-display settings panel: math library, precision, decimal-place limits,
 * scientific notation, number format and multiple instances. initialize fills the choice boxes and
 * spinner ranges, copies Config into the controls through update, and only then attaches value
 * listeners. Most handlers write a setting into Config only when it changed, then call commit,
 * which rebuilds the decimal formatter and recalculates all functions. The lock flag makes the
 * math-library and precision handlers ignore changes that update and applyMathLibraryChange make
 * to the controls from code. The static instance lets other classes call update and fixSize.
 */
package soltevan.calculator.gui;

import java.text.DecimalFormatSymbols;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class DecimalPanel
    {
    /**
     * Set by the constructor when the FXML loader creates this controller.
     */
    private static DecimalPanel instance;

    /**
     * Checked only by handleMathLibrary and handlePrecision.
     */
    private boolean lock = false;

    @FXML
    private ChoiceBox<String> mathLibrary;
    @FXML
    private ChoiceBox<String> numberFormat;
    @FXML
    private Spinner<Integer> precision;
    @FXML
    private Spinner<Integer> limitSpinner;
    @FXML
    private Spinner<Integer> scientificSpinner;
    @FXML
    private RadioButton never, always, when;
    @FXML
    private CheckBox separator, limit, fix, multiInstance;
    @FXML
    private TitledPane multi;


    public DecimalPanel()
        {
        instance = this;
        }

    public static DecimalPanel getInstance()
        {
        return instance;
        }

    @FXML
    private void initialize()
        {
        // Item order is significant: index 0 is the double library and index 1 is apfloat, stored
        // in Config as index + 1. The four format items match the indices 0 to 3 that
        // updateLanguageGUI selects.
        mathLibrary.getItems().addAll("Double (Fast)", "Apfloat (High Precision)");
        numberFormat.getItems().addAll("5,000,000.01", "5 000 000.01",
                "5 000 000,01", "5.000.000,01");

        // precision cannot be more than the maximum
        SpinnerValueFactory.IntegerSpinnerValueFactory precisionValueFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1,
                        License.getMaxPrecision());
        // The maximum is read from License here and read again in handlePrecision on every change.
        precision.setValueFactory(precisionValueFactory);

        // The decimal-place and scientific-exponent spinners both accept 0 up to
        // Integer.MAX_VALUE.
        limitSpinner.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(
                        0, Integer.MAX_VALUE));
        scientificSpinner.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(
                        0, Integer.MAX_VALUE));

        // for SMC, we don't show multiInstance here
        if (License.isSMC())
            {
            multi.setVisible(false);
            // Unmanaged as well as invisible, so the hidden pane leaves no empty space in the
            // layout.
            multi.setManaged(false);
            }

        // Runs before any listener is attached, so loading the initial values does not write to
        // Config or trigger a recalculation.
        update();

        // add listener
        mathLibrary.getSelectionModel().selectedIndexProperty().addListener(
                (value, oldIndex, newIndex) -> handleMathLibrary());
        numberFormat.getSelectionModel().selectedIndexProperty().addListener(
                (value, oldIndex, newIndex) -> handleNumberFormat());
        precision.valueProperty().addListener(
                (value, oldV, newV) -> handlePrecision(newV,
                        precisionValueFactory));
        limitSpinner.valueProperty().addListener(
                (value, oldV, newV) -> handleLimitSpinner(newV));
        scientificSpinner.valueProperty().addListener(
                (value, oldV, newV) -> handleScientific(newV));
        }

    public void update()
        {
        // to prevent from affecting the real settings
        lock = true;

        Config config = Config.getInstance();
        // Config stores the library as 1 or 2, so 1 (double) selects index 0.
        mathLibrary.getSelectionModel().select(
                Config.getInstance().getMathLibrary() - 1);

        boolean isDoubleLib = (Config.getInstance().getMathLibrary() == 1);
        // With the double library the spinner shows a fixed 14 and is disabled, while the stored
        // apfloat precision is left untouched.
        precision.getValueFactory().setValue(isDoubleLib ?
                14 : config.getPrecision());
        precision.setDisable(isDoubleLib);

        limitSpinner.getValueFactory().setValue(config.getDecimalPlaces());
        limitSpinner.setDisable(!config.isLimitDecimalPlaces());
        scientificSpinner.getValueFactory().setValue(
                Config.getInstance().getScientificMaxE());

        separator.setSelected(config.isComma());
        limit.setSelected(config.isLimitDecimalPlaces());
        fix.setSelected(config.isFixDecimalPlaces());
        // Scientific display codes are 1 for never, 2 for always and 3 for "when" (bounded by the
        // exponent spinner).
        never.setSelected(config.getShowScientific() == 1);
        always.setSelected(config.getShowScientific() == 2);
        when.setSelected(config.getShowScientific() == 3);
        multiInstance.setSelected(config.isMultipleInstance());

        numberFormat.getSelectionModel().select(
                Config.getInstance().getNumberFormat());

        lock = false;
        }

    @FXML
    private void handleScientificNever()
        {
        int showScientific = 1;

        // Compared first so that reselecting the current mode does not recalculate everything.
        if (Config.getInstance().getShowScientific() != showScientific)
            {
            Config.getInstance().setShowScientific(showScientific);
            commit();
            }
        }

    @FXML
    private void handleScientificAlways()
        {
        int showScientific = 2;

        if (Config.getInstance().getShowScientific() != showScientific)
            {
            Config.getInstance().setShowScientific(showScientific);
            commit();
            }
        }

    @FXML
    private void handleScientificWhen()
        {
        // The exponent spinner is editable only while the "when" option is selected.
        scientificSpinner.setDisable(!when.isSelected());
        int showScientific = 3;

        if (Config.getInstance().getShowScientific() != showScientific)
            {
            Config.getInstance().setShowScientific(showScientific);
            commit();
            }
        }

    @FXML
    private void handleSeparator()
        {
        boolean selected = separator.isSelected();

        if (Config.getInstance().isComma() != selected)
            {
            Config.getInstance().setComma(selected);
            commit();
            }
        }

    @FXML
    private void handleLimitCheckBox()
        {
        boolean selected = limit.isSelected();
        // The decimal-place spinner and the fix checkbox are enabled only while limiting is on.
        limitSpinner.setDisable(!selected);
        fix.setDisable(!selected);

        if (Config.getInstance().isLimitDecimalPlaces() != selected)
            {
            Config.getInstance().setLimitDecimalPlaces(selected);
            commit();
            }
        }

    @FXML
    private void handleFix()
        {
        boolean selected = fix.isSelected();

        if (Config.getInstance().isFixDecimalPlaces() != selected)
            {
            Config.getInstance().setFixDecimalPlaces(selected);
            commit();
            }
        }

    @FXML
    private void handleMathLibrary()
        {
        if (lock)
            return;

        applyMathLibraryChange();
        commit();
        }

    @FXML
    private void handlePrecision(int newV,
            SpinnerValueFactory.IntegerSpinnerValueFactory precisionValueFactory)
        {
        if (lock)
            return;

        // Resets the spinner's maximum from License on every change, so the range follows
        // License.getMaxPrecision().
        precisionValueFactory.setMax(License.getMaxPrecision());

        // show message if maximum is reached
        if (newV == License.getMaxPrecision())
            {
            // On reaching the maximum, a background thread waits 500 ms and then posts the
            // limited-edition message back to the FX thread, where dialogs must run.
            new Thread(() ->
                {
                try { Thread.sleep(500); }
                catch (InterruptedException e) { e.printStackTrace(); }

                Platform.runLater(() ->
                {
                License.isLimitedEdition(License.Feature.PRECISION, "Cannot increase the computational precision " +
                        "to more than " + License.getMaxPrecision() + " in " + License.getEdition() + "!", false);
                });
                }).start();
            }

        // Values above the maximum are clamped; for example, with a maximum of 20, a value of 25
        // is saved as 20.
        if (newV > License.getMaxPrecision())
            newV = License.getMaxPrecision();

        if (newV != Config.getInstance().getPrecision())
            {
            Config.getInstance().setPrecision(newV);
            // Re-applying the library pushes the new precision into the math library before
            // recalculating.
            applyMathLibraryChange();
            commit();
            }
        }

    @FXML
    private void handleLimitSpinner(int value)
        {
        // No comparison here: every spinner change, including ones set by update, writes and
        // recalculates.
        Config.getInstance().setDecimalPlaces(value);
        commit();
        }

    @FXML
    private void handleScientific(int value)
        {
        Config.getInstance().setScientificMaxE(value);
        commit();
        }

    @FXML
    private void handleResetAll()
        {
        Util.resetAllSettings();
        }

    @FXML
    private void handleNumberFormat()
        {
        Config.getInstance().setNumberFormat(numberFormat.getSelectionModel().getSelectedIndex());
        // A format change rebuilds the formatter and refreshes the main panel but does not go
        // through commit.
        updateLanguageGUI();
        }

    @FXML
    private void handleMultiInstance()
        {
        Config.getInstance().setMultipleInstance(multiInstance.isSelected());
        }

    private void updateLanguageGUI()
        {
        Util.updateDecimalFormatter();
        DecimalFormatSymbols symbols = Util.getFormatter().getDecimalFormatSymbols();
        int formatIndex;

        // Maps the formatter's symbols back to a list index; char 160 is the no-break space. For
        // example, ',' with '.' gives 3 ("5.000.000,01"), and any unmatched pair gives 0.
        if (symbols.getDecimalSeparator() == '.' && symbols.getGroupingSeparator() == (char)160)
            formatIndex = 1;
        else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == (char)160)
            formatIndex = 2;
        else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '.')
            formatIndex = 3;
        else formatIndex = 0;

        // If this index differs from the current selection, the selection listener runs
        // handleNumberFormat again, which saves the index the formatter actually produced.
        numberFormat.getSelectionModel().select(formatIndex);
        MainPanel.getInstance().refresh();
        }

    private void applyMathLibraryChange()
        {
        boolean isDoubleLibrary = mathLibrary.getSelectionModel().getSelectedIndex() == 0;
        precision.setDisable(isDoubleLibrary);

        // Locked so that setting 14 for the double library does not run handlePrecision and
        // overwrite the saved apfloat precision.
        lock = true;
        // for double library, we use a fixed double precision value
        if (isDoubleLibrary)
            precision.getValueFactory().setValue(14);
        // for apfloat library, we get the actual precision
        else precision.getValueFactory().setValue(Config.getInstance().getPrecision());
        lock = false;

        // The selected index is stored as 1 or 2, and the math library is then switched to match.
        Config.getInstance().setMathLibrary(mathLibrary.getSelectionModel().getSelectedIndex() + 1);
        Config.getInstance().updateMathLibrary();
        }

    private void commit()
        {
        // The formatter is rebuilt before calculateAll, so recalculated results use the new
        // settings.
        Util.updateDecimalFormatter();
        FunctionManager.getInstance().calculateAll(true, false, false);
        }

    public void fixSize()
        {
        // Pins the preferred width to the width the choice box computes now; MainApplication calls
        // this after the stage is shown.
        numberFormat.setPrefWidth(numberFormat.prefWidth(-1));
        }
    }
