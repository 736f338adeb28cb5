/*
 * Declares an empty package-private class that has no members of its own.
 */
package kodo.jdbc.ide.meta.visual;

class ClassNode$1 {

}
