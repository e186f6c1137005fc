/*
 * The kinds of change an equation row reports to MainPanel.
 */
package soltevan.calculator.gui.event;

public enum DialogEvent
    {
    GAINED_FOCUS, CHECK_MARK, ENTER_PRESSED, KEY_PRESSED
    }
