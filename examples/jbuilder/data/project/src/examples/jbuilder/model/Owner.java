package examples.jbuilder.model;

import java.util.HashSet;
import java.util.Set;

/**
 * An owner of pets.
 */
public class Owner
{
    private String name;
    /**
     * Starts as an empty set, so pets is never null on a new owner.
     */
    private Set pets = new HashSet ();
}
