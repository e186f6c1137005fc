/*
 * Starts the JavaFX calculator and routes later launches back to the first running one. start runs
 * setup in a fixed order: config, a background single-instance check, licensing, logging, function
 * setup and initApp. It then loads MainPanel.fxml, builds and sizes the stage from Config, shows
 * it, and finally queues startup-file handling and version-upgrade notices. The static instance
 * and stage let other classes reach the running window. When a second launch registers, the
 * OneInstance listener passes its arguments to newActivation, which may open a file and bring the
 * window forward.
 */
package soltevan.calculator;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.swing.JComponent;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MemoryWarningSystem;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Mac;
import soltevan.calculator.util.Updater;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;

public class MainApplication extends Application
    {
    /**
     * When true, openFileLater returns at once and does none of its startup file handling.
     */
    public static boolean isMacOpeningFile = false;

    /**
     * Set by the constructor, so getInstance returns the most recently constructed application
     * object.
     */
    protected static MainApplication instance;
    /**
     * Assigned in start; resize and showAndBringToFront need it and fail before start has run.
     */
    protected static Stage stage;
    /**
     * Set to true by the check thread once register has returned without exiting the process.
     */
    protected static boolean isSingleInstanceCheckComplete = false;

    protected Scene scene;
    /**
     * Reset before each timed phase; the printed t11 and t15 values are the milliseconds spent
     * loading the FXML and setting up the stage.
     */
    protected static long t = System.currentTimeMillis();

    public static MainApplication getInstance()
         { return instance; }

    public static Stage getStage()
        { return stage; }

    public MainApplication()
        {
        instance = this;
        }

    @Override
    public void start (Stage stage)
        {
        try
            {
            System.out.println("Initiating...");

            // Config comes first because the single-instance check and every later step read
            // settings from it.
            Config.init();
            // Returns immediately; the check runs alongside the remaining startup and may exit the
            // process partway through it.
            checkSingleInstance();
            LicenseSMC.init();

            Log.init();
            FunctionManager.init();
            initApp();

            Font.loadFont(
                    MainPanel.class.getResourceAsStream("gui/segmdl2.ttf"), 16);

            FXMLLoader loader = new FXMLLoader(
                    MainPanel.class.getResource("MainPanel.fxml"));

            t = System.currentTimeMillis();
            // Loading the FXML constructs the panel controllers, including DecimalPanel, whose
            // constructor stores the static instance that start and openFileLater later use.
            Parent root = loader.load();
            System.out.println("t11 = " + (System.currentTimeMillis() - t));

            t = System.currentTimeMillis();

            scene = new Scene(root);
            Util.applyJMetro(scene);

            // closing the last stage will not exit the application
            Platform.setImplicitExit(false);

            MainApplication.stage = stage;
            stage.getIcons().add(new Image(MainApplication.class.getResourceAsStream(
                    "/soltevan/calculator/icons/main.gif")));

            stage.setTitle(License.productName());
            stage.setAlwaysOnTop(Config.getInstance().isAlwaysOnTop());
            stage.setScene(scene);
            stage.setMinWidth(Config.getInstance().getMinWidth());
            stage.setMinHeight(Config.getInstance().getMinHeight());
            // The size listeners are added after this call, so applying the saved size does not
            // write it back; sizes reached while maximized are not saved, which keeps the last
            // normal size.
            resize();
            stage.widthProperty().addListener(
                    (obs, old, newValue) ->
                            {
                            if (!stage.isMaximized())
                                Config.getInstance().setWidth(newValue.doubleValue());
                            });
            stage.heightProperty().addListener(
                    (obs, old, newValue) ->
                            {
                            if (!stage.isMaximized())
                                Config.getInstance().setHeight(newValue.doubleValue());
                            });

            stage.setOnHiding( event ->
                    {
                    stage.setX(stage.getX());
                    stage.setY(stage.getY());
                    // Math.random() is in [0,1), so about three hides in ten lead to a review
                    // prompt.
                    if (Math.random() < 0.3)
                        License.promptAppStoreReview();
                    });

            stage.show();

            System.out.println("t15 = " + (System.currentTimeMillis() - t));

            // Runs after show, so the choice box has been laid out before its preferred width is
            // measured.
            DecimalPanel.getInstance().fixSize();
            openFileLater();
            windowActivated();

            Util.installTaskbarIcon();
            }
        catch (Throwable e)
            {
            // Any failure during startup is reported, the code waits for the user, and the process
            // then exits with status 0.
            Util.reportErrorAndWait(e);
            System.exit(0);
            }
        }


    protected void initApp()
            {
            try
                {
                // Set for macOS so that the system menubar is used.
                if (License.isMacOS())
                    {
                    System.setProperty("apple.laf.useScreenMenuBar", "true");
                    }

                System.out.println("Locale = " + Util.getDefaultLocale());
                System.out.println("Switching to English Locale");
                // The original default is logged first; both the JavaFX-side default and Swing's
                // component default are then forced to English.
                Locale.setDefault(Locale.ENGLISH);
                JComponent.setDefaultLocale(Locale.ENGLISH);

                // The decimal formatter and the math library are set up only after the locale
                // switch.
                Util.updateDecimalFormatter();
                Config.getInstance().updateMathLibrary();


                if (License.isMacOS())
                    {
                    Mac.init();
                    }

                Updater.download();
                new MemoryWarningSystem().start();

                System.out.println("Initiatialization done.");
                }
            catch (Throwable e)
                {
                // A failure in the first block ends the process, while failures in the
                // shutdown-hook and analytics setup below are only printed and startup goes on.
                Util.reportError(e);
                System.exit(0);
                }

            try
                {
                Util.addShutdownThread();
                Util.analyticsInit();
                }
            catch (Throwable e)
                {
                e.printStackTrace();
                }
            }

    public static void resize()
        {
        // Static, and it relies on stage having been assigned by start.
        stage.setWidth(Config.getInstance().getWidth());
        stage.setHeight(Config.getInstance().getHeight());
        }

    public void showPreferences()
        {
        }

    private String getFileFromArgs(List<String> args)
        {
        System.out.println("Arguments:");
        for (String arg : args)
            {
            System.out.println(arg);
            }

        // Examples: [] gives null; ["calc.smc"] gives "calc.smc"; ["-open","a.smc"] gives "a.smc";
        // ["-open"] gives null; ["-x","a.smc"] gives null. Any first argument starting with
        // "-open", such as "-openX", also counts.
        if (args.isEmpty())
            return null;
        if (!args.get(0).startsWith("-"))
            return args.get(0);
        if (args.size() > 1)
            {
            if (args.get(0).startsWith("-open"))
                return args.get(1);
            }
        return null;
        }

    protected void checkSingleInstance()
        {
        // runs the single instance check on a separate thread
        new Thread(() ->
            {
                System.out.println("Checking single instance...");

                // The listener is registered before register is called, so arguments from other
                // launches are forwarded to newActivation on this instance.
                OneInstance oneInstance = OneInstance.getInstance();
                oneInstance.addListener(
                        (workingDir, args) ->
                            {
                            System.out.println("SingleInstance.open()");
                            getInstance().newActivation(args);
                        return false;
                        });
                // Passes this class and the raw launch arguments; a false result means another
                // instance already holds the registration.
                boolean isSingleInstance = oneInstance.register(
                    getClass(), getParameters().getRaw().toArray(new String[0]));
                if (!isSingleInstance)
                    {
                    // A duplicate process exits only when the multiple-instance setting is off;
                    // otherwise both keep running.
                    if (!Config.getInstance().isMultipleInstance())
                        {
                        System.out.println("Already running...exit");
                        System.exit(0);
                        }
                    }
                System.out.println("Checking single instance...done");
                isSingleInstanceCheckComplete = true;
            }).start();
        }


    private void newActivation(String[] args)
        {
        // When multiple instances are allowed, activations from other launches are ignored.
        if (Config.getInstance().isMultipleInstance())
            return;

        // Reloads the settings controls from Config before any file from the new launch is opened.
        DecimalPanel.getInstance().update();

        System.out.println("newActivation()");
        for (String s : args)
            System.out.println(s);

        String file = getFileFromArgs(Arrays.asList(args));
        if (file != null)
            MainPanel.getInstance().openFile(new File(file));

        // Deferred to the FX thread, so the window is shown after the file has been opened.
        Platform.runLater(this::showAndBringToFront);
        }

    public void showAndBringToFront()
        {
        System.out.println("showAndBringToFront");

        // A hidden stage is shown again, an iconified one is restored, and otherwise it is raised:
        // through the Mac helper on macOS, or through toFront on a later FX pulse elsewhere.
        if (!stage.isShowing()) stage.show();
        if (stage.isIconified()) stage.setIconified(false);
        else if (License.isMacOS()) Mac.bringToFront();
        else Platform.runLater(() -> stage.toFront());
        }


    // open file after everything is fully initialized.
    protected void openFileLater()
        {
        // Queued on the FX thread, so it runs after start has finished showing the window.
        Platform.runLater(() ->
            {
            try
                {
                if (isMacOpeningFile)
                    return;

                // A file named in the launch arguments takes priority over restoring the previous
                // session.
                String file = getFileFromArgs(getParameters().getRaw());
                if (file == null)
                    {
                    // The flag is cleared before the temp file is restored, so if it is not set
                    // back to true before the next launch, that launch starts a new file instead
                    // of reopening the temp file.
                    if (Config.getInstance().isLastRunSuccessful())
                        {
                        Config.getInstance().setLastRunSuccessful(false);
                        MainPanel.getInstance().openTempFile();
                        MainPanel.getInstance().startSaveTempFileThread();
                        }
                    else
                        {
                        MainPanel.getInstance().newFile(true);
                        }
                    }
                else
                    MainPanel.getInstance().openFile(new File(file));
                }
            catch (Exception e)
                {
                // If opening a file fails, the error is reported and an empty file is used
                // instead, so the panel always has a document.
                Util.reportError(e);
                MainPanel.getInstance().newFile(true);
                }
            });
        }


    protected void windowActivated()
        {
        // getTrialVersion holds the last version seen; 0 means none is recorded, so no notice is
        // shown. For example, a stored 2.1 with a current 2.2 that is not a major version shows
        // "updated from v2.1 to v2.2".
        if (Config.getInstance().getTrialVersion() != 0
                && Config.getInstance().getTrialVersion() < License.version().toFloat())
            {
            if (License.isVersionMajor())
                {
                // For a major version, YES opens the what's-new page and NO does nothing.
                if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.CONFIRMATION,
		          "Congratulations! A new feature has been added!\nWould you like to read more about it?",
		          ButtonType.YES, ButtonType.NO))
                    {
		      License.showWhatsNewBlog();
		      }
                }
            else
		      Util.showMessageDialog(
                    Alert.AlertType.INFORMATION, "Congratulations!\nYour calculator is updated from v"
                    + Config.getInstance().getTrialVersion() + " to v" + License.version());
		      }
		      // Runs on every call, outside the version check, so each notice appears once per
		      // upgrade and a first run simply records the current version.
		      Config.getInstance().setTrialVersion(License.version().toFloat());
            }
    }
