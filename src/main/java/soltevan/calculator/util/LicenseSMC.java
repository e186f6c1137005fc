/*
 * Fills License's protected static fields for one product: its version, name, file extension,
 * serial codes, store IDs, precision caps and URLs. It then calls initLicense, and the order
 * matters because updateEdition reads prefix, pCode and sCode. Store IDs depend on getOS: Windows
 * gets only the free ID, Mac gets all three, and Linux gets none. Most product URLs carry the
 * Config user ID as an app query parameter.
 */
package soltevan.calculator.util;

public class LicenseSMC extends License {

public static void init()
{
	System.out.println("Initiating License...");
	version = new Version(6, 1);
	versionMajor = false;
	productName = "Smart Math Calculator";
	fileExtension = "smc";
	pCode = "PXXXX";
	sCode = "SXXXX";
	
	if (isWinOS()) {
		storeID_free = "YOUR_WINDOWS_STORE_ID_FREE";
	}
	else if (isMacOS()) {
		storeID_free = "YOUR_MAC_STORE_ID_FREE";
		storeID_standard = "YOUR_MAC_STORE_ID_STANDARD";
		storeID_professional = "YOUR_MAC_STORE_ID_PROFESSIONAL";
	}
	
	MAX_PRECISION_FREE = 100;
	MAX_PRECISION_STANDARD = 1000;
	
	setHasProVersion(true);
	
	executableName = "calculator";
	final String code = "?app=" + Config.getInstance().getUserID(false);
	CONTACT_URL = "https://www.calcvendor.example/contact.htm" + code;
	UPDATE_URL = "https://www.calcvendor.example/app/calculator_version.txt";
	PRODUCT_URL = "https://www.calcvendor.example/math-calculator/" + code;
	BUY_URL = "https://www.calcvendor.example/math-calculator/buy.htm" + code;
	HELP_URL = "https://www.calcvendor.example/math-calculator/help.htm" + code;
	FACEBOOK_URL = "https://www.facebook.com/SmartMathCalculator";
	COMPARE_URL = "https://www.calcvendor.example/math-calculator/compare.htm" + code;
	FREE_DOWNLOAD_URL = "https://www.calcvendor.example/math-calculator/download.htm" + code;
	WHATS_NEW_BLOG_URL = "https://www.calcvendor.example/math-calculator/new.htm" + code;
	
	// Must be assigned before initLicense, which builds the serial prefixes from it.
	prefix = "SMC";
	
	initLicense();
}

}
