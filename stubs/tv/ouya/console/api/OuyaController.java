/*
 * Stand-in for the OUYA console API. There is no OUYA console here, so no device is an OUYA
 * controller until a test's own call attaches one.
 */
package tv.ouya.console.api;

import java.util.HashMap;
import java.util.Map;

public class OuyaController {
	private static final Map<Integer, Integer> players = new HashMap<Integer, Integer>();

	public static int getPlayerNumByDeviceId(int deviceId) {
		Integer player = players.get(deviceId);
		return player == null ? -1 : player;
	}

	/** An OUYA controller with this device id is attached as this player. */
	public static void attach(int deviceId, int player) {
		players.put(deviceId, player);
	}
}
