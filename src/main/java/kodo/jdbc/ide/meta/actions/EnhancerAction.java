/*
 * Runs the JDO enhancer over the classes described by the selected metadata. Class names are
 * collected in selection order into a string array. That array is passed to JDOEnhancer.run along
 * with the IDE's JDBC configuration, the repository's delegate and the IDE class loader. I/O
 * failures surface as IdeException.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeException;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import kodo.enhance.JDOEnhancer;
import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.explorer.MetaDataAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

public class EnhancerAction implements MetaDataAction {
    
    private static final Localizer _loc = Localizer.forPackage
        (EnhancerAction.class);

    public String getLabel() {
        return _loc.get("enhancer-label");
    }
    
    public boolean isEnabled(ClassMetaData[] metas, 
        IdeMappingRepository repos) {
        return true;
    }

    public void doAction(ClassMetaData[] metas, IdeMappingRepository repos) {
        // A null or empty selection returns without running the enhancer.
        if (metas == null || metas.length == 0)
            return;
                
        Collection c = new LinkedList();
        for (int i = 0; i < metas.length; i++)
            c.add(metas[i].getDescribedType().getName());

        try {
            String[] args = (String[]) c.toArray(new String[c.size()]);
            // The IDE is reached through the static MetaDataIde.getIde(), because this action
            // holds no reference of its own.
            MetaDataIde ide = MetaDataIde.getIde();
            JDOEnhancer.run(ide.getJDBCConfiguration(), args, 
                repos.getDelegate(), null, ide.getClassLoader(), 
                null, true);
        } catch (IOException ioe) {
            // IOException is rethrown as IdeException with a localized message that includes the
            // cause.
            throw new IdeException(_loc.get("enhancer-io", ioe), ioe);
        }
    }
}
