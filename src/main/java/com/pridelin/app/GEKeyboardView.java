/*
 * An invisible, untouchable EditText that collects soft-keyboard input for a GL view and passes
 * its text to the native renderer. Only the constructor taking a GEGLSurfaceView sets m_GLView,
 * and the back key, the text watcher and the editor action listener all call the renderer through
 * it. The watcher sends every edit on with both flags false. The editor action listener sends the
 * text with the third flag true on Done or Enter. Both listeners hold the view only by weak
 * reference.
 */
package com.pridelin.app;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pridelin.app.Logging.W3_Log;

import java.lang.ref.WeakReference;

class GEKeyboardView extends EditText
{
	public GEGLSurfaceView	m_GLView = null;

	public GEKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GEKeyboardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public GEKeyboardView(Context context, GEGLSurfaceView GLView)
	{
		super(context);

		m_GLView = GLView;
 
		InputFilter[] textInputFilter = new InputFilter[1];
		// Caps the field at KEYBOARD_MAX_INPUT_CHARACTERS, which is 256.
		textInputFilter[0] = new InputFilter.LengthFilter(KEYBOARD_MAX_INPUT_CHARACTERS);

		setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		setFilters(textInputFilter);
		setCursorVisible(false);
		// Transparent text and background hide the field while it still takes focus and keyboard
		// input.
		setTextColor(Color.TRANSPARENT);
		setBackgroundColor(Color.TRANSPARENT);

		setFocusable(true);
		setFocusableInTouchMode(true);
		// Stops a fullscreen landscape keyboard from showing its own extracted editing box.
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// Instance field initialisers run once super returns, so m_TextWatcher already exists
		// here.
		SetTextWatcherActive(true);

		setOnEditorActionListener(m_EditorActionListener);

		setMovementMethod(null);
	}

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
	    // Back is reported on key release, before the keyboard handles it; the event still goes
	    // through dispatchKeyEvent, whose result is returned.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			m_GLView.GetRenderer().nativeBackPressed();
		}
 
	    return super.dispatchKeyEvent(event);
    }

	// Selection and touch input on the hidden field are disabled
	@Override
	public void selectAll()
	{
		return;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false ignores every touch, so taps cannot move the cursor or start a
		// selection.
		return false;
	}

	/**
	 * m_bTextWatcherActive tracks whether the watcher is attached, so it is never added or removed
	 * twice; a repeated request only logs a warning. Attaching also moves the cursor to the end of
	 * the text.
	 */
	public void SetTextWatcherActive(boolean bActive)
	{
		if (m_TextWatcher == null)
		{
			W3_Log.Log("WARNING: Trying Use the keyboard before it's been initialised.");
		}
		else
		{
			if (bActive)
			{
				if (!m_bTextWatcherActive)
				{
					addTextChangedListener(m_TextWatcher);
					m_bTextWatcherActive = true;
					setSelection(getText().toString().length());
				}
				else
				{
					W3_Log.Log("WARNING: Trying to add m_TextWatcher as a listener more than once.");
				}
			}
			else
			{
				if (m_bTextWatcherActive)
				{
					removeTextChangedListener(m_TextWatcher);
					m_bTextWatcherActive = false;
				}
				else
					W3_Log.Log("WARNING: Trying to remove m_TextWatcher when it is not attached.");
			}
		}
	}

	private boolean m_bTextWatcherActive = false;

	//------------------------------- TEXT CHANGE LISTENER --------------------------- 
	private final MyTextWatcher m_TextWatcher = new MyTextWatcher(this);

	/**
	 * Static, with a weak reference, so the listener does not keep the view alive.
	 */
	private static class MyTextWatcher implements TextWatcher
	{
		public MyTextWatcher(GEKeyboardView keyboardView)
		{
			mKeyboardView = new WeakReference<GEKeyboardView>(keyboardView);
			m_sText = "";
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			GEKeyboardView keyboardView = mKeyboardView.get();
			if (keyboardView != null)
			{
				// Snapshots the text before the edit, for the size check in afterTextChanged.
				m_sText = keyboardView.getText().toString();
			}
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void afterTextChanged(Editable s)
		{
			GEKeyboardView keyboardView = mKeyboardView.get();
			if (keyboardView != null)
			{
				// A change of more than one character is reduced to appending only its last character
				if (Math.abs(m_sText.length() - s.toString().length()) > 1)
				{
					// Example: "abc" replaced by "abcxyz" differs by 3, so the text becomes
					// "abcz". If the text is cleared from "abc", nothing is appended and "abc" is
					// restored.
					String sReplacementText = s.toString();
					if(sReplacementText.length() > 0)
						m_sText = m_sText + sReplacementText.charAt(sReplacementText.length() - 1);

					// The watcher is detached around setText so this reset does not re-enter
					// afterTextChanged.
					keyboardView.SetTextWatcherActive(false);
					keyboardView.setText(m_sText);
					keyboardView.SetTextWatcherActive(true);

					keyboardView.setSelection(m_sText.length());
				}

				// Runs after every change, corrected or not, and sends the current field text.
				keyboardView.m_GLView.GetRenderer().nativeSetKeyboardText(keyboardView.getText().toString(), false, false);
			}
		}

		private final WeakReference<GEKeyboardView> mKeyboardView;
		private String m_sText;
	}

	//------------------------------- ENTER EVENT LISTENER --------------------------- 
	private final MyEditorActionListener m_EditorActionListener = new MyEditorActionListener(this);

	private static class MyEditorActionListener implements TextView.OnEditorActionListener
    {
        public MyEditorActionListener(GEKeyboardView keyboardView)
		{
            mKeyboardView = new WeakReference<GEKeyboardView>(keyboardView);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
            boolean handled = false;

			GEKeyboardView keyboardView = mKeyboardView.get();
            if (keyboardView != null)
			{
	            // Done or Enter submits the text with the third flag true.
	            if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			    {
	                keyboardView.m_GLView.GetRenderer().nativeSetKeyboardText(keyboardView.getText().toString(), false, true);
			    }
		        // Any action is reported as handled while the view is still alive, not only Done
		        // or Enter.
		        handled = true;
			}

		    return handled;
        }

        private final WeakReference<GEKeyboardView> mKeyboardView;
    }


	//------------------------------- CONSTANTS --------------------------- 
	public static final int KEYBOARD_MAX_INPUT_CHARACTERS = 256;
}
