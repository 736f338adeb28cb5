/*
 * Declares an empty package-private class with no members or behavior.
 */
package kodo.datacache;

class QueryCacheImpl$1 {
}
