/*
 * A commons-logging Log that writes messages to JBuilder's message view under a Kodo message
 * category. installSystemProperty names this class in the commons-logging system property, so log
 * factories that read that property create it. The level method filters TRACE and DEBUG by
 * JBuilder's verbose mode and passes the rest to the static log. That method adds any stack trace,
 * flattened onto one line, and drops the message when there is no active browser or message view.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.PrimeTime;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserIcons;
import com.borland.primetime.ide.MessageCategory;
import com.borland.primetime.ide.MessageView;
import com.belridex.log.LogAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Icon;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * <p>Simple logger for printing messages to the JBuilder message panel.</p>
 *
 */
public class JBuilderLog
    extends LogAdapter
    implements Log {
    private static final Localizer _loc = Localizer.forPackage
        (JBuilderLog.class);

    public static final MessageCategory CATEGORY =
        new MessageCategory(_loc.get("kodo-message-category", "3.0.0"));

    private static final boolean DEBUGGING = false;

    public JBuilderLog() {
    }

    /**
     * The name is ignored, so every instance behaves the same.
     */
    public JBuilderLog(String name) {
    }

    /**
     * Has effect only on log factories set up after the property is written.
     */
    public static void installSystemProperty() {
        System.setProperty("org.apache.commons.logging.Log",
            JBuilderLog.class.getName());
    }

    protected static void log(Icon icon, String str, Throwable t) {
        Browser b = Browser.getActiveBrowser();
        // Null messages are dropped quietly, as are calls made when no browser is active.
        if (str == null || b == null)
            return;

        MessageView mv = b.getMessageView();
        if (mv == null)
            return;

        if (t != null)
            str = str + stack(t);

        mv.addMessage(CATEGORY, str, icon);
    }

    /**
     * Newlines and carriage returns become '-', and tabs are removed, so each trace fits in one
     * message-view entry. For example, "E: m\n\tat f" becomes "E: m-at f". A "\r\n" line end
     * yields "--".
     */
    private static String stack(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw, true));
        String str = sw.toString();

        StringBuffer buf = new StringBuffer();
        char c;
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            switch (c) {
                case '\n':
                case '\r':
                    buf.append('-');
                    break;
		case '\t':
		    break;
                default:
                    buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Levels TRACE and DEBUG show only when JBuilder runs verbose; all other levels always show.
     */
    public boolean isLogEnabled(short level) {
        if (level == TRACE || level == DEBUG)
            return PrimeTime.isVerbose();
        return true;
    }

    /**
     * Every branch of the conditional chain yields the same console-error icon, so levels differ
     * only in whether they pass isLogEnabled.
     */
    public void log(short level, String message, Throwable t) {
        if (isLogEnabled(level)) {
            log(level == TRACE ? BrowserIcons.ICON_CONSOLEERR :
                level == DEBUG ? BrowserIcons.ICON_CONSOLEERR :
                    level == INFO ? BrowserIcons.ICON_CONSOLEERR :
                        level == WARN ? BrowserIcons.
                            ICON_CONSOLEERR :
                            level == ERROR ? BrowserIcons.
                                ICON_CONSOLEERR :
                                level == FATAL ? BrowserIcons.
                            ICON_CONSOLEERR :
                                    BrowserIcons.ICON_CONSOLEERR, message, t);
        }
    }
}
