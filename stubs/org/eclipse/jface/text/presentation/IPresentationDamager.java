// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text.presentation), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text.presentation;

/**
 * Finds the range a change damages; the stand-in recolours whole documents.
 */
public interface IPresentationDamager
{
}
