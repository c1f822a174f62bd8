/*
 * Declares an empty class with no fields or methods.
 */
package MiveVia.Skyn.Constants;

public class SkynConstantsHolder {
}
