/*
 * Stand-in for the OUYA console API. There is no OUYA console here, so no device is an OUYA
 * controller.
 */
package tv.ouya.console.api;

public class OuyaController {
	public static int getPlayerNumByDeviceId(int deviceId) {
		return -1;
	}
}
