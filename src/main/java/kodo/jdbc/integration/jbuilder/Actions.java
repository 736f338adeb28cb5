/*
 * Holds one shared instance of each Kodo IDE action and registers them with JBuilder. The
 * configure action goes on the build toolbar and the Tools menu, and six file actions become
 * context providers for both the project view and the editor. Since one instance serves both
 * menus, the build-schema and drop-mapping actions keep the selection from the latest context
 * request in that instance. installActions is the single entry point, and any failure during it is
 * printed and logged instead of rethrown.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.JBuilderToolBar;
import com.borland.primetime.editor.EditorManager;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.properties.PropertyDialog;
import com.borland.primetime.properties.PropertyManager;

import kodo.jdbc.conf.JDBCConfiguration;

import serp.util.Localizer;

/**
 * Contains various actions for integration with JBuilder's IDE.
 */
class Actions
{
    private static final Localizer _loc = Localizer.forPackage
        (KodoTools.class);

    static final JDOFileCreateAction JDO_FILE_CREATE_ACTION =
        new JDOFileCreateAction();

    static final MappingFileCreateAction MAPPING_FILE_CREATE_ACTION =
        new MappingFileCreateAction();

    static final ConfigureKodoAction CONFIGURE_KODO_ACTION =
        new ConfigureKodoAction();

    static final DropMappingAction DROP_MAPPING_ACTION =
        new DropMappingAction();

    static final BuildSchemaAction BUILD_SCHEMA_ACTION =
        new BuildSchemaAction();

    static final ExportMappingAction EXPORT_MAPPING_ACTION =
        new ExportMappingAction();

    static final ImportMappingAction IMPORT_MAPPING_ACTION =
        new ImportMappingAction();

    /**
     * Install all actions.
     */
    public static void installActions()
    {
        // Any Throwable, including linkage errors from JBuilder classes, is caught and reported
        // here. Steps after the failing one are skipped, so a failed toolbar install also leaves
        // the context menus unregistered.
        try
        {
            installConfigureKodoAction();
            installProjectContextActions();
            installEditorContextActions();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            JBLog.log("Error initializing Kodo tool", t);
        }
    }

    /**
     * Install the "Configure Kodo" action.
     */
    private static void installConfigureKodoAction()
    {
        // The same instance backs both the toolbar button and the menu item.
        JBuilderToolBar.GROUP_BuildBar.add(CONFIGURE_KODO_ACTION);
        JBuilderMenu.GROUP_Tools.add(CONFIGURE_KODO_ACTION);
    }

    /**
     * Install actions related to the project context menu.
     */
    private static void installProjectContextActions()
    {
        // Each provider decides per request whether to offer itself; the build-schema and
        // drop-mapping providers return null unless the selection contains JDO file nodes.
        ProjectView.registerContextActionProvider(JDO_FILE_CREATE_ACTION);
        ProjectView.registerContextActionProvider(MAPPING_FILE_CREATE_ACTION);
        ProjectView.registerContextActionProvider(DROP_MAPPING_ACTION);
        ProjectView.registerContextActionProvider(BUILD_SCHEMA_ACTION);
        ProjectView.registerContextActionProvider(EXPORT_MAPPING_ACTION);
        ProjectView.registerContextActionProvider(IMPORT_MAPPING_ACTION);
    }

    /**
     * Install actions related to the editor context menu.
     */
    private static void installEditorContextActions()
    {
        // The same instances as in the project menu are registered here, so a request from either
        // menu replaces the files stored by the other.
        EditorManager.registerContextActionProvider(JDO_FILE_CREATE_ACTION);
        EditorManager.registerContextActionProvider(MAPPING_FILE_CREATE_ACTION);
        EditorManager.registerContextActionProvider(DROP_MAPPING_ACTION);
        EditorManager.registerContextActionProvider(BUILD_SCHEMA_ACTION);
        EditorManager.registerContextActionProvider(EXPORT_MAPPING_ACTION);
        EditorManager.registerContextActionProvider(IMPORT_MAPPING_ACTION);
    }

    /**
     * Opens JBuilder's property dialog on the Kodo topic; the private constructor limits it to the
     * shared instance above.
     */
    static class ConfigureKodoAction
        extends SafeBrowserAction
    {
        private ConfigureKodoAction()
        {
            super(KodoTools.KODO_TOOLS, _loc.get("config", "3.0.0"), 'K',
                _loc.get("config-short", "3.0.0"), 
                KodoTools.KODO_CONFIGURE_ICON,
                _loc.get("config-long", "3.0.0"), 
                _loc.get("config", "3.0.0"));
        }

        /**
         * No condition on the configuration is checked for this action.
         */
        public void checkRun(JDBCConfiguration config) {}

        public void perform(Browser browser)
        {
            // Passes no exception, so both overloads open the same dialog.
            perform(browser, null);
        }

        public void perform(Browser browser, Exception e)
        {
            // Opens on the active browser rather than the argument, restoring the page that was
            // selected last.
            PropertyManager.showPropertyDialog
                (Browser.getActiveBrowser(), _loc.get("config-title", "3.0.0"),
                KodoTools.KODO_PROPERTY_TOPIC,
                PropertyDialog.getLastSelectedPage());
        }
    }
}
