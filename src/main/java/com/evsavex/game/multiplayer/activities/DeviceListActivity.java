/*
 * Lets the player pick a Bluetooth device. onCreate lists the bonded devices first, then starts
 * discovery and adds each device announced by an ACTION_FOUND broadcast. The shown names and the
 * addresses list stay in step, so list position i matches addresses index i. A tap stops discovery
 * and returns that address, and onDestroy stops discovery and unregisters the receiver registered
 * in onCreate.
 */
package com.evsavex.game.multiplayer.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the bonded and the discovered Bluetooth devices; the one chosen is returned with
 * RESULT_OK and its address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter adapter;
	private ArrayAdapter<String> names;
	/**
	 * Parallel to names: it is used to find duplicates and to look up the address for a tapped
	 * position.
	 */
	private final ArrayList<String> addresses = new ArrayList<String>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result is set to cancelled first, so leaving with back or by any other means without
		// a tap returns RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(names);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Discovery is stopped before the result is returned so that it does not keep
				// running after a choice has been made.
				adapter.cancelDiscovery();
				setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
				finish();
			}
		});
		setContentView(list);

		adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : adapter.getBondedDevices())
			addDevice(device);
		// The receiver is registered after the bonded devices are listed, and discovery starts
		// only after that, so no found event is missed.
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		adapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device) {
		// The address is the key, so a device that is both bonded and discovered, or found twice,
		// appears only once.
		if (addresses.contains(device.getAddress()))
			return;
		addresses.add(device.getAddress());
		names.add(device.getName() + "\n" + device.getAddress());
	}

	@Override
	protected void onDestroy() {
		adapter.cancelDiscovery();
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
