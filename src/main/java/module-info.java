/**
 * Declares the application module, which reads the JavaFX, Swing, preferences and helper
 * libraries, exports its packages and opens the application and GUI packages for reflective
 * access, such as FXML loading.
 */
module SmartMathCalculator
    {
    requires org.jfxtras.styles.jmetro;
    requires orange.extensions;
    requires apfloat;
    requires getdown;
    requires java.desktop;
    requires java.prefs;
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.swing;

    exports soltevan.calculator.util;
    exports soltevan.calculator.gui;
    exports soltevan.calculator.math;
    exports soltevan.calculator;
    exports soltevan.calculator.gui.event;

    opens soltevan.calculator;
    opens soltevan.calculator.gui;
    }
