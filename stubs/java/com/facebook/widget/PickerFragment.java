// Stand-in for the Facebook SDK 3 picker fragment: the listeners that a picker tells of Done and of errors.
package com.facebook.widget;

import android.support.v4.app.Fragment;

import com.facebook.FacebookException;
import com.facebook.model.GraphObject;

public abstract class PickerFragment<T extends GraphObject> extends Fragment
{
	public interface OnErrorListener
	{
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener
	{
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	OnErrorListener m_errorListener = null;
	OnDoneButtonClickedListener m_doneListener = null;

	public void setOnErrorListener(final OnErrorListener listener)
	{
		m_errorListener = listener;
	}

	public void setOnDoneButtonClickedListener(final OnDoneButtonClickedListener listener)
	{
		m_doneListener = listener;
	}
}
