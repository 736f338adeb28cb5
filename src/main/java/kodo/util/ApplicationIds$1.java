/*
 * Declares an empty package-private class with no members or behavior.
 */
package kodo.util;

class ApplicationIds$1 {}
