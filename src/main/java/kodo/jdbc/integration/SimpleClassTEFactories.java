/*
 * Holds three fixed editor lists used by MappingInfoPanel, each wrapped in a StaticTEFactory:
 * class mapping strategies, version indicator kinds and class indicator kinds. The editor objects
 * are created once, when this class is initialized.
 */
package kodo.jdbc.integration;

import kodo.jdbc.ide.meta.NoneEditor;
import kodo.jdbc.ide.meta.StaticTEFactory;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.map.BaseClassEditor;
import kodo.jdbc.ide.meta.map.FlatClassEditor;
import kodo.jdbc.ide.meta.map.InClassNameIndEditor;
import kodo.jdbc.ide.meta.map.StateImageIndEditor;
import kodo.jdbc.ide.meta.map.VersionDateEditor;
import kodo.jdbc.ide.meta.map.VersionNumberEditor;
import kodo.jdbc.ide.meta.map.VerticalClassEditor;

public class SimpleClassTEFactories {
    public static StaticTEFactory CLASS =
        new StaticTEFactory(new TypeEditor[] {
            new BaseClassEditor(null, null),
            new VerticalClassEditor(null, null),
            new FlatClassEditor()
        });

    /**
     * The version and class indicator lists end with NoneEditor, an option for no indicator; the
     * class list has no such option.
     */
    public static StaticTEFactory VERSION =
        new StaticTEFactory(new TypeEditor[] {
            new VersionNumberEditor(null),
            new VersionDateEditor(null),
            new StateImageIndEditor(),
            new NoneEditor()
        });

    public static StaticTEFactory INDICATOR =
        new StaticTEFactory(new TypeEditor[] {
            new InClassNameIndEditor(null),
            new NoneEditor()
        });
}
