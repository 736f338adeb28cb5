/*
 * Declares an empty package-private class with no fields or methods.
 */
package kodo.query;

class JDOQLTool$1 {

}
