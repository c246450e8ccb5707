/*
 * Turns the phone into a remote touchpad and keyboard for a PC. Touch, button, gesture and
 * typed-text events become short text commands, and each command is sent as one line over a new
 * TCP connection to port 5100 at the saved host address. Every sender writes the shared
 * pendingCommand field and then queues a SendCommandTask, which copies that field when it is
 * built. All tasks run on one static single-thread executor, so commands leave in the order they
 * were made. Many senders start ConnectActivity instead when the host address is empty, and
 * onActivityResult then reloads the address from preferences. Button highlight changes run as
 * Runnables posted to uiHandler, which also shows an update dialog when VersionCheckTask reports
 * an older PC version.
 */
package com.pelbevik.braina;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MouseActivity extends Activity {	
	TextView touchPad;
	
	private FrameLayout leftButton;
	private FrameLayout rightButton;
	private FrameLayout keyboardButton;	
	private EditText textInput;
	
	/**
	 * Loaded in onCreate from R.array.language_code and indexed by the stored langid in onCreate
	 * and onResume.
	 */
	String[] languageCodes;	
	/**
	 * A null or empty value means no PC is known, and every send path checks both cases before
	 * building a command. It is reloaded from the "ip" preference in onCreate, onResume and
	 * onActivityResult.
	 */
	private String hostAddress="";	
	
	
	/**
	 * Hand-off slot written just before each SendCommandTask is constructed. The task copies it at
	 * that point, so a later overwrite does not change a command already queued.
	 */
	String pendingCommand = "";
	// One thread sends the commands, in the order they were made
	private static final ExecutorService sender = Executors.newSingleThreadExecutor();
	
	/**
	 * When true, setKeyboardActive and setKeyboardIdle leave the keyboard button's background
	 * unchanged.
	 */
	private boolean keyboardLocked=false;
	/**
	 * Last touchpad position in pixels, from which move deltas are taken. During a two-finger
	 * scroll, lastY holds the fingers' midpoint instead.
	 */
	float lastX;
	float lastY;
	
	
	/**
	 * leftToggled and rightToggled record a latched press. toggleMode chooses between
	 * press-on-down with release-on-up, and alternating press and release on each lift.
	 */
	private boolean leftToggled=false;
	private boolean rightToggled=false;
	private boolean toggleMode=false;
	boolean dragging;
	
	/**
	 * Signed sum of two-finger vertical travel since the last scroll step or touch-down.
	 */
	private float scrollAccumulator=0;
	/**
	 * onCreate replaces this with 150 before any touch is handled.
	 */
	private float scrollThreshold=24; // Default value for Scroll Threshold
	
	
	
	
	/**
	 * Multiplier applied to pixel deltas. onResume recomputes it as (msent+1)/10, so the default
	 * preference of 20 gives 2.1.
	 */
	private float sensitivity=2;
	
	/**
	 * scrolling is set on each two-finger move and cleared on ACTION_UP. scrollRepeat counts the
	 * moves after the first one in that run.
	 */
	boolean scrolling = false;
	int scrollRepeat=0;

	/**
	 * Pointer count of the previous two-finger move, reset to 0 on touch-down. It tells whether
	 * lastY already holds a midpoint.
	 */
	private int lastPointerCount=0;
	
	/**
	 * Expected content of textInput. Text equal to it is treated as the echo of the code's own
	 * reset, not as user input.
	 */
	String inputBuffer = "";
	
	/**
	 * Keeps the EditText holding two spaces with the cursor between them. That way a typed
	 * character or a backspace always produces a change that onTextChanged can turn into a
	 * command.
	 */
	private void setupTextInput()
	{
		textInput = (EditText)findViewById(R.id.etAdvancedText);
		// IME_FLAG_NO_EXTRACT_UI stops the input method from replacing the screen with its own
		// full-screen editor.
		textInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		inputBuffer="  ";
		textInput.setText("  ");
		textInput.requestFocus();
		textInput.setSelection(1);
		
		
		// Any hardware key event resets the text to two spaces. Returning false lets the event
		// still reach the EditText as usual.
		textInput.setOnKeyListener( new View.OnKeyListener () {
			  public boolean onKey( View v, int keyCode, KeyEvent event ) {
			    inputBuffer="  ";
			    textInput.setText(inputBuffer);
			    	
			    return false;
			  }
			});
		
		
		textInput.addTextChangedListener( new TextWatcher() {
			
			
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The setText below fires this callback again. Matching inputBuffer marks that
				// echo, so the code only restores focus and puts the cursor back at index 1.
				if(s.toString().equals(inputBuffer)){
					
					textInput.requestFocus();
					textInput.setSelection(1);
					return;					
				}
				
				// Cleared while the change is handled, so no text can match until the reset below.
				inputBuffer=null;
				
				// Example: typing "a" at index 1 turns "  " into " a " with start 1 and count 1,
				// so changedText is "a" and "me:sk:a" is queued.
				String changedText = s.toString().substring(start, start+count); // This may be multiple Characters
				
				
				// A backspace at index 1 removes the first space, giving count 0, so code 8 (ASCII
				// backspace) is sent.
				if(count==0){
					// Something must have been deleted
					sendKeyCode(8);
				}
				else{
					// A single space goes as key code 32. Anything else, possibly several
					// characters from an input method, goes through sendKeyText.
					if(!changedText.equals(" ")){
						sendKeyText(changedText);
					}
					else{
						sendKeyCode(32);
					}					
				}
				
				// inputBuffer is restored before setText, so the re-entrant call from setText sees
				// a match and returns.
				inputBuffer="  ";
				textInput.setText(inputBuffer);
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Created with the activity on the main thread, so posted Runnables and messages run there.
	 * Message 99 comes from VersionCheckTask when the PC reports a version below 1.31.
	 */
	final Handler uiHandler = new Handler ()
	{

		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what==99){				
				AlertDialog.Builder builder = new AlertDialog.Builder(MouseActivity.this);
				builder.setTitle("Update Braina on PC");
				builder.setMessage(Html.fromHtml("You are running an old version of Braina on PC. Please update Braina on your computer to the latest version to use remote mouse feature.</p>"));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Routes touches on flLeftButton to onLeftButtonTouch. It also stores the view in the field
	 * that leftPressAction and leftReleaseAction repaint.
	 */
	private void setupLeftButton()
	{
		FrameLayout leftButton = (FrameLayout)findViewById(R.id.flLeftButton);
		leftButton.setLayoutParams(leftButton.getLayoutParams());		
		leftButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {					
				return onLeftButtonTouch(event);				
			}			
		});
		
		this.leftButton = leftButton;
	}
	
	/**
	 * Routes touches on flKeyboardButton to onKeyboardButtonTouch. toggleKeyboard also uses the
	 * stored view's window token.
	 */
	private void setupKeyboardButton()
	{
		FrameLayout keyboardButton = (FrameLayout)findViewById(R.id.flKeyboardButton);
		keyboardButton.setLayoutParams(keyboardButton.getLayoutParams());		
		keyboardButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {					
				return onKeyboardButtonTouch(event);				
			}			
		});
		
		this.keyboardButton = keyboardButton;
	}
	
	private void setupRightButton()
	{
		FrameLayout rightButton = (FrameLayout)findViewById(R.id.flRightButton);
		rightButton.setLayoutParams(rightButton.getLayoutParams());		
		rightButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {					
				return onRightButtonTouch(event);			
			}
				
		});
		
		this.rightButton = rightButton;
	}
	
	/**
	 * Queues the left-down command only when a host is known and never opens ConnectActivity. As a
	 * result, a tap without a host opens it only once, from releaseLeft. The highlight is posted
	 * either way.
	 */
	private synchronized void pressLeft()
	{
		if(hostAddress!=null && !hostAddress.equals(""))
		{
			pendingCommand = "me:ld";
			sender.execute(new SendCommandTask());
		}	
		
		uiHandler.post(leftPressAction);
		
	}
	
	/**
	 * Without a host, this starts ConnectActivity with request code 1 instead of sending.
	 * Otherwise it queues the left-up command. The highlight is cleared in both cases.
	 */
	private synchronized void releaseLeft()
	{		
		
		if(hostAddress==null || hostAddress.equals("")){
			
			Intent intent = new Intent(MouseActivity.this, ConnectActivity.class); 
			startActivityForResult(intent, 1);
			
		}
		else{			
			pendingCommand = "me:lu";			
			sender.execute(new SendCommandTask());
		}
		
		uiHandler.post(leftReleaseAction);
		
	}
	
	/**
	 * Opens ConnectActivity instead when there is no host, since typed text could not be sent.
	 * Otherwise it flips the soft keyboard, shown by force or hidden.
	 */
	private void toggleKeyboard()
	{
		if(hostAddress==null || hostAddress.equals(""))
		{
			Intent intent = new Intent(MouseActivity.this, ConnectActivity.class); 
			startActivityForResult(intent, 1);
			return;
		}
		
		InputMethodManager inputManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.toggleSoftInputFromWindow(keyboardButton.getWindowToken(), InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void handleMove(MotionEvent event)
	{
		// Moves over the buttons are not forwarded to the PC
		if(this.dragging){
		}
	}
	
	/**
	 * Returns true for every event, so the button consumes its own touches.
	 */
	private boolean onLeftButtonTouch(MotionEvent event)
	{
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:			
			
			// In normal mode, a latched press is released first, so the PC never receives two
			// downs in a row.
			if(this.toggleMode==false){
				
				if(this.leftToggled){
					releaseLeft();
					this.leftToggled=false;
				}
				pressLeft();
				
			}
			
            break;
            
        case MotionEvent.ACTION_MOVE:
              
        	handleMove(event);
            			
            break;

        case MotionEvent.ACTION_UP:
            
        	if(toggleMode==false){
        		releaseLeft();
        	}
        	else{
        		// In toggle mode each lift alternates: the first lift sends down and latches, the
        		// next sends up and unlatches.
        		if(this.leftToggled) releaseLeft();
        		else pressLeft();
        		this.leftToggled = !this.leftToggled;
        	}
        	
        	break;
		}
				
		return true;
	}
	
	private Runnable keyboardPressAction;
	private Runnable keyboardReleaseAction;
	
	/**
	 * The button is highlighted on down. On up, the keyboard toggle runs first and then the
	 * highlight is cleared.
	 */
	private boolean onKeyboardButtonTouch(MotionEvent event)
	{
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			
			this.uiHandler.post(keyboardPressAction);
			break;
		
		case MotionEvent.ACTION_UP:
			toggleKeyboard();
			this.uiHandler.post(keyboardReleaseAction);
			break;
		}
		
		return true;
	}
	
	/**
	 * Follows the same press, release and toggle rules as onLeftButtonTouch, but for the right
	 * button.
	 */
	private boolean onRightButtonTouch(MotionEvent event)
	{
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			
			if(this.toggleMode==false){
				
				
				if(this.rightToggled){
					releaseRight();
					this.rightToggled=false;
				}
				this.rightToggled=false;
				
				pressRight();
			}
              
            break;
            
        case MotionEvent.ACTION_MOVE:
                      	              
            handleMove(event);
        	
            break;

        case MotionEvent.ACTION_UP:
            
        	if(toggleMode==false){
        		releaseRight();
        	}
        	else{
        		if(this.rightToggled) releaseRight();
        		else pressRight();
        		this.rightToggled = !this.rightToggled;
        	}
        	
        	break;
		}
		return true;
	}
	
	/**
	 * Like pressLeft, this never opens ConnectActivity when there is no host; releaseRight does
	 * that.
	 */
	private void pressRight()
	{			
		
		if(this.hostAddress==null || this.hostAddress.equals("")){
			// Not connected to PC: nothing to send
		}
		else{
			//Will send the command to PC using a separate thread
			pendingCommand = "me:rd";
			
			sender.execute(new SendCommandTask());
		}	
		
		uiHandler.post(this.rightPressAction);
	}
	
	private void releaseRight()
	{
		
		
		if(hostAddress==null || hostAddress.equals("")){
			
			Intent intent = new Intent(MouseActivity.this, ConnectActivity.class); 
			startActivityForResult(intent, 1);
			
		}
		else{			
			pendingCommand = "me:ru";			
			sender.execute(new SendCommandTask());
		}
		
		uiHandler.post(this.rightReleaseAction);
	}
	
	private Runnable leftPressAction;
	private Runnable rightPressAction;
	private Runnable leftReleaseAction;
	private Runnable rightReleaseAction;
	
	/**
	 * Key codes are sent as "me:kc:" followed by the number. Any exception on this path is
	 * dropped.
	 */
	private void sendKeyCode(int keyCode)
	{
		try{
			if(hostAddress==null || hostAddress.equals("")){
				
				Intent intent = new Intent(MouseActivity.this, ConnectActivity.class); 
				startActivityForResult(intent, 1);
				
			}
			else{				
				pendingCommand = "me:kc:"+keyCode;							
				sender.execute(new SendCommandTask());
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Two spaces are ignored, and a space, newline or tab maps to key code 32, 13 or 9. Any other
	 * text goes as "me:sk:" plus the text, only when a host is known and with no ConnectActivity
	 * fallback.
	 */
	private void sendKeyText(String changedText)
	{
		if(changedText.equals("  ")) return;
		
		if(changedText.equals(" ")) {
			sendKeyCode(32);
			return;
		}
		
		if(changedText.equals("\n")) {			
			sendKeyCode(13);			
			return;
		}
		if(changedText.equals("\t")) {			
			sendKeyCode(9);			
			return;
		}
		
		if(hostAddress!=null && !hostAddress.equals("")){
			//Instruct PC to type using keyboard
			pendingCommand = "me:sk:"+ changedText;
			sender.execute(new SendCommandTask());			
		}
	}
	
	/**
	 * The direction is +1 or -1, as chosen by the touchpad's two-finger handler.
	 */
	private void sendScroll(int direction)
	{
		if(hostAddress==null || hostAddress.equals("")){
			
			Intent intent = new Intent(MouseActivity.this, ConnectActivity.class); 
			startActivityForResult(intent, 1);
			
		}
		else{			
			pendingCommand = "me:sc:"+direction;			
			sender.execute(new SendCommandTask());
		}
	}
	
	/**
	 * Both button states use the left_button drawables, so the right button gets the same look.
	 */
	private void setButtonOff(FrameLayout b)
	{
		b.setBackgroundResource(R.drawable.left_button_off);
	}
	
	private void setButtonOn(FrameLayout b)
	{
		b.setBackgroundResource(R.drawable.left_button_on);
	}
	
	private void setKeyboardIdle()
	{
		if(keyboardLocked) return;
		this.keyboardButton.setBackgroundResource(R.drawable.keyboard0);
	}
	
	private void setKeyboardActive()
	{
		if(keyboardLocked) return;
		this.keyboardButton.setBackgroundResource(R.drawable.keyboard1);
	}
	
	/**
	 * Hides the soft keyboard using the focused view's window token. With no focused view there is
	 * nothing to do.
	 */
	private void hideKeyboard()
    {
    	View currentFocus = getCurrentFocus();
    	
    	if(currentFocus==null) return;
    	
    	InputMethodManager imm = (InputMethodManager)
    	    getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }
	
	
	
	
	/**
	 * Request code 1 is the ConnectActivity launch. The address is reloaded from preferences
	 * whatever the result code, so a cancelled connect leaves it as stored.
	 */
	@Override
	protected void onActivityResult(int requestCode,
             int resultCode, Intent data) {

      switch(requestCode) { 
      case 1 : 
    	  SharedPreferences pref = PreferenceStore.getPrefs();
          hostAddress = pref.getString("ip", null);
          
          break;
      }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mouse);
        
        gestureDetector = new GestureDetector(this, new GestureHandler());
        
        setTitle("Braina (WiFi Mouse Control)");
        
        App.setMode(this,"Mouse");
        
        
        touchPad = (TextView)findViewById(R.id.flTouchPad);
        
        // A scroll step needs more than 150 px of accumulated two-finger travel.
        scrollThreshold = 150f;
        
        
        SharedPreferences pref = PreferenceStore.getPrefs();
    	
    	hostAddress = pref.getString("ip", null);
        
        languageCodes = getResources().getStringArray(R.array.language_code);
        int langid = 7;
        // If the stored value has another type, getInt throws and 7 is kept.
        try{langid = pref.getInt("langid", 7);}catch(Exception ex){}
        String lang = languageCodes[langid];
        
        // Only null opens ConnectActivity here; an empty saved address is handled later by the
        // send paths.
        if(hostAddress==null){
        	Intent intent = new Intent(MouseActivity.this, ConnectActivity.class); 
            startActivityForResult(intent, 1);
        }
        
        // Runs on its own thread because it opens a socket.
        Thread versionCheckThread = new Thread(new VersionCheckTask());
        versionCheckThread.start();
             
        touchPad.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are truncated to whole pixels before deltas are taken.
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				int pointerCount = 0;
				try{
					pointerCount = event.getPointerCount();
				}catch(Exception ex){}
				
				// Deltas are measured from the previous event. ACTION_DOWN below also updates
				// lastX and lastY, so the first move is measured from the touch-down point.
				float deltaX = x - lastX;
				float deltaY = y - lastY;
				float previousY = lastY;
				
				lastX = x;
				lastY = y;
				
				
				// Code with Tab and Scroll for Network Mouse
				
				int scrollMode = 0;
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {					 
                    // The accumulators are reset for each gesture. No movement is sent for the
                    // down itself; only the gesture detector sees it.
                    case MotionEvent.ACTION_DOWN:
                    	scrollAccumulator = 0;
                    	lastPointerCount = 0;
                        gestureDetector.onTouchEvent(event);
                        return true;
                    	
                    case MotionEvent.ACTION_MOVE:
                        if (pointerCount == 2) {
                          
                            try{
	                            int pointIndex1 = 0;
	                            int pointIndex2 = 1;
	                            
	                            float firstY = event.getY(pointIndex1);
	                            float averageY;
	                            
	                            // previousY is a midpoint only if the last two-finger move was
	                            // recorded. On the first two-finger move it is the single finger's
	                            // y, so only the first finger is compared, to avoid a jump.
	                            if(lastPointerCount==2){
	                            	averageY = firstY + event.getY(pointIndex2);
	                            	averageY /= 2;
	                            	deltaY = averageY - previousY;
	                            }
	                            else{
	                            	deltaY = firstY - previousY;
	                            	averageY = firstY + event.getY(pointIndex2);
	                            	averageY /= 2;
	                            }
	                            
	                            // Track the midpoint of the two fingers while scrolling
	                            lastY = averageY;
                            }catch(Exception ex){}
                            
                            scrollMode = 1;
                        }
                        
                    	break;
                     
                }
				
				if(scrollMode==1){
					// Example with threshold 150: moves of 60, 60 and 40 px sum to 160, so one
					// scroll of +1 (fingers moving down) is sent and the sum restarts at 0. Moves
					// of 60 and 60 alone send nothing.
					scrollAccumulator +=deltaY;
					
					int scrollDirection = -1;
					if(Math.abs(scrollAccumulator)>scrollThreshold){
						scrollDirection = scrollAccumulator >0 ?1:-1;
						scrollAccumulator = 0;
					} else {
						scrollDirection = 0;
					}
					
					if(scrolling) scrollRepeat++;
					else scrollRepeat=0;
					
					scrolling = true;
					
					if(scrollDirection!=0){				
						sendScroll(scrollDirection);				
					}
					
		    		 // Records that this move had two fingers, so the next move compares
		    		 // midpoints.
		    		 lastPointerCount = pointerCount;					
					return true;
				}
				
				
				// Compared without ACTION_MASK. A lift ends scrolling and goes to the gesture
				// detector, which turns taps into clicks through GestureHandler.
				if(event.getAction()==MotionEvent.ACTION_UP){
					scrollAccumulator =0;
					scrolling = false;
					gestureDetector.onTouchEvent(event);  
	                return true;
				}
				
				if(hostAddress==null || hostAddress.equals("")){
					// Not connected to PC: nothing to send
				}
				else{
					// Example: a 5 px move right with sensitivity 2.1 sends "me:x:10.5,y:0.0".
					float moveX = deltaX*sensitivity;
					float moveY = deltaY*sensitivity;
					
					pendingCommand = "me:x:"+String.valueOf(moveX)+",y:"+String.valueOf(moveY);					
					sender.execute(new SendCommandTask());
				}
				
				
				// Every event that reaches this point also feeds the detector, so taps and double
				// taps are recognised alongside movement.
				gestureDetector.onTouchEvent(event);  
                return true;
			}
		});
        
        
        // These Runnables read leftButton, rightButton and keyboardButton when they run, after the
        // setup methods below have filled those fields.
        leftPressAction = new Runnable(){
        	public void run(){
        		setButtonOn(leftButton);
        	}
        };
        
        leftReleaseAction = new Runnable(){
        	public void run(){
        		setButtonOff(leftButton);        		
        	}
        };
        
        rightPressAction = new Runnable(){
        	public void run(){
        		setButtonOn(rightButton);
        	}
        };
        
        rightReleaseAction = new Runnable(){
        	public void run(){
        		setButtonOff(rightButton);        		
        	}
        };
        
        keyboardPressAction = new Runnable(){
        	public void run(){
        		setKeyboardActive();
        	}
        };
        
        keyboardReleaseAction = new Runnable(){
        	public void run(){
        		setKeyboardIdle();        		
        	}
        };
        
        
        
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window pass to windows behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        
        // An exception from any setup call is swallowed, and the setups after it are skipped.
        try{
	        DisplayMetrics displaymetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	        
	        setupLeftButton();        
	        setupRightButton();
	        setupKeyboardButton();
	        setupTextInput();
        }catch(Exception ex){}
        
        // When App.status is 1, the activity shows a notice and closes at once.
        if(App.status==1){
        	Toast.makeText(App.getInstance(), "Remote Mouse feature is not available over Internet. Please connect via WLAN/WiFi", Toast.LENGTH_LONG).show();
        	finish();
        }
        

    }
    
    @Override
	public void onPause() {
		
    	// Hides the soft keyboard so it does not stay up once this screen is paused.
    	hideKeyboard();
    	
    	super.onPause();
	}
    
    
    
    @Override
    public void onResume() {		    	
    	super.onResume();    	
    	SharedPreferences pref = PreferenceStore.getPrefs(); 
    	
    	// msent is the settings seek-bar value from 0 to 99, which maps to a sensitivity of 0.1 to
    	// 10.0.
    	int msens = pref.getInt("msent", 20);    
    	hostAddress = pref.getString("ip", null);
        
        this.sensitivity = (msens+1)/10f;
        
        int langid = 7;
        try{langid = pref.getInt("langid", 7);}catch(Exception ex){}
        String lang = languageCodes[langid];
        
        
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    
    /**
     * Asks the PC for its version over a one-off connection on port 5100. It sends a fixed probe
     * line, reads one reply line and parses it as a float. Below 1.31 it sends message 99, so
     * uiHandler shows the update dialog. A null or unparsable reply, or a network error, ends the
     * task with nothing shown.
     */
    public class VersionCheckTask implements Runnable  {
		public void run()
		{
			
			try
			{
				InetAddress address = InetAddress.getByName(hostAddress);
				Socket echoSocket = new Socket(address, 5100);
		        //Send the message to the server
		        OutputStream os = echoSocket.getOutputStream();
		        OutputStreamWriter osw = new OutputStreamWriter(os);
		        BufferedWriter bw = new BufferedWriter(osw);
		        
		        String sendMessage = "chkconmbapc";
		        PrintWriter pw = new PrintWriter(bw, true);
		        pw.println(sendMessage);
		         
		        //Receive the message from the server
		        InputStream is = echoSocket.getInputStream();
		        InputStreamReader isr = new InputStreamReader(is);
		        BufferedReader br = new BufferedReader(isr);
		        
		        try{
		        	
		        	String versionStr = br.readLine();
		        	if(versionStr!=null){
		        		float version = Float.parseFloat(versionStr.trim());
		        		if(version<1.31f){
		        			uiHandler.sendEmptyMessage(99);
		        		}
		        		echoSocket.close();
		        	}
		        	
		        }catch(Exception ex)
		        {
		        	
		        }
		        
		        
		        // Closing the writer and the reader also closes the socket's streams.
		        pw.close();
		        br.close();
		        
	        }catch(Exception ex){
	        	
	        }
		}
		
		
	}
    
    
    
    GestureDetector gestureDetector;

    
    
    /**
     * Taps become click commands only when they reach the detector, which the touchpad listener
     * feeds on down, on up and on other non-scroll events.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        /**
         * A double tap sends "me:dc"; without a host it opens ConnectActivity instead.
         */
        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            
        	if(hostAddress==null || hostAddress.equals("")){                    		
        		
        		Intent intent = new Intent(MouseActivity.this, ConnectActivity.class); 
        		startActivityForResult(intent, 1);
        		
        		
            }
        	else{
				//Will send the command to PC using a separate thread
				pendingCommand = "me:dc";
				
				sender.execute(new SendCommandTask());
            }

            return true;
        }

        /**
         * Fires only after the double-tap window passes with no second tap, so a double tap never
         * also sends the single-click "me:lc".
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	
        	if(hostAddress==null || hostAddress.equals("")){                    		
        		
        		Intent intent = new Intent(MouseActivity.this, ConnectActivity.class); 
        		startActivityForResult(intent, 1);
        		
        		
            }
        	else{
				//Will send the command to PC using a separate thread
        		
				pendingCommand = "me:lc";
				
				sender.execute(new SendCommandTask());
            }

        	
            return true;
        }
    }
    
    /**
     * Sends pendingCommand as one line on a fresh connection to port 5100, then closes it. The
     * field is read when the task is made, so callers assign it first. All errors are dropped.
     */
    public class SendCommandTask implements Runnable  {
		private final String sendMessage = pendingCommand;

		public void run()
		{
			try{
				InetAddress address = InetAddress.getByName(hostAddress);
				Socket client = new Socket(address, 5100);
				// The inner catch keeps a write failure from skipping client.close() below.
				try{
					//Send the message to the server
		      		OutputStream os = client.getOutputStream();
		      		OutputStreamWriter osw = new OutputStreamWriter(os);
		      		BufferedWriter bw = new BufferedWriter(osw);
		      		
		      		PrintWriter pw = new PrintWriter(bw, true);
		      		pw.println(sendMessage);
		      		
		              	
		      		pw.close();
				}
				catch(Exception ex){
					
				}
				
				
				client.close();
			}	
			catch(Exception ex)
	        {
	        }     
		}
		
	}
    
}
