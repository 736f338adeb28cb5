// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.actions;

/**
 * An action that updates its state before it is shown.
 */
public abstract class UpdateAction
    extends javax.swing.AbstractAction
{
}
