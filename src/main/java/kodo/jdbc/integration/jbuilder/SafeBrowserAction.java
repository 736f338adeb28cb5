/*
 * Base for browser actions that check the current configuration before doing their work.
 * actionPerformed calls checkRun and calls perform only if the check returns normally. A failed
 * check hands the browser and the exception to the configure action instead. Anything thrown
 * outside that check, including from perform, goes to raiseErrorWindow.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.belridex.ide.ui.ExceptionPanel;

import javax.swing.Icon;

import kodo.conf.JDOConfiguration;

import serp.util.Localizer;

/**
 * Abstract action that ensures the current configuration has
 * all necessary capabilities before running.
 *
 * Safe to use from the Browser.
 */
public abstract class SafeBrowserAction
    extends BrowserAction {

    private static final Localizer _loc = Localizer.forPackage
        (SafeBrowserAction.class);

    private final String actionDescription;

    protected final KodoTools tool;
    protected SafeBrowserAction (KodoTools tool, String shortText, char
        mnemonic, String longText, Icon smallIcon, String altShortText,
        String actionDescription) {
        super (shortText, mnemonic, longText, smallIcon, altShortText);
        this.tool = tool;
        this.actionDescription = actionDescription;
    }

    /**
     * Check utility before running.
     */
    public void checkRun (JDOConfiguration conf)
        throws Exception {
        // The default asserts a fixed capability code on the configuration's license and throws
        // when it is absent; subclasses may override to check more.
        conf.getLicense ().assertCapabilities (512);
    }

    public final void actionPerformed (Browser browser) {
        try {
            // perform is called outside the inner try, gated by this flag, so its exceptions reach
            // the error window rather than the configure action.
            boolean doRun = false;
            try {
                checkRun (ConfigurationPage.getConfiguration ());
                doRun = true;
            }
            catch (Exception e) {
                Actions.CONFIGURE_KODO_ACTION.perform (browser, e);
            }
            if (doRun)
                perform (browser);
        }
        catch (Throwable t) {
            raiseErrorWindow (browser, t);
        }
    }

    /**
     * Perform the core of the action.
     */
    protected abstract void perform (Browser browser)
        throws Exception;

    public final String getActionDescription () {
        return actionDescription;
    }

    public void raiseErrorWindow (Browser browser, Throwable t) {
        ExceptionPanel.showErrorDialog (browser,
            _loc.get ("safebrowser-error"), t);
    }
}
