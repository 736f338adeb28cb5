package kodo.runtime;

import com.belridex.rop.ResultObjectProvider;

/**
 * <p>A result object provider returns instances of persistence-capable
 * classes.</p>
 *
 * @see	com.belridex.rop
 */
public interface PCResultObjectProvider
    extends ResultObjectProvider {
    /**
     * Initialize the result object provider.
     *
     * @param sm state manager of the persistence manager that will hold
     * 	the instances being provided
     * @param state state that the provided instances should be in when
     *	provided
     * @param conf fetch configuration that should be used when provided
     * 	instances of the returned objects
     */
    void initialize(KodoStateManager sm, JDOState state,
        FetchConfiguration conf) throws Exception;
}
