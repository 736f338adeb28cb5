package kodo.jdbc.ide.meta.explorer;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

/**
 * An action on meta-data selected from the MetaDataExplorer.
 */
public interface MetaDataAction
{
	/**
	 * Return a human-readable label for this action. Labels are used
	 * to display actions.
	 */
	String getLabel();
	
	/**
	 * Return whether the action is available for the given meta-datas.
	 * A list of all selected <code>ClassMetaData</code>s will be used
	 * with this method, so extra care should be taken with this method
	 * to disable as needed.
	 */
	boolean isEnabled(ClassMetaData[] meta, IdeMappingRepository repos);
	
	/**
	 * Do the actual action work.
	 */
	void doAction(ClassMetaData[] meta, IdeMappingRepository repos);
}
