package MiveVia.Constants;

import MiveVia.Skyn.Constants.SkynCharacteristicUuids;

import java.util.UUID;

/**
 * Contains all the UUIDs for the services for all of the supported devices.
 */
public class Services
{
    /**
     * These aliases point at per-device constant classes, so changing those classes changes these
     * values.
     */
    public static final UUID MOBILE_GENERAL = MiveVia.Mobile.Constants.ServiceUuids.serviceUuid;
    public static final UUID MOBILE_SERIAL = MiveVia.Mobile.Constants.ServiceUuids.commandServiceUuid;

    public static final UUID MOBILEV2_BREATH = MiveVia.MobileV2.Constants.ServiceUuids.commandServiceUuid;

    public static final UUID VIO_SERIAL = MiveVia.VIO.Constants.ServiceUuids.vendorServiceUuid;
    public static final UUID C6_GENERAL = MiveVia.C6.Constants.C6Services.customService;
    /**
     * Both SKYN fields alias service UUIDs from SkynCharacteristicUuids.
     */
    public static final UUID SKYN_SERIAL = SkynCharacteristicUuids.SERIAL_SERVICE_UUID;

    public static final UUID SKYN_SYNC_SERIAL = SkynCharacteristicUuids.SYNC_SERIAL_SERVICE_UUID;


}
