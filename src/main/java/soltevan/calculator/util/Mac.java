/*
 * Registers macOS application handlers through com.apple.eawt and routes each one to the
 * MainApplication or MainPanel singleton. init sets the dock icon, then wires file-open, about,
 * preferences, quit and reopen events. The icon depends on License.isGC3, so the License product
 * name must be set before init runs. bringToFront asks the OS to bring the application's windows
 * forward.
 */
package soltevan.calculator.util;

import com.apple.eawt.Application;

import java.awt.Toolkit;
import java.io.File;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;

public class Mac {

public static void init()
{
	System.out.println("Adding mac os x file handler...");
	
	com.apple.eawt.Application application = com.apple.eawt.Application.getApplication();
	
	application.setDockIconImage(Toolkit.getDefaultToolkit().getImage(Mac.class.getResource(
			License.isGC3() ? "/soltevan/grapher/icons/x512.png" : "/soltevan/calculator/icons/mainBig.png")));

	application.setOpenFileHandler(new com.apple.eawt.OpenFilesHandler() {
		@Override
		public void openFiles(com.apple.eawt.AppEvent.OpenFilesEvent e) {
			System.out.println("OpenFileHandler()");			
			MainApplication.isMacOpeningFile = true;
			// Only the first file of the event is opened; the others are ignored.
			File file = (File) e.getFiles().get(0);
			MainPanel.getInstance().openFile(file);
		}
	});
	
	application.setAboutHandler(new com.apple.eawt.AboutHandler() {
		@Override
		public void handleAbout(com.apple.eawt.AppEvent.AboutEvent e) {
			System.out.println("AboutHandler()");
		}
	});

	application.setPreferencesHandler(new com.apple.eawt.PreferencesHandler() {
		@Override
		public void handlePreferences(com.apple.eawt.AppEvent.
				PreferencesEvent e) {
			// The window is brought to the front before the preferences are shown.
			MainApplication.getInstance().showAndBringToFront();
			MainApplication.getInstance().showPreferences();
		}
	});

	application.setQuitHandler(new com.apple.eawt.QuitHandler() {
		@Override
		public void handleQuitRequestWith(com.apple.eawt.AppEvent.QuitEvent e,
				com.apple.eawt.QuitResponse r) {
			// Quitting is handed to MainPanel.exit.
			MainPanel.getInstance().exit();
		}
	});
	
	application.addAppEventListener(new com.apple.eawt.AppReOpenedListener() {
		@Override
		public void appReOpened(final com.apple.eawt.AppEvent.AppReOpenedEvent e) {
			// Clicking the dock icon after all windows are hidden shows the main stage again.
			MainApplication.getStage().show();
		}
	});
}

public static void bringToFront()
{
	Application.getApplication().requestForeground(true);
}

}
