/*
 * Supplies an editor with no columns whose mapping type is "state-image". Its label and its
 * description both come from one SLabel, looked up under the "stateimage" key when the class
 * loads.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.NoneEditor;

import serp.util.Localizer;

public class StateImageIndEditor
    extends NoneEditor
{

    private static final Localizer _loc = Localizer.forPackage
        (StateImageIndEditor.class);
    private static final SLabel _label = SLabel.get(_loc, "stateimage");

    public String getMappingType() {
        return "state-image";
    }

    public String getLabel() {
        return _label.getLabel();
    }

    public String getTypeDescription() {
        return _label.getDesc();
    }
}
