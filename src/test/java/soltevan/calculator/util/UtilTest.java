/*
 * Tests Config and the Util helpers: number formatting for every format and decimal-place setting,
 * settings and file history that survive a new init while reset keeps the licence, output reaching
 * the log, the update check against a local version file and the message shown when an error log
 * is not sent. The formatting and Config tests need no window. The others start the program
 * through TestApp, because they rely on its dialogs or log.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import soltevan.calculator.TestApp;

public class UtilTest {

@Test
void numberFormats() throws Exception
{
	Config.init();
	Config config = Config.getInstance();
	BigDecimal n = new BigDecimal("-5000000.015");
	// setComma(true) turns grouping on. Formats 0 to 3 use comma, no-break space, no-break space
	// and dot for groups, with a dot, dot, comma and comma as the decimal sign.
	String[] expected = { "-5,000,000.015", "-5\u00a0000\u00a0000.015", "-5\u00a0000\u00a0000,015", "-5.000.000,015" };
	config.setComma(true);
	for (int i = 0; i < 4; i++) {
		config.setNumberFormat(i);
		Util.updateDecimalFormatter();
		assertEquals(expected[i], Util.getFormatter().format(n));
	}
	config.setComma(false);
	config.setFixDecimalPlaces(true);
	config.setDecimalPlaces(2);
	Util.updateDecimalFormatter();
	// Format 3 is still selected, so with grouping off only the decimal comma is left. Fixing 2
	// places alone does not cut the three decimals.
	assertEquals("-5000000,015", Util.getFormatter().format(n));
	config.setLimitDecimalPlaces(true);
	Util.updateDecimalFormatter();
	// Limiting to 2 places rounds .015 up to ,02. With 4 places it pads to ,0150.
	assertEquals("-5000000,02", Util.getFormatter().format(n));
	config.setDecimalPlaces(4);
	Util.updateDecimalFormatter();
	assertEquals("-5000000,0150", Util.getFormatter().format(n));
	// Restores the defaults for the other tests, and the formatter has to be rebuilt to follow
	// them.
	config.reset();
	Util.updateDecimalFormatter();
}

@Test
void settingsSurviveNewInitAndResetKeepsLicence() throws Exception
{
	Config.init();
	String userID = Config.getInstance().getUserID(false);
	Config.getInstance().setPrecision(42);
	for (String file : new String[] { "a", "b", "c", "a", "d", "e" }) {
		// A file added again moves to the front, and the history holds at most four: a, b, c, a,
		// d, e ends as [e, d, a, c], b having dropped off. Removing index 1 leaves [e, a, c], so
		// slot 3 is empty.
		Config.getInstance().addFile(file);
	}
	Config.getInstance().removeFile(1);
	Config.init();
	Config config = Config.getInstance();
	assertEquals(42, config.getPrecision());
	assertEquals("e a c ", config.getFile(0) + " " + config.getFile(1) + " " + config.getFile(2) + " " + config.getFile(3));
	assertEquals(userID, config.getUserID(false));
	// reset brings precision back to 30 and clears the history but keeps the user ID.
	config.reset();
	assertEquals(30, config.getPrecision());
	assertEquals("", config.getFile(0));
	assertEquals(userID, config.getUserID(false));
}

@Test
void logFileReceivesWhatIsPrinted() throws Exception
{
	// Started so that the program's logging is running. The file is read right after printing, so
	// both streams must reach it at once.
	TestApp.start();
	String mark = "log test " + System.nanoTime();
	System.out.println(mark + " out");
	System.err.println(mark + " err");
	String log = Files.readString(Log.getFile().toPath());
	assertTrue(log.contains(mark + " out") && log.contains(mark + " err"));
}

@Test
void updaterTellsOfNewerVersionOnly() throws Exception
{
	TestApp.start();
	Path file = Files.createTempFile("version", ".txt");
	// A file URI lets the version file be changed locally between checks.
	License.UPDATE_URL = file.toUri().toString();
	Files.writeString(file, "99.0");
	Updater.download();
	assertTrue(TestApp.answerDialog("No").contains("99.0 is out"));
	Files.writeString(file, "1.0");
	Updater.download();
	// A dialog that never comes cannot be polled for, so the test waits a fixed time and then
	// checks that none is showing.
	Thread.sleep(1000);
	assertFalse(TestApp.call(() -> Window.getWindows().stream()
			.anyMatch(window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane)));
}

@Test
void reportErrorTellsWhenNotSent()
{
	TestApp.start();
	// The test expects the send to fail here and the program to say so in a dialog.
	TestApp.run(Util::sendErrorLog);
	assertTrue(TestApp.answerDialog("OK").contains("could not be sent"));
}

}
