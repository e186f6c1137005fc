/*
 * Static helpers shared across the program: the number formatter built from Config, theme styling,
 * alerts that work from any thread, restarting, saving at shutdown and sending the log file in the
 * background. Config must be initialized before the formatter, theme or save helpers are used.
 */
package soltevan.calculator.util;

import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.prefs.BackingStoreException;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import javax.swing.JTable;

import jfxtras.styles.jmetro.JMetro;
import jfxtras.styles.jmetro.JMetroStyleClass;
import jfxtras.styles.jmetro.Style;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;
import soltevan.etc.oneinstance.OneInstance;

public class Util {

public static final boolean DEBUG = false;

/**
 * null until updateDecimalFormatter runs. FunctionManager clones it for each computation.
 */
private static DecimalFormat formatter;

public static Locale getDefaultLocale()
{
	return Locale.getDefault();
}

// the number format, grouping and decimal places chosen in the settings
public static void updateDecimalFormatter()
{
	Config config = Config.getInstance();
	int format = config.getNumberFormat();
	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
	// Formats 0 and 1 use a point as the decimal separator, and formats 2 and 3 use a comma.
	symbols.setDecimalSeparator(format < 2 ? '.' : ',');
	// Character 160 is the no-break space, used by formats 1 and 2.
	symbols.setGroupingSeparator(format == 0 ? ',' : format == 3 ? '.' : (char)160);
	formatter = new DecimalFormat("#,##0", symbols);
	formatter.setRoundingMode(RoundingMode.HALF_UP);
	formatter.setGroupingUsed(config.isComma());
	boolean limit = config.isLimitDecimalPlaces();
	// Without a limit the fraction digits are unbounded, so no digits are cut.
	formatter.setMaximumFractionDigits(limit ? config.getDecimalPlaces() : Integer.MAX_VALUE);
	// A minimum equal to the maximum pads with zeros, so 10 fixed places turn 0.5 into
	// 0.5000000000.
	formatter.setMinimumFractionDigits(limit && config.isFixDecimalPlaces() ? config.getDecimalPlaces() : 0);
}

public static DecimalFormat getFormatter()
{
	return formatter;
}

public static void applyJMetro(Scene scene)
{
	int theme = Config.getInstance().getTheme();
	// Theme 0 keeps the default JavaFX look, and themes 1 and 2 apply the JMetro light or dark
	// style.
	if (theme != 0) {
		new JMetro(scene, theme == 1 ? Style.LIGHT : Style.DARK);
		scene.getRoot().getStyleClass().add(JMetroStyleClass.BACKGROUND);
	}
}

// starts the program again with the same command and ends this one
public static void restartApplication()
{
	try {
		saveState();
		OneInstance.getInstance().unregister();
		ProcessHandle.Info info = ProcessHandle.current().info();
		List<String> command = new ArrayList<String>();
		// Throws NoSuchElementException when the platform does not report the command, and the
		// catch below turns that into an error dialog.
		command.add(info.command().get());
		command.addAll(List.of(info.arguments().orElse(new String[0])));
		// inheritIO makes the new process share this process's console.
		new ProcessBuilder(command).inheritIO().start();
		System.exit(0);
	}
	catch (Exception e) {
		reportError(e);
	}
}

public static void reportError(Throwable e)
{
	e.printStackTrace();
	if (Platform.isFxApplicationThread()) {
		showMessageDialog(Alert.AlertType.ERROR, e.toString());
	}
	else {
		Platform.runLater(() -> showMessageDialog(Alert.AlertType.ERROR, e.toString()));
	}
}

public static void reportErrorAndWait(Throwable e)
{
	// On the JavaFX thread the dialog already blocks, so it is shown directly. Waiting there
	// through runLater would never finish, because the task could not run.
	if (Platform.isFxApplicationThread()) {
		reportError(e);
	}
	else {
		FutureTask<Void> task = new FutureTask<Void>(() -> reportError(e), null);
		Platform.runLater(task);
		try {
			// Blocks the calling thread until the dialog is closed.
			task.get();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

// returns the button pressed, or null
public static ButtonType showAlertAndWait(Alert.AlertType type, String message, ButtonType... buttons)
{
	// Must run on the JavaFX thread. With no buttons given, the Alert supplies its default buttons
	// for the type.
	Alert alert = new Alert(type, message, buttons);
	alert.setTitle(License.productName());
	alert.setHeaderText(null);
	Stage stage = MainApplication.getStage();
	// The alert is owned by the main window only while that window is shown, so alerts raised
	// before it appears still display.
	if (stage != null && stage.isShowing()) {
		alert.initOwner(stage);
	}
	// null when the dialog is closed without pressing a button.
	return alert.showAndWait().orElse(null);
}

public static void showMessageDialog(Alert.AlertType type, String message)
{
	showAlertAndWait(type, message);
}

public static void setVisible(boolean visible, Node node)
{
	node.setVisible(visible);
	// Unmanaged nodes are left out of layout, so a hidden node takes no space.
	node.setManaged(visible);
}

// the program's data folder, ending with a separator
public static String getAppDataDir()
{
	File dir = new File(System.getProperty("user.home"), ".SmartMathCalculator");
	// Creates the folder on each call if it is missing, so callers can write into it directly.
	dir.mkdirs();
	return dir.getPath() + File.separator;
}

public static void addShutdownThread()
{
	Runtime.getRuntime().addShutdownHook(new Thread(() -> {
		try {
			// Runs on every normal JVM exit, including System.exit, so the settings are flushed
			// however the program ends normally.
			saveState();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}));
}

// saves the lines to the temp file and the settings, for the next start
private static void saveState() throws BackingStoreException
{
	if (MainPanel.getInstance() != null) {
		MainPanel.getInstance().stopSaveTempFileThread();
	}
	// Marks the run as ended normally before the settings are flushed to the store.
	Config.getInstance().setLastRunSuccessful(true);
	Config.getInstance().flush();
}

public static void installTaskbarIcon()
{
	if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
		Taskbar.getTaskbar().setIconImage(Toolkit.getDefaultToolkit().getImage(
				Util.class.getResource("/soltevan/calculator/icons/mainBig.png")));
	}
}

// prints the table with a job whose print dialog was already shown
public static void printTable(JTable table, PrinterJob job, String header) throws PrinterException
{
	// FIT_WIDTH scales the table to the page width. The header, when given, is a MessageFormat
	// pattern, so {0} in it becomes the page number.
	job.setPrintable(table.getPrintable(JTable.PrintMode.FIT_WIDTH,
			header == null ? null : new MessageFormat(header), null));
	job.print();
}

public static void resetAllSettings()
{
	if (ButtonType.YES == showAlertAndWait(Alert.AlertType.CONFIRMATION,
			"Reset all settings to their defaults and restart?", ButtonType.YES, ButtonType.NO)) {
		try {
			// The restarted program reads every setting from the store, where the removed keys
			// have reverted to their defaults.
			Config.getInstance().reset();
			restartApplication();
		}
		catch (Exception e) {
			reportError(e);
		}
	}
}

// posts the log file to the maker's form and tells the user whether it went
public static void sendErrorLog()
{
	new Thread(() -> {
		String result;
		try {
			// Read with the platform's default charset and sent whole.
			String log = new String(Files.readAllBytes(Log.getFile().toPath()));
			String form = "subject=" + URLEncoder.encode(License.productName() + " " + License.version() + " error log",
					StandardCharsets.UTF_8) + "&log=" + URLEncoder.encode(log, StandardCharsets.UTF_8);
			HttpURLConnection connection = (HttpURLConnection)new URL(License.FORM_POST_URL).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			// Any status other than 200 is reported as a failure together with its code.
			result = code == HttpURLConnection.HTTP_OK ? null : "HTTP " + code;
		}
		catch (Exception e) {
			result = e.toString();
		}
		String message = result == null ? "The error log was sent. Thank you!"
				: "The error log could not be sent:\n" + result;
		// The outcome is shown from the JavaFX thread, whether the send worked or not.
		Platform.runLater(() -> showMessageDialog(Alert.AlertType.INFORMATION, message));
	}, "Send error log").start();
}

// stand-ins for the maker's analytics service, which is not rebuilt: they only write the event to the log
public static void analyticsInit()
{
	System.out.println("Analytics: init");
}

public static void analyticsTrack(String action, String label)
{
	System.out.println("Analytics: " + action + ", " + label);
}

public static void analyticsTrackLimited(String label, boolean flag)
{
	System.out.println("Analytics: limited, " + label + ", " + flag);
}

}
