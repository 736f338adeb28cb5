/*
 * Declares an empty package-private class that has no fields or methods.
 */
package kodo.jdbc.ide.meta;

class ExtensionsComponent$1 {}
