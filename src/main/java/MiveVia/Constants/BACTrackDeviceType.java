/*
 * Supported breathalyzer device types, with UNKNOWN as the fallback. Each constant maps to two
 * strings: a display name and a single-line raw name.
 */
package MiveVia.Constants;

public enum BACTrackDeviceType
{

    BACTrackDeviceType_VIO,
    BACTrackDeviceType_MOBILE,
    BACTrackDeviceType_C6,
    BACTrackDeviceType_C8,
    BACTrackDeviceType_MOBILEV2,
    BACTrackDeviceType_SKYN,
    BACTrackDeviceType_UNKNOWN;


    /**
     * Same strings as getRawDeviceName except for MOBILE, which adds a deprecation warning after
     * two newlines, and the default, which gives "unknown".
     */
    public String getDisplayName()
    {
        switch(this){

            case BACTrackDeviceType_C6:
                return "bactrack-c6";
            case BACTrackDeviceType_C8:
                return "bactrack-c8";
            case BACTrackDeviceType_MOBILE:
                return "bactrack-mobile-v1\n\nWarning: Breathalyzer deprecated";
            case BACTrackDeviceType_MOBILEV2:
                return "bactrack-mobile-v2";
            case BACTrackDeviceType_VIO:
                return "bactrack-vio";
            case BACTrackDeviceType_SKYN:
                return "bactrack-skyn";
            // Only BACTrackDeviceType_UNKNOWN reaches here, because every other constant has a
            // case.
            default:
                return "unknown";
        }
    }

    /**
     * Single-line names with no warning text. The default case gives "device-type-unknown" rather
     * than "unknown".
     */
    public String getRawDeviceName()
    {
        switch(this){
            case BACTrackDeviceType_C6:
                return "bactrack-c6";
            case BACTrackDeviceType_C8:
                return "bactrack-c8";
            case BACTrackDeviceType_MOBILE:
                return "bactrack-mobile-v1";
            case BACTrackDeviceType_MOBILEV2:
                return "bactrack-mobile-v2";
            case BACTrackDeviceType_VIO:
                return "bactrack-vio";
            case BACTrackDeviceType_SKYN:
                return "bactrack-skyn";
            default:
                return "device-type-unknown";
        }
    }

}
