/*
 * Runs a two-player Bluetooth RFCOMM link on behalf of native game code, through one shared
 * instance. ShowLobby prepares the adapter and gets Bluetooth enabled and discoverable. The
 * results of those system screens come back through ActivityResult, which drives the lobby
 * forward. A listen thread accepts incoming peers while DeviceListActivity lets the user pick one
 * for ConnectThread to dial, and whichever socket reaches ConnectedToPeer first becomes the
 * session. ReceiveThread then reads length-prefixed frames, queueing 'ggpo' packets for
 * FetchPackets and handing others to native code. Cleanup tears the link down between lobbies, and
 * disconnects, failures and dialogs report back through native callbacks.
 */
package com.evsavex.multiplayer;

import static com.evsavex.android.LaunchActivity.strings;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.evsavex.android.EvsaVexActivity;
import com.evsavex.game.multiplayer.activities.ConnectingActivity;
import com.evsavex.game.multiplayer.activities.DeviceListActivity;
import com.evsavex.game.multiplayer.activities.DisconnectedAlert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class MultiplayerAndroid
{
	/**
	 * Created eagerly and returned by Singleton(), so every caller shares the connection state
	 * below.
	 */
	private static MultiplayerAndroid instance = new MultiplayerAndroid();
	
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Established session socket. It stays null until ConnectedToPeer claims one, and Failure and
	 * ActivityResult read null as "no session yet".
	 */
	private BluetoothSocket mSocket = null;
	/**
	 * Outgoing socket that ConnectThread is dialing. It is held here so Cleanup and
	 * ConnectedToPeer can close it when the lobby ends or a listener connection wins.
	 */
	private BluetoothSocket mConnectingSocket = null;
	private BluetoothServerSocket mServerSocket = null;

	/**
	 * Streams of mSocket, set in ConnectedToPeer and cleared in Cleanup.
	 */
	private OutputStream mOut = null;
	private InputStream mIn = null;

	/**
	 * Guards recvBuffer while ReceiveThread appends to it through PushPacket and FetchPackets
	 * swaps it out.
	 */
	private ReentrantLock recvLock = new ReentrantLock();
	/**
	 * True while a lobby or session is live. It gates the native mpDisconnected and mpFailure
	 * calls, decides whether ConnectedToPeer accepts a socket, and keeps the ReceiveThread loop
	 * running.
	 */
	private boolean active = false;
	/**
	 * Cleared once connected, so ListenThread stops retrying after an accept error instead of
	 * sleeping and looping.
	 */
	private boolean listening = false;
	private Thread listenThread = null;

	/**
	 * Whether the wait dialog should be visible; it is read and written under the instance
	 * monitor.
	 */
	private boolean waiting = false;
	private Activity activity;

	private static final int 			VERSION_CODES_Q = 29;
	private LocationManager 			locationManager;
	private final int    				GPS_INTENT_RESULT = 12345;
	/**
	 * Volatile because ActivityResult clears it while ShowLobby polls it from another call path.
	 */
	private volatile boolean 				intentWaiting = false;
	/**
	 * Seconds passed as EXTRA_DISCOVERABLE_DURATION when requesting discoverability.
	 */
	private final int    				SEARCH_DURATION = 180;
	
	private AlertDialog waitDialog;
	/**
	 * Double buffer: PushPacket fills recvBuffer, FetchPackets swaps the two lists and drains the
	 * one it took.
	 */
	private ArrayList<byte[]> recvBuffer = new ArrayList<byte[]>(32);
	private ArrayList<byte[]> fetchBuffer = new ArrayList<byte[]>(32);

	/**
	 * Separators for the random suffix ShowLobby appends to the adapter name; the old single
	 * separator is still stripped.
	 */
	public static String 				UuidSeparatorOld = "@";
	public static String					UuidSeparator = "@@@";
	public static String 				GameidSeparator = ":::";
	private static UUID uuid;

	/**
	 * Request codes passed to startActivityForResult and matched in ActivityResult; Cleanup also
	 * passes them to finishActivity.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 0x8001;
	private static final int REQUEST_ENABLE_BT = 0x8002;
	private static final int REQUEST_ENABLE_DISCOVERY = 0x8003;
	private static final int REQUEST_CONNECT_SOCKET = 0x8004;
	private static final int DIALOG_DISCONNECTED = 0x8005;
	private static final int DIALOG_WAIT = 0x8006;
	
	// Implemented in native code
	private native void mpExit();
	private native void mpFailure();
	private native void mpDisconnected();
	private native void mpHideDisconnectDialog();
	public static native void mpIdle();
	private native void mpConnectedToPeer(String remote_name, int remote_id, int local_id, int color);
	private native void mpReceiveMiscData(byte[] buffer, int len);

	private MultiplayerAndroid()
	{
	}

	public static MultiplayerAndroid Singleton()
	{
		return instance;
	}

	/**
	 * Uses String.hashCode, which is defined by the language, so the same address or name yields
	 * the same ID on both devices.
	 */
	public int AddressToID(String addr)
	{
		return addr.hashCode();
	}

	/**
	 * Reads the GPS provider state through the current activity. If GPS is off, it opens the
	 * location settings screen and sets intentWaiting until ActivityResult receives
	 * GPS_INTENT_RESULT.
	 */
	public void checkGPS() {
		
			locationManager = (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE );
	
			boolean gpsStatus=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	
			if (!gpsStatus) {
					enableLocationSettings();
			}
	
	}
	// enabling the GPS for android Q on new location system
	private void enableLocationSettings() {
			Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intentWaiting = true;
			activity.startActivityForResult(settingsIntent, GPS_INTENT_RESULT);
	}


	/**
	 * Adapter setup and renaming run only on the first call, while mBluetoothAdapter is null.
	 * Every call then resets the link and walks the enable, discoverable and device-list chain
	 * again.
	 */
	public void ShowLobby()
	{
		try
		{
			uuid = UUID.fromString(EvsaVexActivity.GAME_ANDROID_UUID);
			if (mBluetoothAdapter == null)
			{
				// The location check runs only when SDK_INT equals VERSION_CODES_Q exactly.
				if (VERSION_CODES_Q == Build.VERSION.SDK_INT) {
					checkGPS();
					while(intentWaiting){
					}
					}
				else{
					intentWaiting = false;
				}
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// If the adapter is null, then Bluetooth is not supported
				if (mBluetoothAdapter == null) {
					// Setting active first makes Failure reach mpFailure, since Failure only
					// notifies native code while active and mSocket is null.
					active = true;
					Failure("no bluetooth adapter");
					return;
				}
				
				
				// strip any previously appended suffix and append a fresh random one to the adapter name
				String btAdapterName = mBluetoothAdapter.getName();
				// split takes a regex, but "@" has no special meaning in one. Example:
				// "Phone@@@abc" split on "@" gives ["Phone","","","abc"], leaving "Phone", so this
				// step also strips suffixes made with the newer separator.
				String[] splitOldResultList = btAdapterName.split(UuidSeparatorOld, 0);
				if (splitOldResultList.length >= 2){
					btAdapterName = splitOldResultList[0];
				}
				
				String[] splitResultList = btAdapterName.split(UuidSeparator, 0);
				if (splitResultList.length >= 2){
					btAdapterName = splitResultList[0];
				}
				// A random UUID string is 36 characters; removing its four hyphens leaves 32 hex
				// digits. "Phone" becomes "Phone@@@" followed by those digits.
				String appendUUID = UUID.randomUUID().toString().replace("-", "");
				String finalUUID = btAdapterName + UuidSeparator+appendUUID;
				mBluetoothAdapter.setName(finalUUID);
			}

			// Cleanup closes any previous link and clears active, so active is set back to true
			// right after.
			Cleanup();
			active = true;

			// If Bluetooth is not on, request that it be enabled.
			// BluetoothEnabled() will then be called from ActivityResult
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				// Otherwise, setup the game
			} else {
				BluetoothEnabled();
			}
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * The caller must leave the first two bytes free for the header. The header holds the payload
	 * length (buf.length minus 2), little-endian. Example: a 10-byte buffer gets 0x08, 0x00.
	 * ReceiveThread parses the same header on the peer.
	 */
	public void SendReliableData(byte[] buf)
	{
		try
		{
			// write size to buf
			int count = buf.length - 2;
			buf[0] = (byte) (count & 0xFF);
			buf[1] = (byte) ((count & 0xFF00) >> 8);

			try {
				mOut.write(buf);
			} catch (IOException e) {
				// A failed write is treated as a lost link: native code is told only if the link
				// is active, then Cleanup runs.
				Disconnected("send reliable failed");
			}
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same frame to the same stream as SendReliableData.
	 */
	public void SendUnreliableData(byte[] buf)
	{
		// write size to buf
		try
		{
			int count = buf.length - 2;
			buf[0] = (byte) (count & 0xFF);
			buf[1] = (byte) ((count & 0xFF00) >> 8);
			try {
				mOut.write(buf);
			} catch (IOException e) {
				Disconnected("send unreliable failed");
			}
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs on ReceiveThread. A frame starting with "ggpo" loses those four bytes and is queued;
	 * for example, a 10-byte frame becomes a 6-byte entry. Any other frame goes whole to native
	 * code on this thread.
	 */
	public void PushPacket(byte[] buf)
	{
		// 'ggpo' prefix marks packets for the receive buffer
		if(buf.length >= 4 && buf[0] == 'g' && buf[1] == 'g' && buf[2] == 'p' && buf[3] == 'o') {
			byte[] buffer = new byte[buf.length - 4];
			System.arraycopy(buf, 4, buffer, 0, buffer.length);
			
			recvLock.lock();
			recvBuffer.add(buffer);
			recvLock.unlock();
		}else{
			mpReceiveMiscData(buf, buf.length);
		}
	}
	
	/**
	 * Swaps the lists so ReceiveThread keeps appending to a fresh list while this one is drained
	 * into outbuf. Each packet is written as a 2-byte little-endian length followed by its bytes.
	 * Example: packets of 3 and 5 bytes return 2+3+2+5 = 12. The method returns 0 when nothing is
	 * queued or when an exception is logged.
	 */
	public int FetchPackets(byte[] outbuf)
	{
		int outpos = 0;
		try
		{
			if(recvBuffer.isEmpty())
				return 0;

			ArrayList<byte[]> swap = recvBuffer;

			recvLock.lock();
			recvBuffer = fetchBuffer;
			recvLock.unlock();

			fetchBuffer = swap;
			
			for (int i = 0; i < fetchBuffer.size(); ++i) {
				byte[] buf = fetchBuffer.get(i);

				outbuf[outpos++] = (byte)(buf.length & 0xff);
				outbuf[outpos++] = (byte)((buf.length >> 8) & 0xff);
				System.arraycopy(buf, 0, outbuf, outpos, buf.length);
				outpos += buf.length;
			}
			fetchBuffer.clear();
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
			return 0;
		}
		return outpos;
	}

	
	/**
	 * Clears active first, so the worker threads and ConnectedToPeer treat the lobby as over. Each
	 * close failure is only printed, so later steps still run. The server socket, the listen
	 * thread and the packet buffers are left as they are. Finally it finishes any of the four
	 * lobby activities still open.
	 */
	public synchronized void Cleanup()
	{
		active = false;
		
		if(mIn != null) {
			try {
				mIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(mOut != null) {
			try {
				mOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mConnectingSocket != null) {
			try {
				mConnectingSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}

		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}

		mIn = null;
		mOut = null;
		mSocket = null;
		mConnectingSocket = null;

		if(this.activity != null){
			this.activity.finishActivity(REQUEST_CONNECT_SOCKET);
			this.activity.finishActivity(REQUEST_CONNECT_DEVICE);

			this.activity.finishActivity(REQUEST_ENABLE_BT);
			this.activity.finishActivity(REQUEST_ENABLE_DISCOVERY);
		}
	}
	
	/**
	 * Only stops discovery and the discoverability request; sockets and streams are kept.
	 */
	public void CleanupDiscoveryList()
	{
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}

		if(this.activity != null){
			this.activity.finishActivity(REQUEST_ENABLE_DISCOVERY);
		}
	}
	
	/**
	 * A 0xFFFF length header with no payload is the hang-up marker that ReceiveThread checks for.
	 * A failed write is only printed, so Cleanup still runs.
	 */
	public synchronized void Disconnect(boolean sendpacket)
	{
		try
		{
			if(sendpacket) {
				byte[] pak = new byte[2];
				pak[0] = (byte) 0xFF;
				pak[1] = (byte) 0xFF;
				try {
					mOut.write(pak);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Cleanup();
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides the wait dialog first, then builds on the UI thread. The dialog can't be cancelled, so
	 * the player must pick Continue (mpHideDisconnectDialog) or Menu (mpExit).
	 */
	public synchronized void ShowDisconnectDialog()
	{
		try
		{
			if (waiting) {
				HideWaitDialog();
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
		            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		            builder.setTitle(strings.getString("game_name"));
		            builder.setMessage(strings.getString("title_disconnected")).setCancelable(false)
                   .setPositiveButton(strings.getString("button_continue"), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   MultiplayerAndroid.this.mpHideDisconnectDialog();
                       }
                   })
                   .setNegativeButton(strings.getString("button_menu"), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   MultiplayerAndroid.this.mpExit();
                       }
                   });
		            
		            builder.show();
				}
			});
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * msg is a key looked up in strings, not display text. Menu is the only way out.
	 */
	public synchronized void ShowCustomDisconnectDialog(String msg)
	{
		try
		{
			if (waiting) {
				HideWaitDialog();
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					

        		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	  				builder.setTitle(strings.getString("game_name"));
	  				builder.setMessage(strings.getString(msg)).setCancelable(false)
	  				.setNegativeButton(strings.getString("button_menu"), new DialogInterface.OnClickListener() {
	  					public void onClick(DialogInterface dialog, int id) {
	  						MultiplayerAndroid.this.mpExit();
	  					}
	  				}); 
	  				
	  				builder.show();
				}
			});
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as ShowCustomDisconnectDialog with the fixed "title_disconnected" key.
	 */
	public synchronized void ShowFGDisconnectDialog()
	{
		try
		{
			if (waiting) {
				HideWaitDialog();
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
	    		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
  				builder.setTitle(strings.getString("game_name"));
  				builder.setMessage(strings.getString("title_disconnected")).setCancelable(false)
  				.setNegativeButton(strings.getString("button_menu"), new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int id) {
  						MultiplayerAndroid.this.mpExit();
  					}
  				}); 
  				
  				builder.show();
				}
			});
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows an activity instead of a dialog. Its result returns as DIALOG_DISCONNECTED, where
	 * RESULT_OK calls mpExit.
	 */
	public synchronized void ShowDisconnectAlert()
	{
		try
		{
			if (waiting) {
				HideWaitDialog();
			}
			Log.i("NEOJava", "SHOW DISCONNECT ALERT");
			
			Intent myIntent = new Intent(activity, DisconnectedAlert.class);
            activity.startActivityForResult(myIntent, DIALOG_DISCONNECTED);
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * A dialog is tied to its activity, so an open wait dialog is dismissed and rebuilt on the new
	 * one. waiting is cleared first because ShowWaitDialog does nothing while it is true.
	 */
	public synchronized void ActivityChanged(Activity a)
	{
		if(waiting && waitDialog != null)
			waitDialog.dismiss();
		activity = a;
		if (waiting) {
			waiting = false;
			ShowWaitDialog();
		}
	}
	
	/**
	 * Does nothing if the dialog is already pending or shown. Its button ends the link through
	 * Disconnected.
	 */
	public synchronized void ShowWaitDialog()
	{
		try
		{
			if (!waiting) {
		        // waiting is set before the dialog is actually built on the UI thread. Until then
		        // waitDialog may still be null or point to an older dialog, so the dialog is only
		        // shown if HideWaitDialog has not cleared waiting in between.
		        waiting = true;
				activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
	    		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    		        builder.setTitle(strings.getString("game_name"));
	    		        builder.setMessage(strings.getString("title_wait"))
	    		               .setCancelable(false)
	    		               .setPositiveButton(strings.getString("button_disconnect"), new DialogInterface.OnClickListener() 
	    		               {
	    		                   public void onClick(DialogInterface dialog, int id) 
	    		                   {
	    		                	   MultiplayerAndroid.this.Disconnected("wait dialog cancelled");
	    		                   }
	    		               });
	    		        
	    		        synchronized (MultiplayerAndroid.this) {
	    		        	if (waiting)
	    		        		waitDialog = builder.show();
	    		        }
		            }
				});
			} 
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Dismisses the last dialog shown, if any, and clears waiting. Clearing waiting also stops a
	 * ShowWaitDialog runnable that has not run yet from showing.
	 */
	public synchronized void HideWaitDialog()
	{
		try
		{
			if (waitDialog != null) {
				waitDialog.dismiss();
			} 
			waiting = false;
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Notifies native code only while active, so repeated calls stay quiet. Example: the peer
	 * sends 0xFFFF, ReadPacket calls this and mpDisconnected fires, then Cleanup runs. ReadPacket
	 * returns null, so run calls this again; active is now false, so only Cleanup repeats.
	 */
	public synchronized void Disconnected(String reason)
	{
		try
		{
			if(active)
				mpDisconnected();
			Cleanup();
		}
		catch(Exception e)
		{
			Log.e("NEOJava", "caught exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Acts only while no session socket exists, and notifies native code only if active.
	 */
	public synchronized void Failure(String reason)
	{
		if(mSocket == null)
		{
			if(active)
				mpFailure();
			Cleanup();
		}
	}

	/**
	 * Asks for discoverability for SEARCH_DURATION seconds unless the adapter is already
	 * discoverable. ActivityResult sends REQUEST_ENABLE_DISCOVERY on to DiscoveryStarted whatever
	 * the result code, so the lobby continues even if the user declines.
	 */
	public void BluetoothEnabled()
	{
		// Request discoverability unless the adapter is already discoverable
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, SEARCH_DURATION);
			activity.startActivityForResult(discoverableIntent, REQUEST_ENABLE_DISCOVERY);
		} else {
			DiscoveryStarted();
		}
	}

	public void DiscoveryStarted()
	{
		// The server socket is created once and reused for later lobbies. Cleanup never closes it,
		// so a listen thread still blocked in accept serves the next lobby.
		if(mServerSocket == null) {
			try {
				// Uses the uuid set in ShowLobby, which ConnectThread also uses, so both sides
				// agree on the service.
				mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("NeoGeo", uuid);
			} catch (IOException e) {
				Failure("listenUsingInsecureRfcommWithServiceRecord() failed");
				e.printStackTrace();
				return;
			}
		}
		// listening keeps ListenThread retrying after accept errors. A new thread starts only if
		// none is alive.
		listening = true;
		if(listenThread == null || !listenThread.isAlive())
			(listenThread = new ListenThread()).start();

		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(activity, DeviceListActivity.class);
		activity.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	/**
	 * Reads the chosen address from the device list result, stops discovery and shows
	 * ConnectingActivity while ConnectThread dials. ConnectedToPeer finishes that activity once a
	 * socket wins.
	 */
	public void DeviceDiscovered(Intent data)
	{
		// Get the device MAC address
		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BLuetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mBluetoothAdapter.cancelDiscovery();
		Intent connectingIntent = new Intent(activity, ConnectingActivity.class);

		activity.startActivityForResult(connectingIntent, REQUEST_CONNECT_SOCKET);
		(new ConnectThread(device)).start();		
	}
	
	public synchronized void ConnectedToPeer(BluetoothSocket sock)
	{
		// Both the listen and connect threads can reach this method. The first socket to arrive
		// wins, and any later one, or one that arrives when no lobby is active, is closed. The
		// method is synchronized so only one can claim mSocket.
		if(mSocket != null || !active) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// When the listener's socket wins, the outgoing attempt still in flight is closed.
			if (sock != mConnectingSocket) {
				if (mConnectingSocket != null) {
					try {
						mConnectingSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The device list and connecting screens are no longer needed once a session exists.
			this.activity.finishActivity(REQUEST_CONNECT_SOCKET);
			this.activity.finishActivity(REQUEST_CONNECT_DEVICE);
			
			mBluetoothAdapter.cancelDiscovery();
			
			listening = false;
			active = true;
			mSocket = sock;
			
			try {
				mOut = mSocket.getOutputStream();
				mIn = mSocket.getInputStream();
			} catch (IOException e) {
				Failure("broken socket");
				e.printStackTrace();
				return;
			}
			
	    	// IDs are hashes of the MAC addresses.
	    	int myID = AddressToID(mBluetoothAdapter.getAddress());
	    	int peerID = AddressToID(mSocket.getRemoteDevice().getAddress());
			Log.i("TAG", "MY ID = "+myID);
			Log.i("TAG", "REMOTE ID = "+peerID);
			String myName = mBluetoothAdapter.getName();
			int myNameID = AddressToID(myName);
			String peerName = mSocket.getRemoteDevice().getName();
			int peerNameID = AddressToID(peerName);
			// The color comes from comparing name hashes: the side whose hash is greater or equal
			// gets 2, the other 1. Example: local 500 versus peer 300 gives 2 here, while the peer
			// compares 300 with 500 and gets 1. The random name suffix from ShowLobby keeps the
			// two names distinct.
			mpConnectedToPeer(peerName, peerID, myID, myNameID >= peerNameID ? 2 : 1);
			(new ReceiveThread()).start();
		}
	}

	/**
	 * Single entry point for every result started by this class; it runs under the monitor.
	 */
	public synchronized void ActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case GPS_INTENT_RESULT:
			intentWaiting = false;
			break;
		case REQUEST_CONNECT_DEVICE:
			// If the list closes without a choice, the lobby fails unless a listener connection
			// already set mSocket. That connection itself finishes the list.
			if (resultCode == Activity.RESULT_OK) {
				DeviceDiscovered(data);
			} else if (mSocket == null) {
				Failure("could not connect to any device");
			}
			break;
	    case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				// User enabled Bluetooth.
				BluetoothEnabled();
			} else {
				Failure("could not enable bluetooth");
			}
	    	break;
	    case REQUEST_ENABLE_DISCOVERY:
	    	DiscoveryStarted();
	    	break;
	    case REQUEST_CONNECT_SOCKET:
	    	// When the connecting screen closes without a session, the lobby is reset and kept
	    	// active, and the flow restarts at the discoverability step.
	    	if(resultCode != Activity.RESULT_OK && mSocket == null)
	    	{
	    		Cleanup();
	    		active = true;
	    		BluetoothEnabled();
	    	}
	    	break;
	    case DIALOG_DISCONNECTED:
	    	if(resultCode == Activity.RESULT_OK) {
	    		mpExit();
	    	}
	    	break;
	    case DIALOG_WAIT:
	    	if(resultCode == Activity.RESULT_OK) {
	    		Disconnected("wait dialog cancelled");
	    	}
	    	break;
		}
	}

	/**
	 * Reads frames of a 2-byte little-endian length followed by that many bytes. Example: header
	 * bytes 0x10, 0x02 give 0x0210 = 528.
	 */
	private class ReceiveThread extends Thread {
		private byte[] inLength = new byte[2];

		/**
		 * read may return fewer bytes than asked, so it loops until the buffer is full. It returns
		 * false at end of stream.
		 */
		private boolean readBuffer(byte[] buf) throws IOException  {
			int size = 0;
			while (size < buf.length) {
				int res = mIn.read(buf, size, buf.length - size);
				if (res < 0)
					return false;
				size += res;
			}
			return true;
		}

		private byte[] ReadPacket() throws IOException {
			if (!readBuffer(inLength))
				return null;

			int len = (inLength[0] & 0xFF) | ((inLength[1] & 0xFF) << 8);

			if(len == 0xFFFF) // peer hung up
			{
				MultiplayerAndroid.this.Disconnected("peer hung up");
				return null;
			}

			// Lengths over 4096 make ReadPacket return null, which run treats as a disconnect.
			if(len > 4096) // sanity
				return null;

			byte[] buffer = new byte[len];

			if (!readBuffer(buffer))
				return null;
			return buffer;
		}

		/**
		 * Loops while active; a null frame or an IOException disconnects and ends the thread.
		 */
		public void run() {
				do {
					try {
						byte[] buf = ReadPacket();
						if (buf == null) {
							Disconnected("readpacket failed");
							return;
						}
						PushPacket(buf);
					} catch (IOException e) {
						Disconnected("receive failed");
						e.printStackTrace();
						return;
					}
				} while (active);
			}
	}

	/**
	 * Creates a socket for the shared uuid and publishes it as mConnectingSocket so others can
	 * close it. It tries connect three times; after the third failure the thread just ends. On
	 * success ConnectedToPeer may still close the socket if another one already won.
	 */
	private class ConnectThread extends Thread {
		private BluetoothDevice target;
		public ConnectThread(BluetoothDevice _target) {
			target = _target;
		}
		public void run() {
			BluetoothSocket sock;
			try {
				sock = target.createRfcommSocketToServiceRecord(uuid);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mConnectingSocket = sock;
			int retries = 3;
			while (true) {
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					sock.connect();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					if (--retries == 0) {
						return;
					}
				}
			}
			ConnectedToPeer(sock);
		}
	}	

	/**
	 * Accepts peers for as long as the server socket lives. Each accepted socket goes to
	 * ConnectedToPeer, which closes it if a session exists or no lobby is active. After an accept
	 * error it sleeps 500 ms and retries only while active and listening, otherwise the thread
	 * ends.
	 */
	private class ListenThread extends Thread {
		public void run() {
			while(true) {
				try {
					BluetoothSocket conn = mServerSocket.accept();
					ConnectedToPeer(conn);
				} catch (IOException e) {
					if(active && listening) {
						e.printStackTrace();
						try { Thread.sleep(500); } catch (InterruptedException ee) { }
					} else {
						return;
					}
				}
			}
		}
	}
}
