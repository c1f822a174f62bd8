/*
 * Frames outgoing commands and decodes incoming breath-test packets. buildPacket puts a command
 * between a start byte and an end byte, and parsePacket removes that framing, switches on the
 * command byte and turns status bytes into BreathalyzerCallbacks calls. State lasts between
 * packets: each BAC packet updates useCount, and an ABR packet sets blowAborted, which stops a
 * blow-progress timer started by an earlier packet.
 */
package MiveVia.Mobile;

import MiveVia.API.BreathalyzerCallbacks;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.ControlBytes;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MessageParser {

	private static final String TAG = "Messaging_Mobile";
	
	/**
	 * volatile because the Timer thread reads it while parsePacket writes it on the caller's
	 * thread.
	 */
	private volatile boolean blowAborted = false;
	private int useCount = -1;
	
	public MessageParser() {}
	
	public static byte[] buildPacket(byte[] command) {
		
		// The size is fixed at 20, so a 3-byte command gives STX, the command, EOT at index 4, and
		// 15 zero bytes.
		ByteBuffer bb = ByteBuffer.wrap(new byte[20]);
		
		byte STX = 0x02;
		byte EOT = (byte)0xE0;
		
		bb.put(STX);
		bb.put(command);
		bb.put(EOT);
		
		return bb.array();
	}
	
	public void parsePacket(byte[] message, final BreathalyzerCallbacks callback, final BACTrackDeviceType deviceType) {
		byte STX = 0x02;
		byte EOT = (byte)0xE0;
		
		byte RES = (byte)0xA0;
		byte BAC = (byte)0x81;
		byte ABR = (byte)0x82;
		
		// The packet is rejected when either STX or EOT is wrong.
		if (message[0] != STX || message[message.length - 1] != EOT) {
			Log.d(TAG, "ERROR: Received malformed packet (did not start with STX and end with EOT)");
			return;
		}
		
		// Both framing bytes are dropped; body byte 0 is the command and byte 1 is the status or
		// error code.
		final byte[] messageBody = Arrays.copyOfRange(message, 1, message.length - 1);
		
		byte command = messageBody[0];
		
		if (command == RES) {
			Log.d(TAG, "Command acknowledged.");
		} else if (command == BAC) {
			
			// get use count
			try {
				// Big-endian in body bytes 5 and 6: 0x01 0x2C gives 300. Done before the status
				// switch, so every BAC packet updates the count.
				useCount = ((messageBody[5] & 0xFF) << 8) + (messageBody[6] & 0xFF);
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d(TAG, "WARNING: Unable to get use count from packet (too short). Check device.");
			}
			
			byte status = messageBody[1];
			
			if (status == ControlBytes.STATUS_COUNTDOWN) {
				// countdown
				byte timeLeft = messageBody[4];
				callback.BACtrackCountdown(timeLeft);
			} else if (status == ControlBytes.STATUS_BLOW_NOW) {
				// start blowing
				blowAborted = false;
				callback.BACtrackStart();
			} else if (status == ControlBytes.STATUS_KEEP_BLOWING) {
				// time to blow
				
				if (deviceType == BACTrackDeviceType.BACTrackDeviceType_MOBILEV2) {
					// Remaining time comes in fifths: 5 gives 1.0 and 2 gives 0.4.
					float percentageLeft = ((float) (messageBody[4]) / 5);
					callback.BACtrackBlow(percentageLeft);
				} else {
				
					final long duration = (deviceType == BACTrackDeviceType.BACTrackDeviceType_MOBILE) ? 3700 : 5500;
					
					final long startTime = System.currentTimeMillis();
					
					final Timer timer = new Timer("blowTimer");
					
					// Fires at once and then every 100 ms. At 1850 ms of 3700 it reports 0.5; at
					// or past the duration it reports 0 and cancels.
					timer.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
							// Clearing the flag here keeps the next timer from being cancelled
							// straight away.
							if (blowAborted) {
								timer.cancel();
								blowAborted = false;
							} else {
								long elapsed = System.currentTimeMillis() - startTime;
								if (elapsed < duration) {
									callback.BACtrackBlow(1 - (float) elapsed / duration);
								} else {
									callback.BACtrackBlow(0.0f);
									timer.cancel();
								}
							}
						}
						
					}, 0, 100);
				}
			} else if (status == ControlBytes.STATUS_ANALYZING) {
				// analyzing breath
				callback.BACtrackAnalyzing();
			} else if (status == ControlBytes.STATUS_FINISHED) {
				// results ready
				float results = (float) ((((messageBody[2] & 0xFF) * 256) + (messageBody[3] & 0xFF))) / 10000;
				
				callback.BACtrackResults(results);
			}
		} else if (command == ABR) {
			// blow aborted
			byte errorCode = messageBody[1];
			callback.BACtrackError(errorCode);
			blowAborted = true;
		}
		
	}
	
	public int getUseCount() {
		return useCount;
	}
	
}
