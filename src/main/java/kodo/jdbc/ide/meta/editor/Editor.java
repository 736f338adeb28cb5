package kodo.jdbc.ide.meta.editor;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Interface that editors should implement. An {@link EditorFactory} is 
 * responsible for creating these. Do NOT attempt to create these on your
 * own and manage them outside of calling {@link EditingPane#addEditor}.
 * In fact, you need not implement an {@link Editor} unless you implement
 * a custom {@link EditorFactory}.
 *
 */
public interface Editor
{
    /**
     * Return the main component. MUST NOT be null.
     */
    public JComponent getComponent ();
    
    /**
     * The text label for the editor.
     */
    public String getLabel ();

    /**
     * The icon for the editor.
     */
    public Icon getIcon ();

    /**
     * Manager-specific ID.
     */
    public String getId();

    /**
     * Return the factory that created this editor.
     */
	public EditorFactory getFactory();

    /**
     * Saves the state of this editor. Up to the implementation to determine
     * what is appropriate.
     */
	public void save();
    
    /**
     * This method will be called when the component of this editor is
     * activated. For example, the right component of JTabbedPane, or
     * the selected object in a JComboBox.
     */
    public void notifyActivate();

    /**
     * This method will be called when the component of this editor is
     * closed.
     */
    public void notifyClose();
}
