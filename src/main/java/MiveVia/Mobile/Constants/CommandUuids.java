package MiveVia.Mobile.Constants;

import MiveVia.Constants.ControlBytes;

public class CommandUuids
{
    /**
     * Written to the sensor characteristic, which has the same short ID (FFFB) as
     * Characteristics.RESET_DEVICE, so it is the reset-timeout command.
     */
    public static final byte[] sensorCommand = ControlBytes.CMD_RESET_TIMEOUT;
}
