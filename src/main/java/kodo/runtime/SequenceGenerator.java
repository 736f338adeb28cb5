package kodo.runtime;

/**
 * Generator for sequence values.
 */
public interface SequenceGenerator {

    /**
     * Return the next number in the sequence.
     */
    public Number getNext ();
}
