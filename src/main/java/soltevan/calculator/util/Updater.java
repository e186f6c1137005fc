/*
 * Fetches the version text from License's update address on a separate thread and parses it as a
 * Version. When it is newer than License.version(), the JavaFX thread asks whether to open the
 * free download page.
 */
package soltevan.calculator.util;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

// tells the user when the maker's version file names a newer version
public class Updater {

public static void download()
{
	new Thread(() -> {
		try (InputStream in = new URL(License.UPDATE_URL).openStream()) {
			Version latest = new Version(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			System.out.println("Latest version: " + latest);
			if (latest.isGreaterThan(License.version())) {
				Platform.runLater(() -> {
					if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.INFORMATION, License.productName() + " " + latest
							+ " is out.\nWould you like to download it?", ButtonType.YES, ButtonType.NO)) {
						License.showFreeDownloadPage();
					}
				});
			}
		}
		catch (Exception e) {
			// Any failure, whether network or parsing, is only logged, and the user sees nothing.
			System.out.println("Update check failed: " + e);
		}
	}, "Updater").start();
}

}
