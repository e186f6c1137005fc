/*
 * Runs the calculator's main window. It keeps an ordered list of equation panels in step with an
 * on-screen container, loads and saves those panels as UTF-8 text with one equation per line, and
 * drives recalculation through the function manager. The shared list is changed at once on the
 * caller's thread, while matching container changes are queued with Platform.runLater, so the
 * visible children follow the list. Opening a file clears everything and raises a loading flag so
 * change events are ignored, inserts one panel per line, then lowers the flag. A background thread
 * writes the same text to a temp file every ten seconds, and openTempFile restores it at startup.
 */
package soltevan.calculator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Controller for the main window, reached elsewhere through the static instance that its
 * constructor records.
 */
public class MainPanel {
    /**
     * Set by the constructor, so it holds the most recently constructed controller and is null
     * before any is built.
     */
    protected static MainPanel instance;
    /**
     * Document being edited; null means untitled, which makes Save ask for a name and the title
     * show only the product name.
     */
    protected File file;
    /**
     * True while a file is being read in; eqContainerChanged returns early, so the panels inserted
     * during loading trigger no blank-panel insertion or recalculation.
     */
    protected boolean isFileLoading = false;
    /**
     * Pixels added once to each column's measured width when the print table is sized.
     */
    private static final int DEFAULT_COLUMN_PADDING = 5;
    /**
     * Static index into the example list, so successive showExample calls cycle through it.
     */
    private static int exampleCounter = 0;
    private FileChooser fileChooser;
    private Thread saveThread;
    /**
     * Number of upcoming blank-panel insertions to skip; removeEquation sets it to 2 and
     * insertBlankEquationAndEnableComputeThread counts it down.
     */
    private int doNotInsertBlank = 0;
    /**
     * Denominator for progress(); progressValue counts calls since initProgressBar and
     * progressTime throttles bar updates.
     */
    private int progressMax;
    private int progressValue;
    private long progressTime;

    /**
     * Selected means computing is wanted: handleRefresh recomputes when it is on and cancels when
     * it is off, and progress() switches it on.
     */
    @FXML
    protected ToggleButton refresh;
    /**
     * Holds the Keypad, Library and Settings tabs, which initialize loads from FXML.
     */
    @FXML
    protected TabPane setup;
    @FXML
    private ToggleButton onTop;
    @FXML
    private VBox eqContainerPanel;
    @FXML
    private TextArea resultTextArea;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label statusLabel;
    @FXML
    private SeparatorMenuItem recentFileSeparator;
    @FXML
    private MenuItem recentFile1;
    @FXML
    private MenuItem recentFile2;
    @FXML
    private MenuItem recentFile3;
    @FXML
    private MenuItem recentFile4;
    @FXML
    private RadioMenuItem classic;
    @FXML
    private RadioMenuItem light;
    @FXML
    private RadioMenuItem dark;

    public static MainPanel getInstance() {
        return instance;
    }

    public MainPanel() {
        instance = this;
    }

    /**
     * Shows a multi-select open dialog; returns null when cancelled, otherwise remembers the
     * folder of the first chosen file as the next starting directory.
     */
    public List<File> showFileChooserMulti(String extension, String description) {
        String dotExtension = "." + extension;
        initFileChooser(description, dotExtension);
        fileChooser.setInitialFileName("");
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(MainApplication.getStage());
        if (selectedFiles != null) {
            Config.getInstance().setPath(selectedFiles.get(0).getParent());
        }
        return selectedFiles;
    }

    /**
     * Shows an open or save dialog preset with the current file's name, and records the chosen
     * file's folder in Config; returns null when cancelled.
     */
    public File showFileChooser(boolean isSaveDialog, String extension, String description) {
        String dotExtension = "." + extension;
        initFileChooser(description, dotExtension);

        if (file == null) {
            fileChooser.setInitialFileName("");
        } else {
            fileChooser.setInitialFileName(file.getName());
        }
        // When the current name lacks the wanted extension (compared case-insensitively), its last
        // extension is dropped: with extension "smc", "notes.txt" is offered as "notes", while a
        // name with no dot stays as set above.
        if (file != null) {
            String fileName = file.getName();
            if (!fileName.toLowerCase().endsWith(dotExtension)) {
                int lastIndexOfDot = fileName.lastIndexOf('.');
                if (lastIndexOfDot != -1) {
                    fileChooser.setInitialFileName(fileName.substring(0, lastIndexOfDot));
                }
            }
        }

        File f;
        Stage stage = MainApplication.getStage();
        if (isSaveDialog) {
            f = fileChooser.showSaveDialog(stage);
        } else {
            f = fileChooser.showOpenDialog(stage);
        }
        if (f != null) {
            Config.getInstance().setPath(f.getParent());
        }
        return f;
    }

    /**
     * Creates the single chooser on first use and then reuses it. Each call resets its starting
     * directory to the saved path, or to none when that path is unset or no longer exists.
     */
    private void initFileChooser(String description, String dotExtension) {
        if (fileChooser == null) {
            fileChooser = new FileChooser();
        }

        String pathname = Config.getInstance().getPath();
        if (pathname == null) {
            fileChooser.setInitialDirectory(null);
        } else {
            File path = new File(pathname);
            if (path.exists()) {
                fileChooser.setInitialDirectory(path);
            } else {
                fileChooser.setInitialDirectory(null);
            }
        }
        // Filters are cleared first so repeated calls do not pile up; afterwards there are exactly
        // two, the given description and all files.
        fileChooser.getExtensionFilters().clear();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(description, "*" + dotExtension),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
    }

    @FXML
    protected void initialize() {
        updateRecentFilesMenus();

        // Theme indexes 0, 1 and 2 match the ones written by handleThemeClassic, handleThemeLight
        // and handleThemeDark.
        int theme = Config.getInstance().getTheme();
        classic.setSelected(theme == 0);
        light.setSelected(theme == 1);
        dark.setSelected(theme == 2);

        // The saved always-on-top choice is restored only when License.isSMC() is true.
        if (License.isSMC()) {
            onTop.setSelected(Config.getInstance().isAlwaysOnTop());
        }

        // Tabs load in order; if one FXML fails the error is reported and the tabs after it are
        // not added.
        try {
            setup.getTabs().add(new Tab("Keypad", new FXMLLoader(MainPanel.class.getResource("Keypad.fxml")).load()));
            setup.getTabs().add(new Tab("Library", new FXMLLoader(MainPanel.class.getResource("Library.fxml")).load()));
            setup.getTabs().add(new Tab("Settings", new FXMLLoader(MainPanel.class.getResource("Decimal.fxml")).load()));
        } catch (IOException e) {
            Util.reportError(e);
        }
        // Switching tabs hands keyboard focus back to the current equation panel.
        setup.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) ->
                FunctionManager.getInstance().focusCurrentEqPanel()
        );
    }

    /**
     * Inserts a panel and also registers a Function for it with the function manager, which the
     * three-argument overload does not do.
     */
    public void insertEquation(String txt, boolean after, EquationPanel afterEqPanel, boolean setFocus) {
        EquationPanel eqPanel = insertEquation(txt, after, afterEqPanel);
        if (eqPanel != null) {
            Function func = new Function(eqPanel);
            FunctionManager.getInstance().add(eqPanel, func);

            if (setFocus) {
                // Focus is queued with runLater after the container insertion queued inside the
                // overload, so the panel is on screen when it asks for focus.
                Platform.runLater(() -> eqPanel.getEqTextFieldCurrent().requestFocus());
            }
        }
    }

    /**
     * Removes the current equation's function and panel, then recalculates; a blank panel is added
     * when none remain so the list is never left empty.
     */
    public void removeEquation() {
        FunctionManager.getInstance().remove(FunctionManager.getInstance().getCurrentEqPanel());
        removeEquation(FunctionManager.getInstance().getCurrentEqPanel());
        FunctionManager.getInstance().calculateAll(true, false, false);
        if (FunctionManager.getInstance().getEqPanels().isEmpty()) {
            insertEquation("", true, null, true);
        } else {
            // After a removal, the next two changes that would append a trailing blank panel skip
            // it instead.
            doNotInsertBlank = 2;
        }
    }

    /**
     * Adds a panel to the shared list at once and to the container later, without registering a
     * function. The position is the index of the given panel, or of the current one when null,
     * with -1 read as 0, plus one when after is true. Example: three panels with the current at
     * index 2 and after true gives index 3, which is appended at the end.
     */
    public EquationPanel insertEquation(String txt, boolean after, EquationPanel currentEqPanel) {
        ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        int i = eqPanels.indexOf(currentEqPanel == null ? FunctionManager.getInstance().getCurrentEqPanel() : currentEqPanel);
        if (i == -1) {
            i = 0;
        }
        final EquationPanel eqPanel = new EquationPanel(txt);
        if (after) {
            i++;
        }
        // A final copy is needed because the runLater lambda must use the index as computed, and i
        // is reassigned above.
        final int insertIndex = i;
        if (insertIndex >= eqPanels.size()) {
            eqPanels.add(eqPanel);
            Platform.runLater(() -> eqContainerPanel.getChildren().add(eqPanel));
        } else {
            eqPanels.add(i, eqPanel);
            Platform.runLater(() -> eqContainerPanel.getChildren().add(insertIndex, eqPanel));
        }
        return eqPanel;
    }

    /**
     * Removes a panel from the list now and from the container later, then focuses the panel that
     * moved into its place, or the new last one.
     */
    public void removeEquation(EquationPanel currentEqPanel) {
        if (currentEqPanel == null) {
            return;
        }
        ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        // The index is read before removal so the neighbour can be found; removing index 2 of
        // three panels gives min(2, 1) = 1, the new last panel.
        int i = eqPanels.indexOf(currentEqPanel);
        eqPanels.remove(currentEqPanel);
        Platform.runLater(() -> eqContainerPanel.getChildren().remove(currentEqPanel));

        if (!eqPanels.isEmpty()) {
            i = Math.min(i, eqPanels.size() - 1);
            EquationPanel equationPanel = eqPanels.get(i);
            Platform.runLater(() -> equationPanel.getEqTextFieldCurrent().requestFocus());
        }
    }

    /**
     * Every container child is cast to EquationPanel, so the container must hold nothing else.
     */
    public void selectEquations(boolean selected) {
        for (Node eq : eqContainerPanel.getChildren()) {
            ((EquationPanel) eq).getEqCheckBox().setSelected(selected);
        }
    }

    /**
     * Clears only the panel list and the container; newFile clears the function manager
     * separately.
     */
    public void removeAllEquations() {
        Platform.runLater(() -> eqContainerPanel.getChildren().clear());
        FunctionManager.getInstance().getEqPanels().clear();
    }

    /**
     * For each name returned by getNewExpressionNames on equation 1 of the panel's function, adds
     * a definition panel when none exists. If it returns x and no panel's trimmed text starts with
     * "x=", a panel reading "x=" is inserted just before the target.
     */
    public void addEquationVariables(EquationPanel targetEqPanel) {
        MathExpression equation = FunctionManager.getInstance().get(targetEqPanel).getEquation(1);
        if (equation == null) { // when program just starts. suppose function does not exist.
            return;
        }
        ArrayList<String> vars = equation.getNewExpressionNames();
        // check function existence
        for (String var : vars) {
            boolean found = false;
            // check if function already exists in the equations list
            for (int j = 0; !found && j < FunctionManager.getInstance().getEqPanels().size(); j++) {
                EquationPanel eqPanel = FunctionManager.getInstance().getEqPanels().get(j);
                String s = eqPanel.getEqTextFieldCurrent().getText().trim();
                if (s.startsWith(var + "=")) {
                    found = true;
                }
            }

            // if not found, insert one
            if (!found) {
                insertEquation(var + "=", false, targetEqPanel);
            }

            System.out.println("inserting new var or func: " + var);
        }
    }

    /**
     * Runs the check for every panel in list order, so panels it inserts may shift the list while
     * it iterates.
     */
    public void addEquationVariables() {
        for (EquationPanel eqPanel : FunctionManager.getInstance().getEqPanels()) {
            addEquationVariables(eqPanel);
        }
    }

    public void toggleRefresh(boolean selected) {
        refresh.setSelected(selected);
    }

    public boolean isToggleRefresh() {
        return refresh.isSelected();
    }

    /**
     * Recalculates everything with calculateAll's second flag set, whereas refresh passes false
     * and runs only when the compute thread is enabled.
     */
    protected void recompute() {
        FunctionManager.getInstance().calculateAll(true, true, false);
    }

    public void refresh() {
        if (ComputeThread.isEnabled()) {
            FunctionManager.getInstance().calculateAll(true, false, false);
        }
    }

    /**
     * Clears all panels, functions, the current panel and the result text. With addOneEquation
     * true, it also forgets the file, adds one focused blank panel and ends loading mode. With
     * false, loading mode stays on for the caller to end, as openFile does in its finally block.
     */
    public void newFile(boolean addOneEquation) {
        isFileLoading = true;
        if (addOneEquation) {
            file = null;
        }
        removeAllEquations();
        FunctionManager.getInstance().clear();

        FunctionManager.getInstance().setCurrentEqPanel(null);
        resultTextArea.setText("");

        if (addOneEquation) {
            insertEquation("", true, null, true);
            isFileLoading = false;
        }
    }

    /**
     * Saves the theme index, applies the styling to the current scene, then restarts the
     * application.
     */
    @FXML
    public void handleThemeClassic() {
        Config.getInstance().setTheme(0);
        Util.applyJMetro(MainApplication.getStage().getScene());
        Util.restartApplication();
    }

    @FXML
    public void handleThemeLight() {
        Config.getInstance().setTheme(1);
        Util.applyJMetro(MainApplication.getStage().getScene());
        Util.restartApplication();
    }

    @FXML
    public void handleThemeDark() {
        Config.getInstance().setTheme(2);
        Util.applyJMetro(MainApplication.getStage().getScene());
        Util.restartApplication();
    }

    @FXML
    public void handleEquationEnableAll(ActionEvent event) {
        selectEquations(((CheckBox) event.getSource()).isSelected());
    }

    /**
     * Asks for confirmation first; on any exception the current file is forgotten and the error
     * reported.
     */
    @FXML
    public void handleFileNew() {
        try {
            if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, "Creating new file...Are you sure?",
                    ButtonType.YES, ButtonType.NO)) {
                newFile(true);
                updateTitle();
                FunctionManager.getInstance().calculateAll(true, false, false);
            }
        } catch (Exception e) {
            file = null;
            Util.reportError(e);
        }
    }

    /**
     * A cancelled dialog does nothing; errors raised before the background read starts clear the
     * current file.
     */
    @FXML
    public void handleFileOpen() {
        try {
            File selectedFile = showFileChooser(false, License.fileExtension(), License.productName());
            if (selectedFile == null) {
                // do nothing
            } else {
                openFile(selectedFile);
            }
        } catch (Exception e) {
            file = null;
            Util.reportError(e);
        }
    }

    /**
     * Reuses the current file when it exists and is writable, otherwise asks for a name.
     */
    @FXML
    public void handleFileSave() {
        saveFile(false);
    }

    @FXML
    public void handleFileSaveAs() {
        saveFile(true);
    }

    @FXML
    public void handleEquationAdd() {
        insertEquation("", false, null, true);
    }

    @FXML
    public void handleEquationRemove() {
        removeEquation();
    }

    /**
     * The toggle's state has already changed when this runs, so it reflects the user's new choice.
     */
    @FXML
    public void handleRefresh() {
        if (refresh.isSelected()) {
            recompute();
        } else {
            cancel();
        }
    }

    @FXML
    private void handleHideSetup(ActionEvent e) {
        Util.setVisible(((ToggleButton) e.getSource()).isSelected(), setup);
    }

    @FXML
    private void handleOnTop() {
        Config.getInstance().setAlwaysOnTop(onTop.isSelected());
        MainApplication.getStage().setAlwaysOnTop(onTop.isSelected());
    }

    @FXML
    public void handleHelpNew() {
        License.showWhatsNewBlog();
    }

    @FXML
    public void handleHelpHelp() {
        License.showHelp();
    }

    @FXML
    public void handleHelpForum() {
        License.openURL("https://forum.calcora.example/f3-smart-math-calculator");
    }

    @FXML
    public void handleHelpProduct() {
        License.showProductPage();
    }

    @FXML
    public void handleHelpContact() {
        License.showContact();
    }

    @FXML
    public void handleHelpError() {
        Util.sendErrorLog();
    }

    @FXML
    public void handleHelpUpgrade() {
        License.purchase();
    }

    @FXML
    public void handleHelpSerial() {
        SerialDialog.getInstance().show(false);
    }

    @FXML
    public void handleHelpPrivacy() {
        License.openURL("https://www.calcora.example/graphing-calculator/privacy.htm");
    }

    /**
     * The trial count is pluralised: 1 gives "1 day", while 0 or 3 give "days".
     */
    @FXML
    public void handleHelpAbout() {
        String edition;
        if (License.isTrialEdition()) {
            long trialDaysRemaining = License.getTrialDaysRemaining();
            edition = "Trial Edition (" + trialDaysRemaining + " day" + (trialDaysRemaining == 1 ? "" : "s") + ")";
        } else {
            edition = License.getEdition();
        }
        String about = License.productName() + "\nVersion " + License.version() + "\n" + Config.getInstance().getSerialNumber() +
                "\n" + edition + "\nwww.calcora.example" + "\nCopyright (c) 2007-2020\nCalcora Company - Dr. Alex Sample";
        Util.showMessageDialog(Alert.AlertType.INFORMATION, about);
    }

    /**
     * Reads the file on a new thread so the FX thread stays responsive. A failure clears the
     * current file and is reported on the FX thread, and a recompute is queued whether or not the
     * read succeeded.
     */
    public void openFile(final File newfile) {
        new Thread(() -> {
            try {
                openFile(newfile, true);
            } catch (Exception e) {
                file = null;
                Platform.runLater(() -> Util.reportError(e));
            }
            Platform.runLater(() -> getInstance().recompute());
        }).start();
    }

    /**
     * Reads the file one character at a time, and each '\n' ends one equation. Each equation is
     * appended after the current last panel, and only the first gets focus. Text after the final
     * newline becomes a panel only if it is not blank, and an empty file yields one blank panel.
     * For "a=1\nb=2", "a=1" is added in the loop and "b=2" at the end.
     */
    public void openFile(File file, boolean setCurrentFile) throws IOException, ClassNotFoundException {
        System.out.println("Opening file: " + file + " ...");
        // The file is forgotten before clearing, so the title shows only the product name while
        // loading, and newFile(false) leaves loading mode on.
        this.file = null;
        newFile(false);
        getInstance().updateTitle();

        try {
            FileInputStream fis = new FileInputStream(file);
            Reader in = new InputStreamReader(fis, StandardCharsets.UTF_8);

            ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
            int c = in.read();
            StringBuilder s = new StringBuilder();
            boolean focusNextEq = true;
            while (c != -1) {
                if (c == '\n') {
                    // Passing the last panel with after=true keeps the file's line order; the
                    // first panel, with the list empty, falls back to index 0 and is appended.
                    insertEquation(s.toString(), true, eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1), focusNextEq);
                    focusNextEq = false;
                    s = new StringBuilder();
                } else {
                    s.append((char) c);
                }
                c = in.read();
            }
            in.close();

            if (eqPanels.isEmpty()) {
                insertEquation("", true, null, true);
            } else if (!s.toString().trim().isEmpty()) {
                insertEquation(s.toString(), true, eqPanels.get(eqPanels.size() - 1), focusNextEq);
            }

            // The temp file passes false, so it never becomes the current document or joins the
            // recent-files list.
            if (setCurrentFile) {
                this.file = file;
                Config.getInstance().addFile(file.getAbsolutePath());
                getInstance().updateTitle();
            }
        } finally {
            // Loading mode ends even when reading fails, so later edits are processed again.
            isFileLoading = false;
        }
        Platform.runLater(this::focusFirstEnabledEqPanel);
    }

    /**
     * Makes the first checked panel current and focuses it; if none is checked, the first panel
     * becomes current without focus, so at least one panel must exist.
     */
    protected void focusFirstEnabledEqPanel() {
        for (EquationPanel eqPanel : FunctionManager.getInstance().getEqPanels()) {
            if (eqPanel.getEqCheckBox().isSelected()) {
                FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
                updateCurrentEquationGUI();
                eqPanel.getEqTextFieldCurrent().requestFocus();
                break;
            }
        }
        if (FunctionManager.getInstance().getCurrentEqPanel() == null) {
            FunctionManager.getInstance().setCurrentEqPanel(FunctionManager.getInstance().getEqPanels().get(0));
        }
    }

    /**
     * Does nothing here; focusFirstEnabledEqPanel calls it after changing the current panel.
     */
    protected void updateCurrentEquationGUI() {
    }

    /**
     * Keeps trying until the save succeeds. The chooser is shown for Save As, an untitled
     * document, or a file that cannot be written, including one that no longer exists. Cancelling
     * returns without saving, a failed write with the chooser shown reports the error and asks
     * again, and a failed write without it reports and returns.
     */
    public void saveFile(boolean saveAs) {
        boolean saved = false;
        boolean showFileChooser = saveAs || (file == null) || !file.canWrite();
        while (!saved) {
            if (showFileChooser) {
                File selectedFile = showFileChooser(true, License.fileExtension(), License.productName());
                if (selectedFile == null) {
                    return;
                } else {
                    // The file is replaced before writing, so after a failed write it still names
                    // the chosen file.
                    file = selectedFile;
                }
            }

            try {
                saveFile(file);
                saved = true;

                Config.getInstance().addFile(file.getAbsolutePath());
                updateTitle();

            } catch (Exception e) {
                saved = false;
                Util.reportError(e);
                if (!showFileChooser) {
                    return;
                }
            }
        }
    }

    /**
     * Writes field 1 of every panel, each followed by "\n", so the output ends with a newline and
     * openFile finds no trailing text.
     */
    public void saveFile(File file) throws IOException {
        if (Util.DEBUG) {
            System.out.println("Saving file: " + file + " ...");
        }
        StringBuilder s = new StringBuilder();
        for (EquationPanel eqPanel : FunctionManager.getInstance().getEqPanels()) {
            s.append(eqPanel.getEqTextField(1).getText()).append("\n");
        }

        // The target is created or overwritten in full.
        FileOutputStream fos = new FileOutputStream(file);
        Writer out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
        out.write(s.toString());
        out.close();
    }

    public TextArea getResultTextArea() {
        return resultTextArea;
    }

    /**
     * Runs on the FX thread. With no current panel the result is cleared; with a panel but no
     * current graph, the old text stays and only the caret moves to the start.
     */
    public void updateMainResult() {
        Platform.runLater(() -> {
            EquationPanel currentEqPanel = FunctionManager.getInstance().getCurrentEqPanel();
            if (currentEqPanel != null) {
                Function currentGraph = FunctionManager.getInstance().getCurrentGraph();
                if (currentGraph != null) {
                    resultTextArea.setText(currentGraph.getResultStr());
                }
                resultTextArea.positionCaret(0);
            } else {
                resultTextArea.clear();
            }
        });
    }

    /**
     * Handles changes reported by an equation panel; while loading, all events are ignored.
     * Otherwise it first makes sure a trailing blank panel exists and computing is on, then focus
     * only changes the current panel when it differs. A check mark recalculates everything, and
     * key presses recalculate with the third flag true only for Enter.
     */
    public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {
        // do not check for changes while the file is loading...
        if (isFileLoading) {
            return;
        }

        insertBlankEquationAndEnableComputeThread();

        switch (event) {
            case GAINED_FOCUS:
                if (FunctionManager.getInstance().getCurrentEqPanel() != eqPanel) {

                    // change the current eq panel
                    FunctionManager.getInstance().setCurrentEqPanel(eqPanel);

                    updateMainResult();
                }
                break;
            case CHECK_MARK:
                FunctionManager.getInstance().calculateAll(true, false, false);
                break;
            case ENTER_PRESSED:
            case KEY_PRESSED:
                FunctionManager.getInstance().calculateAll(false, false, event == DialogEvent.ENTER_PRESSED);
                break;
            default:
                break;
        }
    }

    /**
     * Each call starts a new thread and replaces the saveThread reference. The first save happens
     * after the first 10 000 ms sleep.
     */
    public void startSaveTempFileThread() {
        // create a thread that backs up the equations to a temp file every 10 seconds
        saveThread = new Thread("Calcora TempFile Save") {
            public void run() {
                System.out.println("Save Temp File Thread started...");
                while (true) {
                    try {
                        sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends the loop; one that arrives while
                        // saving leaves the interrupt flag set, so the next sleep throws at once
                        // and the loop still ends.
                        break;
                    }
                    saveTempFile();
                }
            }
        };
        saveThread.start();
    }

    /**
     * Stops the periodic thread, then writes a last copy on the caller's thread, which happens
     * even if no thread was started.
     */
    public void stopSaveTempFileThread() {
        if (saveThread != null) {
            saveThread.interrupt();
        }
        saveTempFile();
    }

    /**
     * Uses a fixed file name in the application data folder; errors are only printed, so a failed
     * backup never interrupts the user.
     */
    private void saveTempFile() {
        try {
            String tmpFile = Util.getAppDataDir() + "Temp Saved.smc";
            File file = new File(tmpFile);
            saveFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the backup without making it the current document, or starts a blank document when
     * none exists. Computing is then enabled and a recompute queued, whatever the outcome.
     */
    public void openTempFile() {
        try {
            String tmpFile = Util.getAppDataDir() + "Temp Saved.smc";
            File file = new File(tmpFile);
            if (file.exists()) {
                openFile(file, false);
            } else {
                System.out.println("Temp File does not exist: " + tmpFile);
                newFile(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComputeThread.setEnabled(true);
        Platform.runLater(() -> getInstance().recompute());
    }

    /**
     * The counter is advanced before use, so the first call shows index 1, "2*5.1"; with 16
     * examples, 15 plus one reaches 16 and wraps to 0, "10+5". A current panel must exist.
     */
    protected void showExample() {
        String[] examples = {"10+5", "2*5.1", "10/3", "5^2", "2^3", "sin(90)", "asin(1)", "log(100)", "\u221A25"
                , "rootn(3, 8)", "(3+(5*2))/2", "min(100, 55)", "x=12", "my_variable=2+3", "5+x", "3*x-2*y"};
        exampleCounter++;
        if (exampleCounter >= examples.length) {
            exampleCounter = 0;
        }
        String txt = examples[exampleCounter];

        FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().setText(txt);

    }

    @FXML
    private void handleFilePrintEquations() {
        // Returns without printing when the edition check reports the feature as limited.
        if (License.isLimitedEdition(License.Feature.PRINT_EQUATIONS, false)) {
            return;
        }

        ArrayList<EquationPanel> list = FunctionManager.getInstance().getEqPanels();
        int n = list.size();
        // One row per panel: its current equation text and the text of its result field.
        Object[][] data = new Object[n][2];
        for (int i = 0; i < n; i++) {
            data[i][0] = list.get(i).getEqTextFieldCurrent().getText();
            data[i][1] = list.get(i).getEqResultTextField().getText();
        }

        try {
            JTable table = new JTable(new DefaultTableModel(data, new String[]{"a", "b"}));

            table.setSize(2000, 2000);
            autoResizeTable(table, true);

            PrinterJob job = PrinterJob.getPrinterJob();
            // Nothing is printed when the user cancels the print dialog.
            if (job.printDialog()) {
                Util.printTable(table, job, null);
            }
        } catch (Exception e1) {
            Util.reportError(e1);
        }
    }

    /**
     * Auto resize the specified table. <p/>
     * <p/>
     * This method will resize the specified table/column to display the data in
     * the table, including the column header. A padding of 5 pixels is added to
     * the width of each column.
     *
     * @param aTable a Jtable
     */
    private static int autoResizeTable(JTable aTable, boolean includeColumnHeaderWidth) {
        return autoResizeTable(aTable, includeColumnHeaderWidth,
                DEFAULT_COLUMN_PADDING);
    }

    /**
     * Auto resize the specified table. A column padding option is provided.
     *
     * @param aTable                   a JTable
     * @param includeColumnHeaderWidth ignored; the width of the header is always considered
     * @param columnPadding            No of pixels to pad the column width
     * @return the width of the table
     * @see #autoResizeTable(JTable, boolean)
     */
    private static int autoResizeTable(JTable aTable, boolean includeColumnHeaderWidth, int columnPadding) {
        int columnCount = aTable.getColumnCount();
        int tableWidth = 0;
        Dimension cellSpacing = aTable.getIntercellSpacing();

        if (columnCount > 0) {
            int[] columnWidth = new int[columnCount];
            // Get maximum width of column data
            for (int i = 0; i < columnCount; i++) {
                columnWidth[i] = getMaxColumnWidth(aTable, i,
                        true, columnPadding);
                tableWidth += columnWidth[i];
            }
            // n columns have n-1 gaps: widths 120 and 80 with spacing 1 give 201.
            tableWidth += ((columnCount - 1) * cellSpacing.width);

            // Set the size of table header
            JTableHeader tableHeader = aTable.getTableHeader();
            Dimension headerDim = tableHeader.getPreferredSize();
            headerDim.width = tableWidth;
            tableHeader.setPreferredSize(headerDim);

            // Compute the size of table. Table width + table header height
            Dimension interCellSpacing = aTable.getIntercellSpacing();
            Dimension dim = new Dimension();
            int rowHeight = aTable.getRowHeight();
            // A zero row height is replaced with 16 pixels for the height estimate.
            if (rowHeight == 0) {
                rowHeight = 16;
            }
            dim.height = headerDim.height + ((rowHeight + interCellSpacing.height)
                    * aTable.getRowCount());
            dim.width = tableWidth;

            TableColumn tableColumn;
            TableColumnModel tableColumnModel = aTable.getColumnModel();

            // Change the column sizes to fit to max width
            int totalWidth = 0;
            for (int i = 0; i < columnCount; i++) {
                tableColumn = tableColumnModel.getColumn(i);
                tableColumn.setWidth(columnWidth[i]);
                totalWidth += columnWidth[i];
            }

            // The width set here is the sum of the column widths without the gaps, while the value
            // returned includes them.
            aTable.setSize(totalWidth, 100);
            aTable.invalidate();
            aTable.repaint();
        }
        return tableWidth;
    }

    /**
     * Find the maximum width required to display the data in this table
     * column.
     *
     * @param aTable                   a JTable
     * @param columnNo                 column number
     * @param includeColumnHeaderWidth Indicating whether the header width is considered
     * @param columnPadding            No of pixels of padding
     * @return the max width
     */
    private static int getMaxColumnWidth(JTable aTable, int columnNo,
                                         boolean includeColumnHeaderWidth, int columnPadding) {
        TableColumn column = aTable.getColumnModel().getColumn(columnNo);

        // Get width of column header
        int maxWidth = 0;
        if (includeColumnHeaderWidth) {
            TableCellRenderer headerRenderer = column.getHeaderRenderer();

            // A custom header renderer is measured by its text width when it is a text component,
            // otherwise by its preferred width.
            if (headerRenderer != null) {
                // Header renderer is supplied by developer
                Component comp = headerRenderer.getTableCellRendererComponent(aTable,
                        column.getHeaderValue(), false, false, 0, columnNo);
                if (comp instanceof JTextComponent) {
                    JTextComponent jtextComp = (JTextComponent) comp;
                    String text = jtextComp.getText();
                    Font font = jtextComp.getFont();
                    FontMetrics fontMetrics = jtextComp.getFontMetrics(font);
                    maxWidth = SwingUtilities.computeStringWidth(fontMetrics,
                            text);
                } else {
                    maxWidth = comp.getPreferredSize().width;
                }
            } else {
                // Just consider the default header renderer
                try {
                    String headerText = (String) column.getHeaderValue();
                    JLabel defaultLabel = new JLabel(headerText);
                    Font font = defaultLabel.getFont();
                    FontMetrics fontMetrics = defaultLabel.getFontMetrics(font);
                    maxWidth = SwingUtilities.computeStringWidth(fontMetrics,
                            headerText);
                } catch (ClassCastException ce) {
                    maxWidth = 0;
                }
            }
        }

        int cellWidth = 0;
        // get the maximum width of column data
        for (int i = 0; i < aTable.getRowCount(); i++) {
            TableCellRenderer tableCellRenderer = aTable.getCellRenderer(i,
                    columnNo);
            Component comp = tableCellRenderer.getTableCellRendererComponent(
                    aTable, aTable.getValueAt(i, columnNo), false, false, i, columnNo);
            // Default Swing cell renderers are labels rather than text components, so ordinary
            // cells take the preferred-width branch.
            if (comp instanceof JTextComponent) {
                JTextComponent jtextComp = (JTextComponent) comp;
                String text = jtextComp.getText();
                Font font = jtextComp.getFont();
                FontMetrics fontMetrics = jtextComp.getFontMetrics(font);
                int textWidth = SwingUtilities.computeStringWidth(fontMetrics,
                        text);
                maxWidth = Math.max(maxWidth, textWidth);
            } else {
                cellWidth = comp.getPreferredSize().width;
                maxWidth = Math.max(maxWidth, cellWidth);
            }
        }

        // Padding is added once per column: a widest cell of 95 pixels with padding 5 gives 100.
        return maxWidth + columnPadding;
    }

    public String getGo() {
        return "Recalculate All";
    }

    /**
     * Sets both cancel flags so running calculations can stop before the JVM exits.
     */
    public void exit() {
        System.out.println("Initiating exit...");
        BigMath.setCancel(true);
        ComputeThread.cancel();
        System.exit(0);
    }

    /**
     * Appends a blank panel when the list is empty or the last panel has non-blank text. An
     * insertion is skipped while doNotInsertBlank is pending, which uses one of its counts. The
     * free edition adds none once it already has MAX_FREE_EQ panels. Afterwards computing is
     * enabled and a recompute run if it was off.
     */
    protected void insertBlankEquationAndEnableComputeThread() {
        List<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        EquationPanel lastEqPanel = eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1);

        String lastEqText = lastEqPanel == null ? null : lastEqPanel.getEqTextFieldCurrent().getText();
        // && binds tighter than ||, so an empty list alone is enough to insert.
        if (eqPanels.isEmpty() || lastEqText != null && !lastEqText.trim().equals("")) {
            if (doNotInsertBlank > 0) {
                doNotInsertBlank--;
            } else if (!License.isFreeEdition() || eqPanels.size() < License.MAX_FREE_EQ) {
                insertEquation("", true, lastEqPanel, false);
            }
        }

        if (!ComputeThread.isEnabled()) {
            ComputeThread.setEnabled(true);
            recompute();
        }
    }

    /**
     * Counters reset on the calling thread; the label and bar change later on the FX thread, where
     * progressTime is set again.
     */
    public void initProgressBar(final boolean visible, final String label, final int maxValue) {
        progressMax = maxValue;
        progressValue = 0;
        progressTime = System.currentTimeMillis();

        Platform.runLater(() -> {
            statusLabel.setText(label);
            progressBar.setVisible(visible);
            progressBar.setProgress(0.0);
            progressTime = System.currentTimeMillis();
        });
    }

    /**
     * Counts one unit of work. The bar is updated only when the new fraction is more than 1% ahead
     * of the shown value and over 100 ms have passed. With progressMax 1000, call 5 gives 0.005
     * and is skipped, while call 12 gives 0.012 and can be shown. Each update also switches the
     * refresh toggle on.
     */
    public void progress() {
        progressValue++;
        final double value = (double) progressValue / progressMax;
        if (value - progressBar.progressProperty().get() > 0.01 && System.currentTimeMillis() - progressTime > 100) {
            Platform.runLater(() -> {
                if (!getInstance().isToggleRefresh()) {
                    Platform.runLater(() -> getInstance().toggleRefresh(true));
                }
                progressBar.setProgress(value);
                progressTime = System.currentTimeMillis();
            });
        }
    }

    /**
     * Title is "name - product" for a saved document, or the product name alone, and is only set
     * once the application instance exists.
     */
    public void updateTitle() {
        if (MainApplication.getInstance() != null) {
            Platform.runLater(() -> MainApplication.getStage().setTitle((file == null ? "" : (file.getName() + " - ")) + License.productName()));
        }
    }

    public void cancel() {
        ComputeThread.cancel();
    }

    public boolean isFileLoading() {
        return isFileLoading;
    }

    /**
     * With append true the text is added to the label's current text at the time the FX thread
     * runs the update.
     */
    public void setStatus(String status, boolean append) {
        Platform.runLater(() -> statusLabel.setText(append ? statusLabel.getText() + status : status));
    }

    public void setStatus(String status) {
        setStatus(status, false);
    }

    /**
     * Shows up to four recent files as "1. name" and so on, stopping at the first empty entry; if
     * the first entry is empty, the menus are left as they are.
     */
    public void updateRecentFilesMenus() {
        if (Config.getInstance().getFile(0).isEmpty()) {
            return;
        }

        MenuItem[] recentFileMenuItems = new MenuItem[]{recentFile1, recentFile2, recentFile3, recentFile4};
        recentFileSeparator.setVisible(true);
        for (int i = 0; i < 4; i++) {
            // A separate effectively-final copy of i is needed for the action lambda.
            int fileIndex = i;
            String filePath = Config.getInstance().getFile(i);
            if (filePath.isEmpty()) {
                break;
            }
            File file = new File(filePath);
            MenuItem fileShortcutMenu = recentFileMenuItems[i];
            fileShortcutMenu.setText(i + 1 + ". " + file.getName());
            fileShortcutMenu.setVisible(true);

            // A file that no longer exists is removed from the list, and openFile is still called,
            // so its failure is reported.
            fileShortcutMenu.setOnAction(event -> {
                if (!file.exists()) {
                    Config.getInstance().removeFile(fileIndex);
                }
                openFile(file);
            });
        }
    }

    public void resetAllSettings() {
    }

    /**
     * Shows the review prompt and then ends the JVM.
     */
    private static void promptAppStoreReviewAndExit() {
        License.promptAppStoreReview();
        System.exit(0);
    }
}
