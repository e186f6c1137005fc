/*
 * Keeps process-wide licensing and platform state in static fields. A product subclass fills these
 * fields and then calls initLicense, which records usage in Config, derives the edition from the
 * stored serial number and, for a trial edition, checks the days left. Feature code calls
 * isLimitedEdition, which lets trial, professional and (unless restricted) standard editions
 * through, and otherwise shows an upgrade prompt, logs the answer through Util and returns true.
 * The show and purchase methods only open fixed URLs in the browser. getOS and getArch cache
 * system properties on first use, and the edition drives precision limits, labels and startup
 * prompts.
 */
package soltevan.calculator.util;

import java.awt.Color;
import java.awt.Desktop;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import soltevan.calculator.gui.SerialDialog;

/**
 * Declared abstract and made only of static members; a subclass such as LicenseSMC supplies
 * product values through the protected fields before initLicense runs.
 */
public abstract class License {

/**
 * Codes held in edition; getEdition and getMaxPrecision treat TRIAL_EDITION and any unknown code
 * like PROFESSIONAL_EDITION through their default branch.
 */
public static final int FREE_EDITION = 1;
public static final int STANDARD_EDITION = 2;
public static final int PROFESSIONAL_EDITION = 3;
public static final int TRIAL_EDITION = 4;

public enum Feature { ADD, PRINT_EQUATIONS, PRECISION, RESOLUTION, TABLE, COPY_GRAPH, SAVE_GRAPH, PRINT_GRAPH, SAVE_OBJ };

public static int MAX_FREE_EQ = 5;
/**
 * Stays 0 until a subclass init assigns it; getMaxPrecision returns it for the free edition.
 */
public static int MAX_PRECISION_FREE;
public static int MAX_PRECISION_STANDARD;

public static final int TRIAL_DAYS = 30;

public static final int WINDOWS = 1;
public static final int MAC = 2;
public static final int LINUX = 3;

public static final String year = "2020";
/**
 * Starts at 0, which matches none of the edition codes, so every isXxxEdition check is false and
 * isPaidEdition is true until updateEdition runs.
 */
protected static int edition;
protected static Version version;
protected static boolean versionMajor;
protected static String productName;
protected static String executableName;
protected static String fileExtension;
protected static String prefix;
protected static String pCode;
protected static String sCode;
protected static String storeID_free;
protected static String storeID_standard;
protected static String storeID_professional;

protected static String UPDATE_URL;
protected static String PRODUCT_URL;
protected static String BUY_URL;
protected static String HELP_URL;
protected static String CONTACT_URL;
protected static String FACEBOOK_URL;
protected static String COMPARE_URL;
protected static String FREE_DOWNLOAD_URL;
protected static String WHATS_NEW_BLOG_URL;

/**
 * -1 means the OS has not been detected yet; getOS fills it in on first call.
 */
private static int OS = -1;
private static String arch = null;
public static final String FORM_POST_URL = "https://www.calcvendor.example/scripts/formmail/formmail.asp";
public static final String FORUM_URL = "https://www.calcvendor.example/graphing-calculator/forum.htm";

private static boolean hasProVersion = false;
private static boolean updateAvailable = false;

public static void openURL(String urlStr)
{
	System.out.println("Opening URL: " + urlStr);
	// Any Throwable, including a URISyntaxException for a malformed string or a failure from a
	// null URL field not yet set by init, goes to Util.reportError, so callers never see an
	// exception.
	try {
		Desktop.getDesktop().browse(new URI(urlStr));
	}
	catch (Throwable t) {
		Util.reportError(t);
	}
}

public static boolean isLimitedEdition(Feature feature, boolean limitForStandardEdition)
{
	return isLimitedEdition(feature, limitForStandardEdition
			? "This feature is only available in Professional Edition." 
			: "This feature is not available in Free Edition.", limitForStandardEdition);
}

public static boolean isLimitedEdition(Feature feature, String msg)
{
	return isLimitedEdition(feature, msg, false);
}

/**
 * The caller must skip the feature when this returns true; that holds whether or not the user
 * chose to upgrade.
 */
public static boolean isLimitedEdition(Feature feature, String msg, boolean limitForStandardEdition)
{
	// allow purchased (trial) edition to test any feature
	if (isTrialEdition() || isProfessionalEdition() || (isStandardEdition() && !limitForStandardEdition)) {
		return false;
	}
	
	// Only an explicit YES opens the purchase page; any other result, including a closed dialog,
	// is tracked as NoBuy.
	if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.INFORMATION, msg + "\n\nWould you like to upgrade?", 
			ButtonType.YES, ButtonType.NO)) {
		Util.analyticsTrack(fileExtension() + "-limited", "YesBuy");
		purchase();
	}
	else {
		Util.analyticsTrack(fileExtension() + "-limited", "NoBuy");
	}
	
	String label = feature + ": " + msg;
	// The same label is reported once with each flag value.
	Util.analyticsTrackLimited(label, true);
	Util.analyticsTrackLimited(label, false);
	return true;
}

public static void showComparePage()
{
	openURL(COMPARE_URL);
}

public static void purchase()
{
	// Purchasing opens the edition comparison page rather than BUY_URL.
	showComparePage();
}

public static void purchaseApp(boolean pro)
{
	String storeID = pro ? storeID_professional : storeID_standard;
	// On Linux no store URL is opened, but the buyapp event is still tracked.
	if (isWinOS()) {
		openURL("ms-windows-store://pdp/?ProductId=" + storeID);
	}
	else if (isMacOS()) {
		openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
	}
	Util.analyticsTrack("buyapp", pro ? "Professional" : "Standard");
}

protected static void initLicense()
{
	// Statistics are updated before the edition is computed, so the isTrialEdition check inside
	// updateUseStatistics sees whatever edition held before this call.
	updateUseStatistics();
	updateEdition();
	if (isTrialEdition()) {
		checkTrialUpdateEdition();
	}
}

public static void updateEdition()
{
	// Reset to free first, so every path that fails to match a serial leaves the free edition.
	edition = FREE_EDITION;
	String serialNumber = Config.getInstance().getSerialNumber();
	// Upper-casing makes the prefix match case-insensitive.
	serialNumber = serialNumber.toUpperCase();
	System.out.println("Serial Number: " + (serialNumber.isEmpty() ? "(none)" : "****"));
	
	// A serial counts only if it is exactly 33 characters long and begins with prefix followed by
	// pCode or sCode.
	if (serialNumber.length() == 33) {
		// The professional code is tested first, so a serial matching both prefixes counts as
		// professional.
		if (serialNumber.startsWith(prefix + pCode)) {
			edition = PROFESSIONAL_EDITION;
			System.out.println("Edition = PROFESSIONAL_EDITION");
		}
		else if (serialNumber.startsWith(prefix + sCode)) {
			edition = STANDARD_EDITION;
			System.out.println("Edition = STANDARD_EDITION");
		}
		else {
			System.out.println("Invalid.");
			// An unrecognised serial is erased from Config so it is not checked again on the next
			// start.
			Config.getInstance().setSerialNumber("");
		}
	}
	else {
		System.out.println("Invalid.");
		Config.getInstance().setSerialNumber("");
	}
	
	if (edition == FREE_EDITION && !serialNumber.isEmpty()) {
		Config.getInstance().setSerialNumber("");
	}
}

public static void showHelp()
{
	openURL(HELP_URL);
}

public static void showProductPage()
{
	openURL(PRODUCT_URL);
}

public static void showContact()
{
	openURL(CONTACT_URL);
}

public static void showFacebook()
{
	openURL(FACEBOOK_URL);
}

public static void showFreeDownloadPage()
{
	openURL(FREE_DOWNLOAD_URL);
}

public static boolean isFreeEdition()
{
	return edition == FREE_EDITION;
}

public static boolean isStandardEdition()
{
	return edition == STANDARD_EDITION;
}

public static boolean isProfessionalEdition()
{
	return edition == PROFESSIONAL_EDITION;
}

public static boolean isPaidEdition()
{
	// Standard and professional count as paid, and so does the unset edition 0.
	return !isFreeEdition() && !isTrialEdition();
}

public static Version version()
{
	return version;
}

public static boolean isVersionMajor()
{
	return versionMajor;
}

public static String productName()
{
	return productName;
}

public static int getOS()
{
	if (OS == -1) {
		String os = System.getProperty("os.name");
		// Any os.name not starting with Windows or Mac, for example FreeBSD, is classed as LINUX.
		if (os.trim().startsWith("Windows")) {
			OS = WINDOWS;
		}
		else if (os.trim().startsWith("Mac")) {
			OS = MAC;
		}
		else {
			OS = LINUX;
		}
	}
	return OS;
}

public static String getOSStr()
{
	int os = getOS();
	if (os == WINDOWS) {
		return "Windows";
	}
	else if (os == MAC) {
		return "Mac";
	}
	else {
		return "Linux";
	}
}

public static String getArch()
{
	if (arch == null) {
		// If the JVM does not set this property, arch stays null and the property is read again on
		// every call.
		arch = System.getProperty("sun.arch.data.model");
	}
	
	return arch;
}

public static boolean isMacOS()
{
	return getOS() == MAC;
}

public static boolean isWinOS()
{
	return getOS() == WINDOWS;
}

public static boolean isLinuxOS()
{
	return getOS() == LINUX;
}

public static String fileExtension()
{
	return fileExtension;
}

public static boolean hasProVersion()
{
	return hasProVersion;
}

public static void setHasProVersion(boolean hasProVersion)
{
	License.hasProVersion = hasProVersion;
}

public static String executableName()
{
	return executableName;
}

public static boolean isUpdateAvailable()
{
	return updateAvailable;
}

public static void updateUseStatistics()
{
	Config config = Config.getInstance();
	config.incrementUsedTotal();
	
	long now = System.currentTimeMillis();
	// The first run ever stamps the trial start date, which getTrialDaysRemaining counts from.
	if (config.getTrialStartDate() == 0) {
		config.setTrialStartDate(now);
	}

	long millsInDay = 24L * 60 * 60 * 1000;
	// Days are whole days since the epoch in UTC. For example, now = 90,000,000 ms gives day 1 and
	// a last use at 80,000,000 ms gives day 0, so the used-days count goes up by one.
	long today = now / millsInDay;
	long lastUsedDay = config.getTrialLastUsedDate() / millsInDay;
	if (today != lastUsedDay) {
		config.incrementUsedDays();
	}
	// The trial path skips this, so checkTrialUpdateEdition can compare now against the previous
	// run's time before it records this one.
	if (!isTrialEdition()) {
		config.setTrialLastUsedDate(now);
	}
}

public static void checkTrialUpdateEdition()
{
	System.out.println("checkTrialUpdateEdition()");
	Config config = Config.getInstance();
	long now = System.currentTimeMillis();
	if (config.getTrialStartDate() == 0) {
		config.setTrialStartDate(now);
	}
	long trialDaysRemaining = getTrialDaysRemaining();
	System.out.println("Trial used days = " + trialDaysRemaining);
	System.out.println("-------------------------------");
	
	// Counts as clock tampering when now is earlier than the last recorded use or when no days are
	// left.
	boolean systemClockManipulated = now < config.getTrialLastUsedDate() || trialDaysRemaining <= 0;
	// A start date in the future pushes remaining above TRIAL_DAYS. For example, a start 2 days
	// ahead gives 30 - (-2) = 32, which falls into the expired branch.
	if (trialDaysRemaining <= TRIAL_DAYS && !systemClockManipulated) {
		// Warnings appear only when 1, 2 or 3 days remain and do not exit; with 20 days left
		// nothing is shown.
		if (trialDaysRemaining <= 1) {
			showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial will end tomorrow!", false);
		}
		else if (trialDaysRemaining <= 2) {
			showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial will end in 2 days!", false);
		}
		else if (trialDaysRemaining <= 3) {
			showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial will end in 3 days!", false);
		}
		// The last-used time is recorded only while the trial is still valid.
		config.setTrialLastUsedDate(now);
	}
	else {
		if (systemClockManipulated) {
			// Replaces the stored start date with a fixed value, so later runs compute their
			// remaining days from it instead of from the real start.
			Config.getInstance().setTrialStartDate(348095911767L);
		}
		showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial is over!", true);
	}
}

public static long getTrialDaysRemaining()
{
	long now = System.currentTimeMillis();
	// Integer division truncates elapsed time to whole days. For example, a start 29.5 days ago
	// gives 29 elapsed days and 1 day remaining.
	return TRIAL_DAYS - (now - Config.getInstance().getTrialStartDate()) / 24 / 60 / 60 / 1000;
}

private static void showTrialExpireMsg(String msg, boolean exit)
{
	Util.analyticsInit();
	// Every branch reaches the return, so the dialog is shown only once.
	while (true) {
		int answer = JOptionPane.showOptionDialog(
				null,
				msg + "\nWould you like to purchase?",
				productName(),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				new String[] { "Yes", "No", "Activate..." },
				null);
		String action = fileExtension() + "-expired";
		
		// Index 0 is Yes and 1 is No. Anything else, including the CLOSED_OPTION of -1, opens the
		// serial dialog and never exits, even when exit is true.
		if (answer == 0) {
			Util.analyticsTrack(action, "Buy");
			purchase();
			if (exit) {
				System.exit(0);
			}
		}
		else if (answer == 1) {
			Util.analyticsTrack(action, "NoBuy");
			if (exit) {
				System.exit(0);
			}
		}
		else {
			Util.analyticsTrack(action, "EnterSerial");
			SerialDialog.getInstance().show(true);
		}
		return;
	}
}

public static boolean isTrialEdition()
{
	return edition == TRIAL_EDITION;
}

public static void makeFree()
{
	// Day 0 of January rolls back to the last day of the previous month in the lenient calendar.
	// Before that cutoff the edition becomes professional; after it, the edition is left
	// unchanged.
	Date expireDate = new GregorianCalendar(2015, 0, 0).getTime();
	if (Calendar.getInstance().getTime().before(expireDate)) {
		edition = PROFESSIONAL_EDITION;
	}
}

public static boolean isSMC()
{
	// Calling equals on the literal keeps this false rather than throwing when productName is
	// still null.
	return "Smart Math Calculator".equals(License.productName);
}

public static boolean isGC3()
{
	return "Graphing Calculator 3D".equals(License.productName);
}

public static void showWhatsNewBlog()
{
	openURL(WHATS_NEW_BLOG_URL);
}

public static void updateEditionLabel(JLabel editionLabel)
{
	if (isTrialEdition()) {
		long trialDaysRemaining = getTrialDaysRemaining();
		// Pluralised by count. For example, 1 gives "Trial Edition (1 day)" and 5 gives "Trial
		// Edition (5 days)".
		editionLabel.setText("Trial Edition (" + trialDaysRemaining + " day" + (trialDaysRemaining == 1 ? "" : "s") + ")");
		editionLabel.setForeground(Color.RED);
	}
	else if (isProfessionalEdition()) {
		editionLabel.setText("Professional Edition");
		editionLabel.setForeground(new Color(51, 102, 255));
	}
	else {
		// Free and standard editions hide the label.
		editionLabel.setVisible(false);
	}
}

public static void promptAppStoreReview()
{
	if (!Config.getInstance().isPromptReviewEnabled()) return;
	
	Util.analyticsTrack("review", "Prompt");
	
	// Any OS other than Windows is named Mac in the prompt text.
	ButtonType result = Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, 
			"Rate this app in " + (isWinOS() ? "Windows" : "Mac") + " App Store?",
			new ButtonType("Yes"),
			new ButtonType("Later"),
			new ButtonType("Never"));
	
	if (result == null) {
		Util.analyticsTrack("review", "Close");
	}
	else if (result.getText().equals("Yes")) {
		String storeID;
		// Every edition other than professional is sent to the free store listing.
		if (isProfessionalEdition()) {
			storeID = storeID_professional;
		}
		else {
			storeID = storeID_free;
		}
		if (isWinOS()) {
			openURL("ms-windows-store://review/?ProductId=" + storeID);
		}
		else if (isMacOS()) {
			openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
		}
		// Yes and Never turn off future prompts, while Later leaves them enabled.
		Config.getInstance().setPromptReviewEnabled(false);
		Util.analyticsTrack("review", "Yes");
	}
	else if (result.getText().equals("Later")) {
		Util.analyticsTrack("review", "Later");
	}
	else if (result.getText().equals("Never")) {
		Config.getInstance().setPromptReviewEnabled(false);
		Util.analyticsTrack("review", "Never");
	}
}

public static void promptTrial()
{
	if (isPaidEdition()) return;
	int usedDays = Config.getInstance().getUsedDays();
	// Nothing is shown on a first day, when the used-days count is still 0.
	if (usedDays == 0) return;
	
	// After more than 3 used days the third button reads Exit, and the process ends on that button
	// or on closing the dialog. For example, 4 used days gives Exit, while 3 gives Later.
	boolean isExit = usedDays > 3;
	String laterOrExit = isExit ? "Exit" : "Later";
	Util.analyticsTrack("forum", "Prompt: " + usedDays);
	
	String msg = "This is a 3-day trial version. Please enter the serial number if already purchased or click on the purchase button.";
	ButtonType[] options = {new ButtonType("Purchase"), new ButtonType("Serial number..."), new ButtonType(laterOrExit)};
	ButtonType result = Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, msg, options);	
	// Results are compared by identity with the ButtonType objects in options.
	if (result == options[0]) {
		Util.analyticsTrack("forum", "Buy");
		purchase();
		// Choosing Purchase ends the process after opening the page, whatever the used-days count.
		System.exit(0);
	}
	else if (result == options[1]) {
		Util.analyticsTrack("forum", "Serial");
		// Entering a serial never exits, even when isExit is set.
		SerialDialog.getInstance().show(true);
	}
	else {
		if (result == options[2]) {
			Util.analyticsTrack("forum", laterOrExit);
		}
		else if (result == null) {
			Util.analyticsTrack("forum", "Close");
		}
		
		// unpaid edition used for more than 3 days
		if (isExit) {
			System.exit(0);
		}
	}
}

public static String getEdition()
{
	switch (edition) {
		case FREE_EDITION:
			return "Free Edition";
		case STANDARD_EDITION:
			return "Standard Edition";
		case PROFESSIONAL_EDITION:
		default:
			return "Professional Edition";
	}
}

public static int getMaxPrecision()
{
	switch (edition) {
		case FREE_EDITION:
			return MAX_PRECISION_FREE;
		case STANDARD_EDITION:
			return MAX_PRECISION_STANDARD;
		case PROFESSIONAL_EDITION:
		default:
			// Trial and unknown editions get no precision limit.
			return Integer.MAX_VALUE;
	}
}

}
