/*
 * Writes the mapping information of the selected classes to an XML file the user picks. The action
 * is enabled only when every selected class has mapping info in the repository. doAction shows a
 * save dialog that lists .mapping files, gathers the non-null MappingInfo objects, and serializes
 * them through Export, whose getObjects returns exactly that collection.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.Ide;
import com.belridex.ide.IdeException;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.explorer.MetaDataAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingInfo;
import kodo.jdbc.meta.XMLMappingInfoSerializer;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

public class ExportMappingAction implements MetaDataAction {

    static final Localizer _loc = Localizer.forPackage
        (ExportMappingAction.class);

    private MetaDataIde _ide;

    public ExportMappingAction(MetaDataIde ide) {
        _ide = ide;
    }

    public String getLabel() {
        return _loc.get("exportmapping-label");
    }

    public boolean isEnabled(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        for (int i = 0; i < metas.length; i++)
            if (repos.retrieveMappingInfo(metas[i]) == null)
                return false;
        return true;
    }

    public void doAction(ClassMetaData[] metas, IdeMappingRepository repos) {
        // The chooser opens in the IDE's configured directory; _ide is cast to Ide to reach
        // getConfig.
        JFileChooser chooser = new JFileChooser
            (((Ide) _ide).getConfig().getIdeDir());
        chooser.setFileFilter(new FileFilter() {
            public boolean accept(java.io.File f) {
                // Directories stay listed for navigation, and file names match case-insensitively,
                // so "A.MAPPING" is shown; the filter only limits what is listed, not the name the
                // user types.
                return f.isDirectory() || f.getName().toLowerCase().
                    endsWith(".mapping");
            }

            public String getDescription() {
                return _loc.get("exportmapping-filter-desc");
            }
        });
        // Only approval (0) continues; cancel or a dialog error returns without writing.
        if (0 != chooser.showSaveDialog(Ide.getManager().getFrame()))
            return;
        File file = chooser.getSelectedFile();

        Collection infos = new LinkedList();
        for (int i = 0; i < metas.length; i++) {
            MappingInfo info = repos.retrieveMappingInfo(metas[i]);
            // Classes without mapping info are skipped rather than serialized.
            if (info != null)
                infos.add(info);
        }

        Export export = new Export(_ide.getJDBCConfiguration(), infos);
        try {
            export.serialize(file, false, true);
        } catch (Exception e) {
            // Any serialization failure is rethrown as IdeException with a localized message.
            throw new IdeException(_loc.get("exportmapping-error", e), e);
        }
    }

	/**
	 * Serializer subclass that is handed a fixed collection of MappingInfo objects to write.
	 */
	private static class Export
	    extends XMLMappingInfoSerializer {

		Collection _infos;

		public Export(JDBCConfiguration conf, Collection infos) {
			super(conf);
			_infos = infos;
		}

		/**
		 * Returns the collection given to the constructor, so only the chosen classes' mappings
		 * are serialized.
		 */
		public Collection getObjects() {
			return _infos;
		}
	}
}
