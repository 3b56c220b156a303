/*
 * Robolectric tests of the Bluetooth multiplayer singleton: the lobby and enable/discoverable
 * requests, the device list, the race between outgoing and incoming sockets, packet framing, and
 * the disconnect dialogs. The Core shadow takes the place of the native callbacks and records each
 * one as a string, and Host records finishActivity request codes instead of acting on them.
 * Connections run on background threads, so the tests poll with await instead of asserting at
 * once. setUp resets the private state of the shared singleton by reflection so that each test
 * starts with no adapter, server socket or listen thread.
 */
package com.evsavex.multiplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static android.bluetooth.BluetoothAdapter.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsavex.android.EmulatorNativeActivity;
import com.evsavex.android.LaunchActivity;
import com.evsavex.android.StringsLoader;
import com.evsavex.game.multiplayer.activities.ConnectingActivity;
import com.evsavex.game.multiplayer.activities.DeviceListActivity;
import com.evsavex.game.multiplayer.activities.DisconnectedAlert;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MultiplayerAndroidTest.Core.class)
public class MultiplayerAndroidTest {
	/**
	 * Each native callback is replaced by an entry in calls; the list is synchronized because
	 * connection threads add to it while the test thread reads it.
	 */
	@Implements(MultiplayerAndroid.class)
	public static class Core {
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		@Implementation protected void mpExit() { calls.add("exit"); }
		@Implementation protected void mpFailure() { calls.add("failure"); }
		@Implementation protected void mpDisconnected() { calls.add("disconnected"); }
		@Implementation protected void mpHideDisconnectDialog() { calls.add("hide"); }
		/**
		 * Records the peer name, remote hash, local hash and role in one string that the tests
		 * compare.
		 */
		@Implementation protected void mpConnectedToPeer(String n, int r, int l, int c) { calls.add(n + " " + r + " " + l + " " + c); }
		/**
		 * Only the first n bytes count as received data.
		 */
		@Implementation protected void mpReceiveMiscData(byte[] b, int n) { calls.add(new String(b, 0, n)); }
	}

	public static class Host extends EmulatorNativeActivity {
		/**
		 * Holds the request codes the singleton asked to finish, so tests can check that the list
		 * and connecting screens are closed.
		 */
		final List<Integer> finished = Collections.synchronizedList(new ArrayList<Integer>());
		@Override public void finishActivity(int requestCode) { finished.add(requestCode); }
	}

	MultiplayerAndroid mp = MultiplayerAndroid.Singleton();
	Host host;
	BluetoothAdapter bt;

	@Before
	public void setUp() {
		LaunchActivity.strings = new StringsLoader("stubs/gamedata/strings.txt");
		assertNotNull(com.evsavex.neogeo.LaunchActivity.DATA_URL); // its static init sets the game UUID
		// Cleared before Cleanup runs; the three nulls then force the next ShowLobby to fetch the
		// adapter and open a new server socket.
		setField(mp, "waiting", false);
		mp.Cleanup();
		setField(mp, "mBluetoothAdapter", null);
		setField(mp, "mServerSocket", null);
		setField(mp, "listenThread", null);
		host = Robolectric.buildActivity(Host.class).setup().get();
		bt = getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		bt.setName("Mine");
		// The tests below build the local name and address hashes from these values.
		shadowOf(bt).setAddress("00:11:22:33:44:55");
		// Cleared last so callbacks caused by setup itself are not counted.
		Core.calls.clear();
	}

	/**
	 * Polls every 10 ms up to 300 times, about three seconds, and then asserts once more so a
	 * timeout fails the test.
	 */
	static void await(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(c.getAsBoolean());
	}

	ShadowActivity.IntentForResult started() {
		return shadowOf(host).getNextStartedActivityForResult();
	}

	/**
	 * The result goes back through the host's shadow, which passes it to the code that started the
	 * request.
	 */
	void answer(ShadowActivity.IntentForResult r, int code, Intent data) {
		shadowOf(host).receiveResult(r.intent, code, data);
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(int button) {
		latest().getButton(button).performClick();
	}

	BluetoothDevice device(String address, String name) {
		BluetoothDevice d = bt.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/**
	 * Simulates a peer connecting to the server socket, so ShowLobby must already have opened one.
	 */
	BluetoothSocket incoming(BluetoothDevice d) {
		ShadowBluetoothServerSocket s = Shadow.extract(getField(mp, "mServerSocket"));
		return s.deviceConnected(d);
	}

	BluetoothSocket link(BluetoothDevice d) throws Exception {
		// Already discoverable, so ShowLobby skips the discoverable request and starts listening;
		// link returns once the accepted socket has become mSocket.
		shadowOf(bt).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		mp.ShowLobby();
		BluetoothSocket s = incoming(d);
		await(() -> getField(mp, "mSocket") == s);
		return s;
	}

	@Test
	public void lobby() throws Exception {
		// Without Bluetooth support the lobby only reports failure to the core.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		mp.ShowLobby();
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		assertEquals(Arrays.asList("failure"), Core.calls);
		bt.setName("Mine@old");
		shadowOf(bt).setEnabled(false);
		mp.ShowLobby();
		String name = bt.getName();
		// The old suffix after "@" is dropped: "Mine@old" becomes "Mine@@@" followed by 32 hex
		// digits.
		assertTrue(name, name.matches("Mine@@@[0-9a-f]{32}"));
		ShadowActivity.IntentForResult r = started();
		assertEquals(ACTION_REQUEST_ENABLE, r.intent.getAction());
		answer(r, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("failure", "failure"), Core.calls);
		// With the adapter reset the next ShowLobby renames the device again, which is why the new
		// name must differ.
		setField(mp, "mBluetoothAdapter", null);
		shadowOf(bt).setEnabled(true);
		mp.ShowLobby();
		assertTrue(bt.getName().matches("Mine@@@[0-9a-f]{32}") && !bt.getName().equals(name));
		r = started();
		assertEquals(ACTION_REQUEST_DISCOVERABLE, r.intent.getAction());
		// Discoverability is requested for 180 seconds.
		assertEquals(180, r.intent.getIntExtra(EXTRA_DISCOVERABLE_DURATION, 0));
		// For a discoverable request the result code carries the granted duration, 180, instead of
		// RESULT_OK.
		answer(r, 180, null);
		assertEquals(DeviceListActivity.class.getName(), started().intent.getComponent().getClassName());
		assertNotNull(getField(mp, "mServerSocket"));
		shadowOf(bt).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		mp.ShowLobby();
		assertEquals(DeviceListActivity.class.getName(), started().intent.getComponent().getClassName());
		// The discoverable path and the repeated lobby add no callbacks to the two failures.
		assertEquals(2, Core.calls.size());
	}

	@Test
	public void deviceListChoiceConnectsAndCancelGoesBack() throws Exception {
		// One bonded device and one found by broadcast make the two list entries.
		shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(device("AA:AA:AA:AA:AA:01", "Bonded"))));
		shadowOf(bt).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		mp.ShowLobby();
		ShadowActivity.IntentForResult list = started();
		DeviceListActivity dl = Robolectric.buildActivity(DeviceListActivity.class, list.intent).setup().get();
		BluetoothDevice found = device("BB:BB:BB:BB:BB:02", "Found");
		dl.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) shadowOf(dl).getContentView();
		assertEquals(2, lv.getCount());
		// Each entry reads as name, newline, address.
		assertEquals("Found\nBB:BB:BB:BB:BB:02", lv.getItemAtPosition(1));
		lv.performItemClick(null, 1, 1);
		assertTrue(dl.isFinishing());
		BluetoothSocket out = found.createRfcommSocketToServiceRecord(null);
		// The outgoing connect is held by the shadow while the connecting screen is up.
		shadowOf(out).blockConnect();
		answer(list, shadowOf(dl).getResultCode(), shadowOf(dl).getResultIntent());
		ShadowActivity.IntentForResult connecting = started();
		assertEquals(ConnectingActivity.class.getName(), connecting.intent.getComponent().getClassName());
		await(() -> out.isConnected() && getField(mp, "mConnectingSocket") == out);
		// Only connectable, so after the cancel the lobby asks to become discoverable again.
		shadowOf(bt).setScanMode(SCAN_MODE_CONNECTABLE);
		answer(connecting, Activity.RESULT_CANCELED, null);
		assertFalse(out.isConnected());
		ShadowActivity.IntentForResult r = started();
		assertEquals(ACTION_REQUEST_DISCOVERABLE, r.intent.getAction());
		answer(r, 180, null);
		// Cancelling and asking again must not reach the core.
		assertTrue(Core.calls.isEmpty());
		// Reset so that the next socket made for the device is a new one; mDevice is set so the
		// connected socket can report its device.
		ShadowBluetoothDevice.reset();
		BluetoothSocket out2 = found.createRfcommSocketToServiceRecord(null);
		setField(out2, "mDevice", found);
		// The device list comes back, and the earlier choice is answered again, this time
		// connecting through.
		answer(started(), Activity.RESULT_OK, shadowOf(dl).getResultIntent());
		await(() -> Core.calls.size() == 1);
		assertTrue(Core.calls.get(0).startsWith("Found "));
		assertTrue(out2.isConnected());
	}

	@Test
	public void firstSocketWinsAndCoreGetsThePeer() throws Exception {
		BluetoothDevice peer = device("BB:BB:BB:BB:BB:02", "Peer"), other = device("CC:CC:CC:CC:CC:03", "Other");
		shadowOf(bt).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		mp.ShowLobby();
		ShadowActivity.IntentForResult list = started();
		BluetoothSocket out = peer.createRfcommSocketToServiceRecord(null);
		// The outgoing attempt to peer is held so the incoming socket from other can arrive while
		// it is still pending.
		shadowOf(out).blockConnect();
		answer(list, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, peer.getAddress()));
		int connecting = started().requestCode;
		await(() -> out.isConnected());
		// Cleared so that only finishes caused by the winning socket are checked.
		host.finished.clear();
		BluetoothSocket in = incoming(other);
		await(() -> Core.calls.size() == 1);
		assertFalse(out.isConnected());
		// The role is 2 when the hash of the local name is at least the hash of "Other", else 1.
		assertEquals("Other " + other.getAddress().hashCode() + " " + bt.getAddress().hashCode() + " "
				+ (bt.getName().hashCode() >= "Other".hashCode() ? 2 : 1), Core.calls.get(0));
		assertTrue(host.finished.containsAll(Arrays.asList(list.requestCode, connecting)));
		// A second incoming socket after the link is made gets closed and leaves mSocket and the
		// callback count unchanged.
		BluetoothSocket late = incoming(peer);
		await(() -> "CLOSED".equals(getField(Shadow.extract(late), "state").toString()));
		assertSame(in, getField(mp, "mSocket"));
		assertEquals(1, Core.calls.size());
	}

	@Test
	public void packetsAreFramedQueuedAndFetched() throws Exception {
		BluetoothDevice peer = device("BB:BB:BB:BB:BB:02", "Peer");
		ShadowBluetoothSocket s = Shadow.extract(link(peer));
		DataInputStream sent = new DataInputStream(s.getOutputStreamSink());
		// The first two bytes of the buffer are the length slot: a 5-byte buffer goes out as 3, 0
		// and then "hi!", the length in little-endian order.
		mp.SendReliableData(new byte[] {9, 9, 'h', 'i', '!'});
		// Likewise 258 bytes go out with a header of 0, 1, which is 256; the two frames add up to
		// the 263 bytes read.
		mp.SendUnreliableData(new byte[258]);
		byte[] got = new byte[5 + 258];
		sent.readFully(got);
		assertArrayEquals(new byte[] {3, 0, 'h', 'i', '!', 0, 1}, Arrays.copyOf(got, 7));
		OutputStream feed = s.getInputStreamFeeder();
		// The length byte arrives alone, and the sleep lets the reader see the split header before
		// the rest.
		feed.write(6);
		Thread.sleep(100);
		// Two frames starting with "ggpo" (6 and 5 bytes) are followed by a 3-byte frame "abc"
		// that reaches the core as misc data.
		feed.write(new byte[] {0, 'g', 'g', 'p', 'o', 1, 2, 5, 0, 'g', 'g', 'p', 'o', 7, 3, 0, 'a', 'b', 'c'});
		await(() -> Core.calls.contains("abc"));
		byte[] out = new byte[16];
		assertEquals(7, mp.FetchPackets(out));
		// Queued packets come back with the "ggpo" tag removed and a new two-byte length: 2,0 then
		// 1,2, and 1,0 then 7.
		assertArrayEquals(new byte[] {2, 0, 1, 2, 1, 0, 7}, Arrays.copyOf(out, 7));
		assertEquals(0, mp.FetchPackets(out));
		mp.Disconnect(true);
		// The disconnect marker is 0xFFFF, which reads the same in either byte order.
		assertEquals(0xFFFF, sent.readUnsignedShort());
		assertNull(getField(mp, "mSocket"));
		// Both an incoming 0xFFFF length and a length of 4097 end the link and tell the core it is
		// disconnected.
		for (int len : new int[] {0xFFFF, 4097}) {
			Core.calls.clear();
			s = Shadow.extract(link(peer));
			s.getInputStreamFeeder().write(new byte[] {(byte) len, (byte) (len >> 8)});
			await(() -> getField(mp, "mSocket") == null);
			assertTrue(Core.calls.contains("disconnected"));
		}
		Core.calls.clear();
		// Once unlinked, a late incoming socket is closed and reaches neither mSocket nor the
		// core.
		BluetoothSocket late = incoming(peer);
		await(() -> "CLOSED".equals(getField(Shadow.extract(late), "state").toString()));
		assertNull(getField(mp, "mSocket"));
		assertTrue(Core.calls.isEmpty());
	}

	@Test
	public void dialogsAndLoss() throws Exception {
		link(device("BB:BB:BB:BB:BB:02", "Peer"));
		Core.calls.clear();
		mp.ShowWaitDialog();
		AlertDialog wait = latest();
		assertTrue(wait.isShowing());
		// A new host activity takes over the wait dialog: the old one is hidden and the new one is
		// built on the new host.
		Host next = Robolectric.buildActivity(Host.class).setup().get();
		AlertDialog moved = latest();
		assertFalse(wait.isShowing());
		assertSame(next, ((ContextWrapper) moved.getContext()).getBaseContext());
		moved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mp.Disconnected("again");
		assertNull(getField(mp, "mSocket"));
		mp.ShowLobby();
		mp.Failure("lost");
		mp.Failure("again");
		mp.ShowDisconnectDialog();
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_NEGATIVE);
		mp.ShowCustomDisconnectDialog("title_wait");
		assertEquals(LaunchActivity.strings.getString("title_wait"), shadowOf(latest()).getMessage());
		click(AlertDialog.BUTTON_NEGATIVE);
		mp.ShowFGDisconnectDialog();
		click(AlertDialog.BUTTON_NEGATIVE);
		mp.ShowDisconnectAlert();
		ShadowActivity.IntentForResult r = shadowOf(next).getNextStartedActivityForResult();
		DisconnectedAlert a = Robolectric.buildActivity(DisconnectedAlert.class, r.intent).setup().get();
		((ViewGroup) shadowOf(a).getContentView()).getChildAt(1).performClick();
		shadowOf(next).receiveResult(r.intent, shadowOf(a).getResultCode(), null);
		// The seven callbacks that the dialogs and losses above produced, in order.
		assertEquals(Arrays.asList("disconnected", "failure", "hide", "exit", "exit", "exit", "exit"), Core.calls);
	}
}
