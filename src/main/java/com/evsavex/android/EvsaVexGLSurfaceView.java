/*
 * Routes game-controller and key input from a Cocos2d-x GL view to native code, tagged with a
 * player number. Key down/up events get a player from getPlayerFromDeviceId, and recognised game
 * keys are queued onto the GL thread through internKeyDown/internKeyUp, which call the native
 * handlers; any other key goes to the superclass. Generic motion events from D-pad devices become
 * key down/up events. The per-player sets in playerInputs remember which directions are held, so
 * each press and each release is sent once. Pausing the view also pauses the game through
 * EvsaVexActivity.
 */
package com.evsavex.android;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.HashSet;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import tv.ouya.console.api.OuyaController;

public class EvsaVexGLSurfaceView extends Cocos2dxGLSurfaceView {
	
	/**
	 * Only asked whether a motion event carries each of the four D-pad directions.
	 */
	private Dpad mDpad = new Dpad();
	/**
	 * Player number to the D-pad key codes that player holds now, as last reported to native code;
	 * entries are created on a player's first D-pad event and never removed.
	 */
	private HashMap<Integer, HashSet<Integer>> playerInputs = new HashMap<Integer, HashSet<Integer>>();

	// ===========================================================
	// Constructors
	// ===========================================================
	
    public EvsaVexGLSurfaceView(Context context) {
        super(context);
        
    }
    
    //===========================================================
    // Native Class
    //===========================================================
    
    private static native boolean nativeOnKeyDown(int keyCode, int playerNum);
    private static native boolean nativeOnKeyUp(int keyCode, int playerNum);
    
    /**
     * The boolean from the native call is ignored; these wrappers are only called from Runnables
     * queued on the GL thread, so native input handling runs on the renderer's thread.
     */
    private final void EvsaVexHandleKeyDown(int pKeyCode, int player_num) {
		nativeOnKeyDown(pKeyCode, player_num);
		return;
	}
    
    private final void EvsaVexHandleKeyUp(int pKeyCode, int player_num) {
		nativeOnKeyUp(pKeyCode, player_num);
		return;
	}
    
    
	// ===========================================================
	// Override
	// ===========================================================
    @Override
    public void onPause() {
    	super.onPause();
    	// Runs after the superclass has paused the surface.
    	EvsaVexActivity.pauseGame();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    
    
    //===========================================================
    // Inputs management
    //===========================================================
    
    
    private int getPlayerFromOuyaId(int deviceId) {
    	// Fallback index: counts gamepad or joystick devices listed before deviceId. For ids [1
    	// keyboard, 5 gamepad, 7 gamepad] and deviceId 7, id 5 raises playerId to 1 and id 7
    	// returns 1.
    	int playerId = 0;
    	for (int devId : InputDevice.getDeviceIds()) {
    		// The check comes before counting, so the device itself is not counted.
    		if (devId == deviceId)
    			return playerId;
		    InputDevice device = InputDevice.getDevice(devId);
		    int sources = device == null ? 0 : device.getSources();
		    if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) || ((sources & InputDevice.SOURCE_JOYSTICK)
		            == InputDevice.SOURCE_JOYSTICK)) {
		        ++playerId; 
		    }
		}
    	// A device id not in the list also maps to player 0.
    	return 0;
    }
    
    public int getPlayerFromDeviceId(int deviceId){
    	//First try Ouya method
      int player = OuyaController.getPlayerNumByDeviceId(deviceId);
      // If not found, then it's not an Ouya controller
      if (player == -1){
    	  // Reached only when the Ouya lookup returns -1; a non-gaming or unknown device keeps
    	  // player -1 and that value is passed on unchanged.
    	  InputDevice dev = InputDevice.getDevice(deviceId);
    	   		//check if this device is gaming device
    	   		int sources = dev == null ? 0 : dev.getSources();
    	   		if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
    	   		   || (sources & InputDevice.SOURCE_JOYSTICK) ==  InputDevice.SOURCE_JOYSTICK ) {
    	   			try {
    	   				// getControllerNumber returns 0 when no number is assigned, which gives
    	   				// player -1 here.
    	   				player = dev.getControllerNumber() - 1; // controller numbers start at 1, players at 0
    	   			} catch(NoSuchMethodError e) {
    	   				// getControllerNumber() is not available on this platform
    	   				player = getPlayerFromOuyaId(deviceId);
    	   			}
    	   		}
      }
		// Either the Ouya player number, a controller-number-based index, the fallback count, or
		// -1.
		return player;
    }
    
    public void internKeyUp(final int keyCode, final int player) {//callback for onKeyUp Android event
		// Hands the key to the GL thread instead of calling native code on the UI thread.
		queueEvent(new Runnable() {
			public void run() {
				EvsaVexHandleKeyUp(keyCode, player);
			}
		});
	}
    
    public void internKeyDown(final int keyCode, final int player) {//callback for onKeyDown Android event
		queueEvent(new Runnable() {
			public void run() {
				EvsaVexHandleKeyDown(keyCode, player);
			}
		});
	}
    
    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
    	boolean result = true;
    	// The player is looked up before the switch, even for keys that fall through to the
    	// superclass.
    	int player = getPlayerFromDeviceId(pKeyEvent.getDeviceId());
    	
    	switch(pKeyCode) {
    	
    	//----Player input key codes -----
    	case KeyEvent.KEYCODE_BUTTON_A:
    	case KeyEvent.KEYCODE_BUTTON_B:
    	case KeyEvent.KEYCODE_BUTTON_C:
    	case KeyEvent.KEYCODE_BUTTON_X:
    	case KeyEvent.KEYCODE_BUTTON_Y:
    	case KeyEvent.KEYCODE_BUTTON_L1:
    	case KeyEvent.KEYCODE_BUTTON_L2:
    	case KeyEvent.KEYCODE_BUTTON_R1:
    	case KeyEvent.KEYCODE_BUTTON_R2:
    	case KeyEvent.KEYCODE_MENU: 
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_UP:
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    	case KeyEvent.KEYCODE_BUTTON_START:
    	case KeyEvent.KEYCODE_BUTTON_SELECT:
    		
    		// Every listed game key is consumed: result stays true and the superclass never sees
    		// it.
    		internKeyDown(pKeyCode, player);
    		break;

    	case KeyEvent.KEYCODE_BACK: //Back key
    	case KeyEvent.KEYCODE_0:
    		
    		int xperiaKeyCode = pKeyCode;
    		// With Alt held, Back is sent as KEYCODE_0; plain KEYCODE_0 passes through unchanged,
    		// so native code gets the same code both ways.
    		if (pKeyEvent.isAltPressed()) //xperia z hack
    			xperiaKeyCode = KeyEvent.KEYCODE_0;
    		
    		internKeyDown(xperiaKeyCode, player);

    		break;

    	default:
    		// Keys not listed here keep the superclass's handling and return value.
    		result =  super.onKeyDown(pKeyCode, pKeyEvent);
    		break;
    	}
    	return result;
    }
    
    
    @Override
    public boolean onKeyUp(final int pKeyCode, final KeyEvent pKeyEvent) {
    	boolean result = true;
    	// Same mapping as onKeyDown, so a key's release goes to the same player as its press.
    	int player = getPlayerFromDeviceId(pKeyEvent.getDeviceId());
    	switch(pKeyCode) {
    	
    	//----Player input key codes -----
    	
    	case KeyEvent.KEYCODE_BUTTON_A:
    	case KeyEvent.KEYCODE_BUTTON_B:
    	case KeyEvent.KEYCODE_BUTTON_C:
    	case KeyEvent.KEYCODE_BUTTON_X: 
    	case KeyEvent.KEYCODE_BUTTON_Y:
    	case KeyEvent.KEYCODE_BUTTON_L1:
    	case KeyEvent.KEYCODE_BUTTON_L2:
    	case KeyEvent.KEYCODE_BUTTON_R1:
    	case KeyEvent.KEYCODE_BUTTON_R2:
    	case KeyEvent.KEYCODE_MENU: 
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    	case KeyEvent.KEYCODE_DPAD_UP:
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    	case KeyEvent.KEYCODE_BUTTON_START:
    	case KeyEvent.KEYCODE_BUTTON_SELECT:
    		
    		internKeyUp(pKeyCode, player);
    		break;

    	case KeyEvent.KEYCODE_BACK: //Back key
    	case KeyEvent.KEYCODE_0:
    		
    		int xperiaKeyCode = pKeyCode;
    		// Must match the remapping in onKeyDown, or native code would see a press of one code
    		// and a release of another.
    		if (pKeyEvent.isAltPressed()) //xperia z hack
    			xperiaKeyCode = KeyEvent.KEYCODE_0;
    	
    		internKeyUp(xperiaKeyCode, player);
    		break;
    	
    	default:
    		result =  super.onKeyUp(pKeyCode, pKeyEvent);
    		break;
    	}
    	return result;
    }
    
    @Override
	public boolean onGenericMotionEvent (final MotionEvent event){
		int player = getPlayerFromDeviceId(event.getDeviceId());
    	if (Dpad.isDpadDevice(event)) {
    		// A player of -1 is a normal key here, so unmapped devices share one set.
    		if (!playerInputs.containsKey(player))
    			playerInputs.put(player, new HashSet<Integer>());
    		int [] inputDPAD = new int [] { KeyEvent.KEYCODE_DPAD_LEFT, 
    				KeyEvent.KEYCODE_DPAD_RIGHT, 
    				KeyEvent.KEYCODE_DPAD_UP,
    				KeyEvent.KEYCODE_DPAD_DOWN};
    		for (int inputD : inputDPAD) {
	    		// Sends only transitions: add is true only for a newly held direction and remove
	    		// only for a released one. If LEFT was held and the event now shows UP, LEFT is
	    		// released (key up) and UP is pressed (key down).
	    		if (mDpad.hasInput(event, inputD)) {
	    			if (playerInputs.get(player).add(inputD)) 
	    				internKeyDown(inputD, player);
	    		} else if (playerInputs.get(player).remove(inputD))
	    			internKeyUp(inputD, player);
    		}
    		// D-pad events are always consumed, even with no change.
    		return true;
    	}
    
    	// Events from other devices keep the default handling.
    	return super.onGenericMotionEvent(event); 

    }

}
