/*
 * Five constants naming units of measure, with no extra data or methods.
 */
package MiveVia.Constants;

public enum BACtrackUnit
{
    BACtrackUnit_bac,
    BACtrackUnit_mgL,
    BACtrackUnit_permille,
    BACtrackUnit_permilleByMass,
    BACtrackUnit_mg
}
