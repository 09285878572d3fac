/*
 * Runs a full-screen translucent dialog that holds one EditText, moves it over a text field's
 * on-screen position and sizes it to match, and keeps the soft keyboard showing while the user
 * types. setKeyboardProperties reads the shared KeyboardSettings and turns them into an input
 * type, an IME action and a chain of input filters. Typed text is mirrored in whatTheyTyped and
 * reported to KeyboardManager, by typingCaptureFilter or, in password mode, by a TextWatcher.
 * refreshEditTextLayout records the target rectangle, watches the visible window frame to measure
 * the keyboard height, and starts the positioning sequence. That sequence moves the field through
 * margins and checks it again after a layout pass and after a short timer. forceTextValue is
 * raised around changes the code makes itself, so they are not captured as typing.
 */
package com.mz.jix;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("NewApi")
class KeyboardDialog extends Dialog implements View.OnKeyListener
{		
	public static final String kLogPrefix = "";
    // fallback font for the edit field
    public static Typeface fixupTypeface = null;
 
    /**
     * Set to true in onCreate and passed to setKeyboardInputType; while it is false, auto-correct
     * stays off even when the settings ask for it.
     */
    private boolean allowSuggestions;

    /**
     * Largest gap, in screen pixels, between the requested and the measured position that still
     * counts as placed; a target y of 300 measured at 304 is accepted, one measured at 306 is not.
     */
    private final int kKeyboardPositionThreshold = 5;
 
    public boolean AllowSuggestions()
    {
    	return allowSuggestions;
    }
    
	/**
	 * A non-empty classname is wrapped in braces before the message, so ("KeyFilter", "x") logs
	 * "{KeyFilter} x".
	 */
	public void logPrint(String classname, String msg)
	{
		String prefix = "";
		if (classname != null && classname.length() > 0)
		{
			prefix = "{"+classname+"} ";
		}
		Core.logd(prefix+msg);		
	}
	
	public KeyboardDialog(Context context) 
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);	
	}	
	
	public void setKeyboardVisible (boolean isVisible)
	{
		keyboardVisible = isVisible;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)  
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.keyboarddialog);
	    allowSuggestions = true;
	    Window window = getWindow();
	    // With FLAG_NOT_TOUCH_MODAL, touches outside this window go to the windows behind it
	    // instead of being taken by the dialog.
	    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
	    		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	    // The window is sized to the whole display before the soft input mode is set.
	    setKeyboardLayout();
	    // ALWAYS_VISIBLE asks for the keyboard whenever this window gets focus; ADJUST_PAN pans
	    // the window rather than resizing it.
	    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
	    		| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
	    );
	  
	}
	
	public void setKeyboardLayout()
	{
	    KeyboardSettings.getInstance();
	    Window w = getWindow();
	    // The display size in pixels becomes the window's height and width.
	    Display display = w.getWindowManager().getDefaultDisplay(); 
	    float width = display.getWidth();
	    float height = display.getHeight();
	    
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    params.height = (int)height;
	    params.width = (int)width;
	    w.setAttributes(params); 
	}
	
	
	/**
	 * Starts from plain text and maps the settings' keyboard type. Password overrides everything
	 * with a text password type. Any result other than exactly TYPE_CLASS_NUMBER gets either the
	 * auto-correct flag or the no-suggestions flag, plus the multi-line flag when single_line is
	 * off. For example, keyboard type 7 with autoCorrect off and single_line on gives TEXT |
	 * EMAIL_ADDRESS | NO_SUGGESTIONS. The result is kept in inputType so that setText can apply it
	 * again.
	 */
	public void setKeyboardInputType(boolean allowSuggestions)
	{
	    KeyboardSettings ks = KeyboardSettings.getInstance();
	    View v = findViewById(R.id.EditText);
	    EditText et = (EditText) v;
	    inputType = InputType.TYPE_CLASS_TEXT;
	    if (ks != null)
	    {
	    	inputType = KeyboardSettings.IX2AndroidKeyboardType(ks.keyboardType, ks.returnKeyboardType);
	    	if (ks.password) 
	    	{
	    		inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	    	}
	    	else if (inputType != InputType.TYPE_CLASS_NUMBER)
	    	{
	    		if (allowSuggestions && ks.autoCorrect)
	    			inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
	    		else
	    			inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	    		
	    		if (!ks.single_line)
	    			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	    	}
	    }
	    
	    et.setRawInputType(inputType);
	    et.setInputType(inputType);
	}
	
	
	/**
	 * Applies the IME action, the input type, the filters and the listeners from the current
	 * KeyboardSettings to the EditText.
	 */
	public void setKeyboardProperties()
	{
	    KeyboardSettings ks = KeyboardSettings.getInstance();
	    View v = findViewById(R.id.EditText);
	    EditText et = (EditText) v;
	    int option = EditorInfo.IME_ACTION_NONE;
	    if (ks != null)
	    {
	    	option = KeyboardSettings.IX2AndroidKeyboardOptions(ks.keyboardType, ks.returnKeyboardType);
	    }
	    et.setImeOptions(option);
	    
	    et.setCursorVisible(true);
	   
	    setKeyboardInputType(allowSuggestions);
	    
	    ArrayList<InputFilter> filters = new ArrayList<InputFilter>();	    
	    // A maxlength of 0 or less adds no length limit.
	    if (ks.maxlength > 0)
	    	filters.add(new MyLengthFilter(ks.maxlength));
	    
	    // forceTextValue stays raised while setSingleLine runs, so any filter pass that call
	    // starts does not overwrite whatTheyTyped.
	    if (ks.password) 
	    {
		    et.setEllipsize(TextUtils.TruncateAt.END);
			forceTextValue = true;
		    et.setSingleLine();	  
			forceTextValue = false;
		    et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    // With hasFilters false, text is captured by the TextWatcher added below instead of by
		    // the filter chain.
		    hasFilters = false;
	    }
	    else
	    {
	    	// Android runs the filters in array order and passes each one the previous filter's
	    	// output. The order here is: length limit, newline removal, the KeyboardManager veto
	    	// in processInputFilter, then typingCaptureFilter. Capture therefore records only what
	    	// survives the filters before it.
	    	hasFilters = true;
		    if (ks.single_line)
		    	filters.add(singleLineFilter);
	    
		    filters.add(processInputFilter);
		    filters.add(typingCaptureFilter);
		    
		    if (filters.size() > 0)
		    {
			    InputFilter[] filtersArray = new InputFilter[filters.size()];
			    for(int i = 0 ; i < filters.size(); i++)
			    {
			    	filtersArray[i] = filters.get(i);
			    }
			    
			    et.setFilters(filtersArray);		    	
		    }
	    }		    	    
	    
	    // In password mode, afterTextChanged stores the whole field text and onTextChanged sends
	    // it to KeyboardManager.textDidChange.
	    if (!hasFilters)
		    et.addTextChangedListener(new TextWatcher() 
		    {			
		        @Override
		        public void afterTextChanged(Editable s) 
		        {
					whatTheyTyped = s.toString();
		        }

		        @Override
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		        {
		        }

		        @Override
		        public void onTextChanged(CharSequence s, int start, int before, int count) 
		        {
			    	View v = findViewById(R.id.EditText);
					EditText editText = (EditText) v;
					String val = editText.getText().toString();
					KeyboardManager.textDidChange(val);
		        }
		    }
		    );
	    
	    // The action listener is installed only when the return type maps to a real IME action.
	    if (option != EditorInfo.IME_ACTION_NONE)
	    {
			et.setOnEditorActionListener(
				new TextView.OnEditorActionListener() 
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
					{
						boolean handled = false;
						// && binds tighter than ||, so any action id other than NONE ends input,
						// and so does an Enter key-down that arrives with the NONE action id.
						if (actionId != EditorInfo.IME_ACTION_NONE || 
							(event.getAction() == KeyEvent.ACTION_DOWN) && 
							(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
						{
							String returnKeyboardTypeString = KeyboardSettings.getInstance().returnKeyboardTypeString; 
	
							KeyboardManager.endKeyboardInput();
							handled = true;
						}
						return handled;
					}
				}
				);
	    }
			
        // Returning false from onCreateActionMode cancels the selection action mode, so the copy
        // and paste bar never appears; the field is only redrawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        { 
			ActionMode.Callback modeCallback = new ActionMode.Callback()
			{
				@Override
			    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
				{
			         return false;
				}
				
				@Override
			    public boolean onCreateActionMode(ActionMode mode, Menu menu)
			    { 
					View v = findViewById(R.id.EditText);
	                v.invalidate();
					return false;
			    }
				@Override
			    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			    {
					View v = findViewById(R.id.EditText);
	                v.invalidate();
	                return false;
			    }
				@Override
				public void onDestroyActionMode(ActionMode mode)
				{
					
				}
			};
			et.setCustomSelectionActionModeCallback(modeCallback);
        }
	}	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Enter key-down is consumed so the dialog does nothing with it; the release is handled in
		// onKeyUp.
		boolean handled = false;
		
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
		{
			handled = true;
		}
		else
			handled = super.onKeyDown(keyCode, event);
		
		return handled;
    }
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
		boolean handled = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BACK:
			{ 
				logPrint("", "onKeyUp"+whatTheyTyped); 
				// Back ends keyboard input first, then lets Dialog's default Back handling run;
				// Enter only asks KeyboardManager to refresh and is consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					KeyboardManager.endKeyboardInput();
					handled = super.onKeyUp(keyCode, event);
				}
				else if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					KeyboardManager.updateKeyboard();
					handled = true;
				}
				break;
			}
			default:
			{
				handled = super.onKeyUp(keyCode, event);
				break;
			}
		}
		
		return handled;
    }
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		 // Every key event is reported as consumed; a release of Back or L1 also ends keyboard
		 // input.
		 boolean handled = true;
		
		 if (event.getAction() == KeyEvent.ACTION_UP)
		 {
			 if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BACK)
			 {
				 KeyboardManager.endKeyboardInput();
				 return handled; 
			 }
		 }   
		 
		 return handled;
     }

	/**
	 * Raised while the code changes the field's text itself, so typingCaptureFilter neither
	 * updates whatTheyTyped nor reports the change.
	 */
	boolean forceTextValue = false;
	private int keyboardHeight = 0;
	/**
	 * Mirror of the field's text; getStringFromEdit returns this rather than reading the view.
	 */
	public String whatTheyTyped = ""; 
	void setSavedText(String s)
	{
		whatTheyTyped = s;
	}	
	/**
	 * Writes the text, puts the cursor at its end, then applies the stored inputType again.
	 */
	void setText(String s)
	{
		setStringInEdit(R.id.EditText, s);
		
		View v = findViewById(R.id.EditText);
		EditText editText = (EditText) v;
		int position = editText.length();
		Editable etext = editText.getText();
		Selection.setSelection(etext, position);
		
	    int inputType = this.inputType;
	    editText.setRawInputType(inputType);
	    editText.setInputType(inputType);
	}
	
	/**
	 * whatTheyTyped is set directly, and forceTextValue is raised so the filter pass from setText
	 * cannot replace it.
	 */
	void setStringInEdit(int id, String s)
	{
		View v = findViewById(id);
		EditText editText = (EditText) v;
		forceTextValue = true;
		whatTheyTyped = s;
		editText.setText( s, TextView.BufferType.EDITABLE );
		forceTextValue = false;
	}

	/**
	 * The id is ignored; the mirrored text is returned for any id.
	 */
	String getStringFromEdit(int id)
	{
		return whatTheyTyped;
	}
	
    public float mustOffsetForKeyboard()
    {
        float result = 0;
        logPrint("", String.format( "Current Keyboard: Keyboard Height: %d",keyboardHeight));
        if (isShowing())
        {
        }
        return result;
    }
	
	/**
	 * Blocks new moves while the layout pass from the last move is pending; the layout listener or
	 * the timer's onFinish clears it.
	 */
	private boolean lockEditText = false;
	private int lastInputY = 0;
	private int retryCount = 0;
	/**
	 * Moves only when the measured screen y is more than the threshold away from inputY. The field
	 * then gets top-left margins of (inputX, inputY + offset), and a one-shot layout listener
	 * measures it again. The listener retries with the difference still missing. For example, with
	 * lastInputY 400 measured at 380, retryCount becomes 1 and the call is made with offset 20,
	 * giving a margin of inputY + 20. The second retry uses offset 0, and no third retry is made.
	 */
	public void positionEditText(int offset)
	{
		if (!lockEditText)
		{
	    	int [] cur = getPositions();
	    	int   y = (int)inputY;
			
		    if (Math.abs(cur[1] - y) <= kKeyboardPositionThreshold)
	    	{	
			    logPrint("", "Keyboard at Final Position");
	    	}
	    	else
	    	{
	    		View v = findViewById(R.id.EditText);
				EditText editText = (EditText) v;
				View activityRootView = editText.getRootView();
			    logPrint("", String.format("Input Field Position: %d Real: %d", y, cur[1]));
	    		
	    		// place the top left of the EditText at (inputX, inputY + offset)
	    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 
	    		        LinearLayout.LayoutParams.WRAP_CONTENT,
	    		        LinearLayout.LayoutParams.WRAP_CONTENT
	    	    );
	    		lastInputY = y + offset;
	    		params.setMargins((int)inputX, lastInputY, 0, 0);
	    		
	    		v.setLayoutParams(params);			
				v.invalidate();
			   	lockEditText = true;
				
				final View v2 = v;
				ViewTreeObserver vto = v.getViewTreeObserver(); 
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{ 
				       @Override 
				       public void onGlobalLayout() 
				       { 
				    	   ViewTreeObserver obs = v2.getViewTreeObserver();
				    	   int [] position = getPositions();				    	   
				    	   lockEditText = false;
				    	   
				    	   if (Math.abs(position[1] - lastInputY) > kKeyboardPositionThreshold)
				    	   {
				    		   if (retryCount < 2)
				    		   {
							       logPrint("", String.format("Edittext mis-positioned - Desired: %d Real: %d", lastInputY, position[1]));
				    			   int diff = lastInputY - position[1];
				    			   retryCount++;
				    			   positionEditText(retryCount != 2 ? diff : 0);
				    		   }				    		   
				    	   }
					       
				    	   // The listener removes itself after its first callback, so each move is
				    	   // checked only once.
				    	   obs.removeGlobalOnLayoutListener(this);
				       } 
				  });
				 
	    	}
		}		
	}
	
	/**
	 * Does nothing until the first keyboard height has been measured. It resets the retry count,
	 * positions the field, and unless a timer is already pending starts a 300 ms countdown. When
	 * that countdown finishes, it unlocks the field and, if checkPosition fails, positions it
	 * again with no offset.
	 */
	public void startEditTextPositionSequence()
	{
	    // re-check the position once the keyboard has settled
		if (firstKeyboardUpdate)
		{
			retryCount = 0;
			positionEditText(0);
			if (textUpdateTimer == null)
			{
				int timerStep = 200; //ms
				int timeToExpire = 300; //ms
			    textUpdateTimer = new CountDownTimer(timeToExpire, timerStep) 
			    {
				     public void onTick(long timeToExpire)
				     { 
				         
				     }
				     public void onFinish()
				     {
						textUpdateTimer = null;
						lockEditText = false;
					    int keyboardYOffset = 0;
						int [] position=getPositions();					
						logPrint("", String.format("Keyboard Timer Finished - positioned at (%d, %d) final real %d", position[0], position[1], lastInputY));
					    if (!checkPosition())
					    {
							logPrint("", String.format("Keyboard Position Incorrect"));
					        positionEditText(keyboardYOffset);
					    }
					    else
					    {
							logPrint("", String.format("Keyboard Position Correct"));
					    }  	
				     }
			    };
			    textUpdateTimer.start();
			}	
		}	        
	}
	 
	public void showKeyboard()
	{
		// Visibility is marked before show so that refreshEditTextLayout proceeds. Text is cleared
		// only after show, because show is what runs onCreate and sets the content view that
		// findViewById needs.
		setKeyboardVisible (true);
		this.setCancelable(true);
		this.show();
		setText("");
	}
	
	public void hideKeyboard()
	{
		// The timer is cancelled so its onFinish does not reposition a view that has been
		// dismissed.
		if (textUpdateTimer != null)
		{
			textUpdateTimer.cancel();
			textUpdateTimer = null;
		}
		setKeyboardVisible (false);
		this.dismiss();
	}
	
	/**
	 * Returns the EditText's screen coordinates as [x, y] in pixels.
	 */
	public int [] getPositions()
	{
		View v = findViewById(R.id.EditText);
		EditText editText = (EditText) v;
		View activityRootView = editText.getRootView();
		int [] position = new int[2];
		editText.getLocationOnScreen(position);	
		return position;
	}
	
	public boolean checkPosition()
	{
		boolean okay = true;
    	int [] position = getPositions();
    	int loc_x = position[0];
    	int loc_y = position[1];			
	    // Both axes must be within the threshold of inputX and inputY for the position to count as
	    // correct.
	    boolean diff_x = Math.abs(loc_x - inputX) <= kKeyboardPositionThreshold;
	    boolean diff_y = Math.abs(loc_y - inputY) <= kKeyboardPositionThreshold;
		okay = diff_x && diff_y; 
	    				
		return okay;
	}

	/**
	 * The last size applied to the field; a change forces a relayout even when the position is
	 * already correct.
	 */
	private int inputWidth = 0;
	private int inputHeight = 0;
	private float inputX = 0;
	private float inputY = 0;
	private int inputType = 0;

	private boolean keyboardVisible  = false;
	/**
	 * Becomes true once the layout listener sees its first keyboard height change; it gates
	 * startEditTextPositionSequence.
	 */
	private boolean firstKeyboardUpdate = false;
	/**
	 * Set on each keyboard height change after the first, which also hides the field; nothing here
	 * resets it, so each later refresh makes the field visible again.
	 */
	private boolean autoCorrect = false;
	private boolean hasFilters = false;
	
	private CountDownTimer textUpdateTimer = null;
	/**
	 * Kept so the previous keyboard-height listener can be removed before a new one is added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener heightListener = null;
	
	@Override  
	public boolean onTouchEvent(MotionEvent event) 
	{		
		// Every touch goes to InputDispatcher before the dialog's default handling.
		InputDispatcher.instance().dispatchTouchEvent(event);
		return super.onTouchEvent(event);
	}
 
	/**
	 * Acts only while the keyboard is marked visible. It records the target, then relayouts only
	 * when the field is misplaced or its size has changed.
	 */
	public void refreshEditTextLayout(float x, float y, int width, int height)
	{
		if (keyboardVisible)
		{
			View v = findViewById(R.id.EditText);
			EditText editText = (EditText) v;
			final View activityRootView = editText.getRootView();
			if (autoCorrect)
				editText.setVisibility(View.VISIBLE);
								
			inputX = x;
			inputY = y;
			
		    if (!checkPosition() || inputWidth != width || inputHeight != height)
		    {
		    	inputWidth = width;
		    	inputHeight = height;
			    
			    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			    {
				    if (getKeyboardHeight() > 0)
				    {
						Rect r = new Rect();
			
						// r receives the part of the window that is still visible
						activityRootView.getWindowVisibleDisplayFrame(r);
						
						// Before Honeycomb, the target is moved up until the field's bottom fits
						// the visible frame: inputY 500 with height 60 and a 480-pixel frame gives
						// diff 80, so inputY becomes 420.
						int diff = (int)(inputY + height - (r.bottom - r.top));
						if (diff > 0)
						{
							inputY -= diff;
						}
				    }
				}
		
				logPrint("", String.format("Requesting Position %d %d",(int)inputX, (int)inputY));
				
			    startEditTextPositionSequence();
			    
			    KeyboardSettings ks = KeyboardSettings.getInstance();
			    if (!ks.password)
			    {
					forceTextValue = true;
					editText.setSingleLine(ks.single_line);
					forceTextValue = false;
			    }
			    
			    // With no background, top gravity and no padding, the text's top-left sits at the
			    // requested position.
			    editText.setBackgroundColor(Color.TRANSPARENT);
			    editText.setGravity(Gravity.TOP);
			    editText.setPadding(0,0,0,0);
			    
			    editText.setWidth((int)inputWidth);
			    editText.setHeight((int)inputHeight);
			    
			    int position = editText.length();
				Editable etext = editText.getText();
				Selection.setSelection(etext, position);

				// track keyboard height changes through the visible window frame, with one listener
				activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(heightListener);
				activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(heightListener = new ViewTreeObserver.OnGlobalLayoutListener()
		  	    {
		  	      @Override
		  	      public void onGlobalLayout() 
		  	      {
			    	  Rect r = new Rect();
					  activityRootView.getWindowVisibleDisplayFrame(r);
					  
					  // The root view height minus the visible frame height is the height covered
					  // by the keyboard; a root of 1920 with a frame 1080 tall gives 840.
					  int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
					  if (keyboardHeight != heightDiff) 
					  {
							if (firstKeyboardUpdate)
							{
								autoCorrect = true;
								View v = findViewById(R.id.EditText);
								EditText editText = (EditText) v;
								editText.setVisibility(View.GONE);
							}
					  	  
					      keyboardHeight = heightDiff;
					      firstKeyboardUpdate = true;
					      
					      // Every measured height change is reported, including the first.
					      KeyboardManager.updateKeyboard();
					  }	  
		  	      }
		  	    });
		    }
		}	    
	}
	
	public int getLineCount()
	{
		View v = findViewById(R.id.EditText);
		EditText editText = (EditText) v;
		return editText.getLineCount();
	}

	private int textColor = 0;
	
	public void refreshEditTextFont(float red, float green, float blue, float alpha, int fontSize)
	{
		
		View v = findViewById(R.id.EditText);
		EditText editText = (EditText) v;
	    
        // The font size is given in pixels, not scaled points.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	    
		// Each channel from 0 to 1 is scaled to 0 to 255 and cut to a byte; masking with 0xff
		// makes the byte unsigned again. For example, red 1, green 0.5, blue 0 and alpha 1 give
		// 0xFF, 0x7F and 0x00, so 0xFFFF7F00. A channel above 1 wraps: 1.2 gives 306, which
		// becomes 50.
		byte cr = (byte)(red  * 0xff);
		byte cg = (byte)(green  * 0xff);
		byte cb = (byte)(blue  * 0xff);
		byte ca = (byte)(alpha  * 0xff);
		textColor = ((ca & 0xff) << 24) | ((cr & 0xff) << 16) | ((cg & 0xff) << 8) | (cb & 0xff);
		editText.setTextColor(textColor);
		
    	// The typeface is loaded once into a static field shared by every instance; while it is
    	// null, the field keeps its current typeface.
    	if (fixupTypeface == null)
    	{
		    fixupTypeface = Typeface.createFromFile("/system/fonts/DroidSans.ttf");
    	}
    	
	    if (fixupTypeface != null)
	    {
		    editText.setTypeface(fixupTypeface);
	    }
	}
	
	public int getKeyboardHeight()
	{
		return keyboardHeight;
	}
	
	public final void dismissDialog(int id)
	{
		
	}
	
	/**
	 * Limits total length. keep is the room left once the replaced range is removed: with max 10,
	 * 8 existing characters and 5 being inserted, keep is 2 and only the first 2 are returned. A
	 * cut that would split a surrogate pair drops one more character, and an empty result rejects
	 * the insert. Returning null accepts the source unchanged.
	 */
	public static class MyLengthFilter implements InputFilter 
	{
	    private int mMax;

	    public MyLengthFilter(int max) {
	        mMax = max;
	    }

	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	    {
			int keep = mMax - (dest.length() - (dend - dstart));
	        CharSequence result;
	        if (keep <= 0) 
	        {
	            result = "";
	        } 
	        else if (keep >= end - start) 
	        {
	            result = null; // keep original
	        }
	        else 
	        {
		        result = null;
		        keep += start;
		        if (Character.isHighSurrogate(source.charAt(keep - 1)))
		        {
		            --keep;
		            if (keep == start)
		            {
		            	result = "";
		            }
		        }
		        if (result == null)
		        {
		            result = source.subSequence(start, keep);	            
		        }	           
	        }
	        return result;
	    }
	}
	
	/**
	 * Rejects any insert that starts at or beyond maxlength. Otherwise it gives KeyboardManager
	 * the old full text, the inserted text and the replaced range; a false answer turns the insert
	 * into "", which discards it.
	 */
	public InputFilter processInputFilter = new InputFilter() 
	{
	    public CharSequence filter(CharSequence newString, int start, int end, 
	                               Spanned replacedText, int replace_start, int replace_end)
	    {	    	
	    	KeyboardSettings ks = KeyboardSettings.getInstance();
	    	if (ks.maxlength > 0 && replace_start >= ks.maxlength)
	    	{
	    		return "";
	    	}
	    	else
	    	{
		        String text_in_range = newString.subSequence(start, end).toString();  
		        String text = replacedText.toString();
		        boolean ret = KeyboardManager.updateKeyboardInput(text, text_in_range, replace_start, replace_end);
		        
		        return ret ? null : ""; 
	    	}
	    }
	};
	
	/**
	 * Works out the text after the edit by applying the same replacement to whatTheyTyped instead
	 * of the field: "abc" with [1..2) replaced by "X" gives "aXc". It always returns null, so the
	 * edit itself is never changed.
	 */
	public InputFilter typingCaptureFilter = new InputFilter() 
	{
	    public CharSequence filter(CharSequence newString, int start, int end, 
	                               Spanned replacedText, int replace_start, int replace_end)
	    {	    	
	    	logPrint("KeyFilter", " newString "+newString+" [ "+start+" .. "+end+" ] "
	    		 +" replacedText "+replacedText+" [ "+replace_start+" .. "+replace_end+" ] ");
	    	
	    	SpannableStringBuilder resultString = new SpannableStringBuilder(whatTheyTyped);
	    	resultString.replace(replace_start, replace_end, newString, start, end);
		    if (newString instanceof Spanned)
		    {
		    	TextUtils.copySpansFrom((Spanned) newString, start, end, null, resultString, 0);
		    }
		    
		    if (!forceTextValue)
		    {
			    whatTheyTyped = resultString.toString();
				KeyboardManager.textDidChange(whatTheyTyped);
		    }
		    
    		return null;
	    }
	};
	
	/**
	 * Copies the inserted slice with its spans and deletes every '\n', so "a\nb" becomes "ab". A
	 * new builder is returned even when the slice has no newline.
	 */
	public InputFilter singleLineFilter = new InputFilter() 
	{
	    public CharSequence filter(CharSequence newString, int start, int end, 
	                               Spanned replacedText, int replace_start, int replace_end)
	    {
	    	SpannableStringBuilder resultString = new SpannableStringBuilder();
		    resultString.append(newString.subSequence(start, end));
		    if (newString instanceof Spanned)
		    {
		    	TextUtils.copySpansFrom((Spanned) newString, start, end, null, resultString, 0);
		    }
		    
    		for (int loop = resultString.toString().indexOf('\n'); loop != -1; loop = resultString.toString().indexOf('\n'))
    		{
    			resultString.delete(loop, loop + 1);
    		}
    		
    		return resultString;
	    }
	};
}
