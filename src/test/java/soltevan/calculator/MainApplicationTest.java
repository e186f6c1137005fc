/*
 * Tests the running calculator from outside through TestApp, which starts it once before all
 * tests: each test acts on the stage, menus, toggles and dialogs on the FX thread and then polls
 * until the expected text, config value or file shows up. The helpers read the current text of
 * each line, rebuild the lines of a new file and find toggle buttons by their label. The program,
 * its Config and its file history are shared by every test, so a test that changes a setting puts
 * it back before it ends.
 */
package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.application.Platform;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Mac;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;

class MainApplicationTest {

@BeforeAll
static void start()
{
	TestApp.start();
}

/**
 * One entry per equation panel, in panel order, read on the FX thread so that the list is not
 * changed while it is read.
 */
static List<String> lines()
{
	return TestApp.call(() -> FunctionManager.getInstance().getEqPanels().stream()
			.map(eqPanel -> eqPanel.getEqTextFieldCurrent().getText()).collect(Collectors.toList()));
}

/**
 * Needs at least one text, since the first is written into the panel that newFile leaves. The
 * others are inserted after that panel from the last to the second, so each insert pushes the
 * earlier ones down. For example, ("a", "b", "c") gives [_, c], then [_, b, c], then [a, b, c].
 * The save check below bears out this order for two lines.
 */
static void setLines(String... lines)
{
	TestApp.run(() -> {
		MainPanel.getInstance().newFile(true);
		EquationPanel eqPanel = FunctionManager.getInstance().getEqPanels().get(0);
		for (int i = lines.length - 1; i > 0; i--) {
			MainPanel.getInstance().insertEquation(lines[i], true, eqPanel, false);
		}
		eqPanel.getEqTextFieldCurrent().setText(lines[0]);
	});
}

/**
 * Finds the first toggle button anywhere under the root whose text matches. When none matches,
 * get() throws, and TestApp.call turns that into a RuntimeException.
 */
static ToggleButton toggle(String text)
{
	return TestApp.call(() -> (ToggleButton)MainApplication.getStage().getScene().getRoot().lookupAll(".toggle-button").stream()
			.filter(node -> text.equals(((ToggleButton)node).getText())).findFirst().get());
}

@Test
void startOpensTheMainWindowAndKeepsItsSize()
{
	assertTrue(TestApp.call(() -> MainApplication.getStage().getTitle()).endsWith("Smart Math Calculator"));
	TabPane setup = (TabPane)MainApplication.getStage().getScene().lookup(".tab-pane");
	assertEquals(List.of("Keypad", "Library", "Settings"),
			TestApp.call(() -> setup.getTabs().stream().map(tab -> tab.getText()).collect(Collectors.toList())));
	TestApp.run(() -> MainApplication.getStage().setWidth(777));
	// TestApp.run has waited for the FX task, so Config is expected to have taken the new stage
	// width by the time run returns.
	assertEquals(777, Config.getInstance().getWidth());
}

@Test
void filesAreSavedOpenedAndRemembered(@TempDir Path dir) throws Exception
{
	File file = dir.resolve("test.smc").toFile();
	setLines("x=12", "5+x");
	TestApp.run(() -> {
		try {
			MainPanel.getInstance().saveFile(file);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	});
	assertTrue(Files.readString(file.toPath()).startsWith("x=12\n5+x\n"));

	// Posted with runLater and not TestApp.run, so the test thread stays free to answer the
	// confirmation dialog instead of waiting on a task that cannot end until the dialog closes.
	Platform.runLater(MainPanel.getInstance()::handleFileNew);
	assertEquals("Creating new file...Are you sure?", TestApp.answerDialog("Yes"));
	TestApp.waitFor(() -> lines().equals(List.of("")));

	MainPanel.getInstance().openFile(file);
	TestApp.waitFor(() -> lines().size() > 1 && lines().get(1).equals("5+x"));
	// Config's file history holds the most recent file at index 0.
	assertEquals(file.getAbsolutePath(), Config.getInstance().getFile(0));
	TestApp.waitFor(() -> FunctionManager.getInstance().getEqPanels().get(1).getEqResultTextField().getText().equals("17"));

	MainPanel.getInstance().openFile(dir.resolve("missing.smc").toFile());
	assertTrue(TestApp.answerDialog("OK").contains("missing.smc"));
	// A missing file shows an error naming it and must not leave the panel marked as loading.
	assertFalse(TestApp.call(MainPanel.getInstance()::isFileLoading));
}

@Test
void aSecondStartHandsItsFileToTheFirst(@TempDir Path dir) throws Exception
{
	Path file = dir.resolve("second.smc");
	Files.writeString(file, "2*5.1\n");
	// A fresh OneInstance tries to bind the port derived from MainApplication's class name, which
	// the running program already holds, so it sends the file as an argument to the program. false
	// is the answer of the program's listeners. If the port were free, register would return true,
	// and a connection that gets no answer also gives true, so both would fail this check.
	assertFalse(new OneInstance().register(MainApplication.class, new String[] { file.toString() }));
	TestApp.waitFor(() -> lines().get(0).equals("2*5.1"));
}

@Test
void linesAreAutoSavedAndRestored()
{
	setLines("10+5");
	// The test expects that stopping the save thread leaves "10+5" in the temp file, because
	// openTempFile after a new file must bring it back.
	TestApp.run(MainPanel.getInstance()::stopSaveTempFileThread);
	TestApp.run(() -> MainPanel.getInstance().newFile(true));
	TestApp.run(MainPanel.getInstance()::openTempFile);
	TestApp.waitFor(() -> lines().get(0).equals("10+5"));
}

@Test
void themesApplyJMetro()
{
	Scene scene = TestApp.call(() -> new Scene(new Pane()));
	Config.getInstance().setTheme(2);
	TestApp.run(() -> Util.applyJMetro(scene));
	// The config is reset before the check, which reads the stylesheets already set on the scene,
	// not the config.
	Config.getInstance().setTheme(0);
	assertTrue(scene.getStylesheets().stream().anyMatch(sheet -> sheet.contains("dark")));
}

@Test
void alwaysOnTopAndHideSetup()
{
	// Each toggle is fired twice, so the stage and Config end as they started for later tests.
	TestApp.run(() -> toggle("Always on top").fire());
	assertTrue(MainApplication.getStage().isAlwaysOnTop() && Config.getInstance().isAlwaysOnTop());
	TestApp.run(() -> toggle("Always on top").fire());
	assertFalse(Config.getInstance().isAlwaysOnTop());

	TestApp.run(() -> toggle("Setup").fire());
	assertFalse(MainApplication.getStage().getScene().lookup(".tab-pane").isVisible());
	TestApp.run(() -> toggle("Setup").fire());
	assertTrue(MainApplication.getStage().getScene().lookup(".tab-pane").isVisible());
}

@Test
void rateThisAppNeverAsksAgain()
{
	// Turned on first so that the prompt shows even if an earlier run turned it off.
	Config.getInstance().setPromptReviewEnabled(true);
	Platform.runLater(License::promptAppStoreReview);
	assertTrue(TestApp.answerDialog("Never").startsWith("Rate this app"));
	// Polled because the config change is made on the FX thread after the button is pressed.
	TestApp.waitFor(() -> !Config.getInstance().isPromptReviewEnabled());
}

@Test
void macDockIconIsThere()
{
	// The leading slash resolves the path from the classpath root, so Mac serves only as a class
	// to ask.
	assertNotNull(Mac.class.getResource("/soltevan/calculator/icons/mainBig.png"));
}

}
