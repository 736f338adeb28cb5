// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.editor;

/**
 * A source editor.
 */
public class EditorPane
    extends javax.swing.JEditorPane
{
}
