package kodo.enhance;

import java.io.IOException;

import serp.bytecode.BCClass;

/**
 * Allows custom writing of enhanced bytecode.
 *
 */
public interface BytecodeWriter {

    /**
     * Write the given bytecode to the final persistent location. This may have
     * already happened, or may never happen. For example, if and old class
     * file is being written over a new class file, this method should have no
     * effect.
     */
    public void write(BCClass bc) throws IOException;
}
