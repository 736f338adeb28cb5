package kodo.jdbc.ide.meta.explorer;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

/**
 * An action on the explorer that does not require meta-data selection.
 */
public interface RootAction
{
    /**
     * Return a human-readable label for this action. Labels are used
     * to display actions.
     */
    String getLabel ();

    /**
     * Return whether the action is available.
     */
    boolean isEnabled ();

    /**
     * Do the actual action work.
     */
    void doAction (IdeMappingRepository repos);
}
