/*
 * Shows a resizable dialog where the user picks a schema action from five fixed choices and can
 * name an output file, then passes both to a MappingTool. createDialogArea builds the widgets and
 * preselects the default action; buttonPressed copies the widget text into plain fields before the
 * dialog closes. The getters read only those fields, so they are meant to be called after open
 * returns. configureTool drives the whole sequence: open, then stop on cancel or else apply the
 * action and any writer to the tool.
 */
package kodo.jdbc.integration.eclipse;

import com.belridex.ide.util.IdeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import kodo.jdbc.meta.MappingTool;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import serp.util.Localizer;

/**
 * Dialog for getting input about the mapping tool.
 *
 */
public class MappingToolDialog
    extends Dialog
{
    private static final Localizer _loc = Localizer.forPackage
        (MappingToolDialog.class);
    /**
     * Joins the chosen directory and file name in handleFile.
     */
    private static String SEP = System.getProperty("file.separator");

    private Combo _action;
    private Text _desc;
    private Text _file;
    /**
     * Starts as the caller's default and is replaced by the combo text when any button is pressed.
     */
    private String _schemaAction;
    /**
     * Stays null until a button is pressed; an empty value means no schema file was requested.
     */
    private String _fileName;

    public MappingToolDialog(Shell shell, String defaultAction) {
        super(shell);
        setShellStyle(SWT.RESIZE);
        _schemaAction = defaultAction;
    }

    public String getSchemaAction() {
        return _schemaAction;
    }

    /**
     * Creates or truncates the named file and returns a buffered writer on it, which the caller
     * then owns; returns null when IdeUtils.isEmpty reports no name.
     */
    public Writer getSchemaWriter()
        throws IOException {
        if (!IdeUtils.isEmpty(_fileName)) {
            File f = new File(_fileName);
            return new BufferedWriter(new FileWriter(f));
        }
        return null;
    }

    /**
     * Values are read before super.buttonPressed because OK and Cancel close the dialog and
     * dispose its widgets, after which they can no longer be read.
     */
    protected void buttonPressed(int id) {
        _schemaAction = _action.getText();
        _fileName = _file.getText();
        super.buttonPressed(id);
    }

    /** Overridden to manually build the contents of the
     *  dialog box.  */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        Composite panel = new Composite(composite, SWT.NONE);
        GridLayout grid = new GridLayout();
        grid.numColumns = 4;
        grid.horizontalSpacing = 5;
        grid.verticalSpacing = 3;
        grid.marginWidth = 10;
        grid.marginHeight = 10;
        panel.setLayout(grid);

        // title
        Label label = new Label(panel, 16385);
        label.setText(_loc.get("mappingdialog-title"));
        GridData data = new GridData();
        data.horizontalSpan = 4;
        label.setLayoutData(data);

        // action combo
        label = new Label(panel, SWT.LEFT);
        label.setText(_loc.get("mappingdialog-action"));
        label.setToolTipText(_loc.get("mappingdialog-action-tip"));
        data = new GridData();
        data.horizontalSpan = 2;
        label.setLayoutData(data);
        // Read-only, so the text is always one of the five entries below, and each one must have a
        // matching description key for handleAction.
        _action = new Combo(panel, SWT.READ_ONLY | SWT.DROP_DOWN);
        _action.add("refresh");
        _action.add("add");
        _action.add("retain");
        _action.add("drop");
        _action.add("none");
        data = new GridData();
        data.horizontalSpan = 2;
        _action.setLayoutData(data);
        _action.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent se) {
            }

            public void widgetSelected(SelectionEvent se) {
                handleAction();
            }
        });

        // description
        Group group = new Group(panel, SWT.SHADOW_NONE);
        group.setText(_loc.get("mappingdialog-desc"));
        group.setLayout(new FillLayout());
        data = new GridData(GridData.VERTICAL_ALIGN_FILL
            | GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 4;
        data.verticalSpan = 4;
        data.widthHint = 300;
        data.heightHint = 80;
        data.horizontalAlignment = 64;
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        _desc = new Text(group, SWT.READ_ONLY | SWT.WRAP | SWT.MULTI
            | SWT.V_SCROLL);
        group.setLayoutData(data);

        // file
        label = new Label(panel, SWT.NONE);
        label.setText(_loc.get("mappingdialog-file"));
        label.setToolTipText(_loc.get("mappingdialog-file-tip"));
        data = new GridData();
        label.setLayoutData(data);
        _file = new Text(panel, SWT.BORDER | SWT.SINGLE);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        data.widthHint = 120;
        data.horizontalSpan = 2;
        _file.setLayoutData(data);
        Button button = new Button(panel, SWT.PUSH);
        button.setText(_loc.get("mappingdialog-filechoose"));
        data = new GridData();
        data.horizontalAlignment = 64;
        button.setLayoutData(data);
        button.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent se) {
            }

            public void widgetSelected(SelectionEvent se) {
                handleFile();
            }
        });

        // A default action not in the list falls back to the first entry, refresh.
        int index = _action.indexOf(_schemaAction);
        if (index < 0)
            index = 0;
        _action.select(index);
        // Called directly because a programmatic select fires no selection event, so the
        // description would otherwise stay blank until the user changes the choice.
        handleAction();

        return composite;
    }

    private void handleAction() {
        // Builds the localizer key from the current choice; for add the key is
        // mappingdialog-action-add-desc.
        _desc.setText(_loc.get("mappingdialog-action-" + _action.getText() +
            "-desc"));
    }

    private void handleFile() {
        // SAVE style lets the user name a file that does not exist yet.
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE | SWT.SINGLE);
        dialog.setFilterExtensions(new String[]{"*.schema"});
        // leave the current file untouched if the user cancelled
        if (dialog.open() == null)
            return;
        // For filter path /tmp and file out.schema on a system using slash as separator, the field
        // becomes /tmp/out.schema.
        _file.setText(dialog.getFilterPath() + SEP + dialog.getFileName());
    }

    /**
     * Returns false and leaves the tool unchanged on cancel; otherwise sets the action and returns
     * true. An IOException from opening the file is thrown after the action has already been set.
     */
    public static boolean configureTool(Shell shell, MappingTool tool,
        String defaultValue)
        throws IOException {
        MappingToolDialog dialog = new MappingToolDialog(shell, defaultValue);
        if (IDialogConstants.CANCEL_ID == dialog.open())
            return false;

        tool.setSchemaAction(dialog.getSchemaAction());
        Writer writer = dialog.getSchemaWriter();
        // With no file name the tool keeps whatever writer it already had.
        if (writer != null)
            tool.setSchemaWriter(writer);

        return true;
    }
}
