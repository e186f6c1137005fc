/*
 * Wraps a Preferences node under the user root: each getter reads one key with a built-in default
 * and each setter writes it, so a removed key reverts to its default. init must make the single
 * instance before getInstance returns non-null. flush forces pending writes to the store, and
 * updateMathLibrary pushes the computation settings into MathExpression.
 */
package soltevan.calculator.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import soltevan.calculator.math.MathExpression;

// the program's settings, kept in the user's preferences
public class Config {

// kept by a reset of the settings
private static final List<String> LICENCE_KEYS = List.of("serialNumber", "userID", "trialVersion",
		"trialStartDate", "trialLastUsedDate", "usedDays", "usedTotal", "promptReviewEnabled");

private static Config instance;

/**
 * The path is relative, so the node sits below the user root.
 */
private final Preferences prefs = Preferences.userRoot().node("soltevan/calculator");

public static void init()
{
	instance = new Config();
}

public static Config getInstance()
{
	return instance;
}

void flush() throws BackingStoreException
{
	prefs.flush();
}

// puts every setting but the licence and use figures back to its default
void reset() throws BackingStoreException
{
	// Removing a key makes its getter return the built-in default again, so no defaults need to be
	// written here.
	for (String key : prefs.keys()) {
		if (!LICENCE_KEYS.contains(key)) {
			prefs.remove(key);
		}
	}
}

public void updateMathLibrary()
{
	// Must be called after the library or precision changes, or the next computation will not use
	// the new values.
	MathExpression.setMathLibrary(getMathLibrary(), getPrecision());
}

public double getWidth()
{
	return prefs.getDouble("width", 900);
}

public void setWidth(double width)
{
	prefs.putDouble("width", width);
}

public double getHeight()
{
	return prefs.getDouble("height", 600);
}

public void setHeight(double height)
{
	prefs.putDouble("height", height);
}

/**
 * Fixed minimum sizes, not stored in the preferences.
 */
public double getMinWidth()
{
	return 500;
}

public double getMinHeight()
{
	return 400;
}

public boolean isAlwaysOnTop()
{
	return prefs.getBoolean("alwaysOnTop", false);
}

public void setAlwaysOnTop(boolean alwaysOnTop)
{
	prefs.putBoolean("alwaysOnTop", alwaysOnTop);
}

// 0 classic, 1 light, 2 dark
public int getTheme()
{
	return prefs.getInt("theme", 0);
}

public void setTheme(int theme)
{
	prefs.putInt("theme", theme);
}

// 1 double, 2 apfloat
public int getMathLibrary()
{
	// MathExpression treats 1 as double and any other value as Apfloat.
	return prefs.getInt("mathLibrary", 1);
}

public void setMathLibrary(int mathLibrary)
{
	prefs.putInt("mathLibrary", mathLibrary);
}

public int getPrecision()
{
	// Significant digits shown in Apfloat mode. The computation works with 10 more.
	return prefs.getInt("precision", 30);
}

public void setPrecision(int precision)
{
	prefs.putInt("precision", precision);
}

public int getNumberFormat()
{
	// Chooses the separators that Util.updateDecimalFormatter builds: 0 gives point and comma, 1
	// point and no-break space, 2 comma and no-break space, 3 comma and point.
	return prefs.getInt("numberFormat", 0);
}

public void setNumberFormat(int numberFormat)
{
	prefs.putInt("numberFormat", numberFormat);
}

public boolean isComma()
{
	// Whether digit grouping is used at all.
	return prefs.getBoolean("comma", false);
}

public void setComma(boolean comma)
{
	prefs.putBoolean("comma", comma);
}

public boolean isLimitDecimalPlaces()
{
	return prefs.getBoolean("limitDecimalPlaces", false);
}

public void setLimitDecimalPlaces(boolean limitDecimalPlaces)
{
	prefs.putBoolean("limitDecimalPlaces", limitDecimalPlaces);
}

public int getDecimalPlaces()
{
	return prefs.getInt("decimalPlaces", 10);
}

public void setDecimalPlaces(int decimalPlaces)
{
	prefs.putInt("decimalPlaces", decimalPlaces);
}

public boolean isFixDecimalPlaces()
{
	// Matters only when decimal places are limited, in which case results are padded to exactly
	// that many places.
	return prefs.getBoolean("fixDecimalPlaces", false);
}

public void setFixDecimalPlaces(boolean fixDecimalPlaces)
{
	prefs.putBoolean("fixDecimalPlaces", fixDecimalPlaces);
}

// 1 never, 2 always, 3 when the exponent is past getScientificMaxE()
public int getShowScientific()
{
	return prefs.getInt("showScientific", 3);
}

public void setShowScientific(int showScientific)
{
	prefs.putInt("showScientific", showScientific);
}

public int getScientificMaxE()
{
	// The largest absolute exponent shown without scientific notation in mode 3.
	return prefs.getInt("scientificMaxE", 15);
}

public void setScientificMaxE(int scientificMaxE)
{
	prefs.putInt("scientificMaxE", scientificMaxE);
}

public String getPath()
{
	// null when no path has been stored.
	return prefs.get("path", null);
}

public void setPath(String path)
{
	prefs.put("path", path);
}

// the recent files, the last used first
public String getFile(int i)
{
	return prefs.get("file" + i, "");
}

public void addFile(String path)
{
	// Moves the path to the front and drops the oldest past four. With A, B, C, D stored, adding E
	// gives E, A, B, C, while adding C gives C, A, B, D.
	List<String> files = getFiles();
	files.remove(path);
	files.add(0, path);
	setFiles(files);
}

public void removeFile(int i)
{
	List<String> files = getFiles();
	// i is a position in the current list, and a position past its end throws
	// IndexOutOfBoundsException.
	files.remove(i);
	setFiles(files);
}

private List<String> getFiles()
{
	List<String> files = new ArrayList<String>();
	// Stops at the first empty slot, so it returns at most four paths and none after a gap.
	for (int i = 0; i < 4 && !getFile(i).isEmpty(); i++) {
		files.add(getFile(i));
	}
	return files;
}

private void setFiles(List<String> files)
{
	for (int i = 0; i < 4; i++) {
		// Writes all four slots, emptying the unused ones so that removed paths do not come back.
		prefs.put("file" + i, i < files.size() ? files.get(i) : "");
	}
}

public boolean isLastRunSuccessful()
{
	// Defaults to true, so a first run counts as successful. saveState stores true whenever the
	// program is saved on exit or restart.
	return prefs.getBoolean("lastRunSuccessful", true);
}

public void setLastRunSuccessful(boolean lastRunSuccessful)
{
	prefs.putBoolean("lastRunSuccessful", lastRunSuccessful);
}

public boolean isMultipleInstance()
{
	return prefs.getBoolean("multipleInstance", false);
}

public void setMultipleInstance(boolean multipleInstance)
{
	prefs.putBoolean("multipleInstance", multipleInstance);
}

public String getSerialNumber()
{
	return prefs.get("serialNumber", "");
}

public void setSerialNumber(String serialNumber)
{
	prefs.put("serialNumber", serialNumber);
}

// a random id, made once and kept unless renew
public String getUserID(boolean renew)
{
	String userID = prefs.get("userID", "");
	if (renew || userID.isEmpty()) {
		// A new random UUID replaces the stored id. This is one of the keys that a settings reset
		// keeps.
		userID = UUID.randomUUID().toString();
		prefs.put("userID", userID);
	}
	return userID;
}

public float getTrialVersion()
{
	return prefs.getFloat("trialVersion", 0);
}

public void setTrialVersion(float trialVersion)
{
	prefs.putFloat("trialVersion", trialVersion);
}

public long getTrialStartDate()
{
	return prefs.getLong("trialStartDate", 0);
}

public void setTrialStartDate(long trialStartDate)
{
	prefs.putLong("trialStartDate", trialStartDate);
}

public long getTrialLastUsedDate()
{
	return prefs.getLong("trialLastUsedDate", 0);
}

public void setTrialLastUsedDate(long trialLastUsedDate)
{
	prefs.putLong("trialLastUsedDate", trialLastUsedDate);
}

public int getUsedDays()
{
	return prefs.getInt("usedDays", 0);
}

public void incrementUsedDays()
{
	prefs.putInt("usedDays", getUsedDays() + 1);
}

public void incrementUsedTotal()
{
	// usedTotal has no getter here and is only counted up from 0.
	prefs.putInt("usedTotal", prefs.getInt("usedTotal", 0) + 1);
}

public boolean isPromptReviewEnabled()
{
	return prefs.getBoolean("promptReviewEnabled", true);
}

public void setPromptReviewEnabled(boolean promptReviewEnabled)
{
	prefs.putBoolean("promptReviewEnabled", promptReviewEnabled);
}

}
