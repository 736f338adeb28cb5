package examples.jbuilder.model;

/**
 * A pet and its owner.
 */
public class Pet
{
    private String name;
    private int age;
    /**
     * The pet's owner, null until something assigns the field.
     */
    private Owner owner;
}
