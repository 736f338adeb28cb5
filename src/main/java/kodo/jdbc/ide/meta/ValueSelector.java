package kodo.jdbc.ide.meta;

/**
 * An interface representing a component that is reponsible for getting
 * a value to use in a {@link MappingValueComponent}.
 *
 */
public interface ValueSelector
{

    /**
     * Display a window that will get a value for this {@link MappingValueComponent},
     * and store the value for retrieval by the component.
     * 
     * @return True, if the operation was successful.
     */
    public boolean show ();

    /**
     * Return the label to use in the component.
     * 
     * @return The label to use in the component.
     */
    public String getLabel ();
}
