// Stand-in for the Facebook SDK 3 web dialog: a plain dialog that shows its parameters as "key: value"
// lines; closing it (its Close button or dismiss) hands them to its listener.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.TreeSet;

public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder
	{
		private final Context m_context;
		private final String m_action;
		private final Bundle m_parameters;
		private OnCompleteListener m_listener = null;

		Builder(final Context context, final String action, final Bundle parameters)
		{
			m_context = context;
			m_action = action;
			m_parameters = parameters;
		}

		public Builder setOnCompleteListener(final OnCompleteListener listener)
		{
			m_listener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(m_context, m_action, m_parameters, m_listener);
		}
	}

	public static class RequestsDialogBuilder extends Builder
	{
		public RequestsDialogBuilder(final Context context, final Session session, final Bundle parameters)
		{
			super(context, "apprequests", parameters);
		}
	}

	public static class FeedDialogBuilder extends Builder
	{
		public FeedDialogBuilder(final Context context, final Session session, final Bundle parameters)
		{
			super(context, "feed", parameters);
		}
	}

	private WebDialog(final Context context, final String action, final Bundle parameters, final OnCompleteListener listener)
	{
		super(context);
		setTitle(action);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (String key : new TreeSet<String>(parameters.keySet()))
		{
			TextView line = new TextView(context);
			line.setText(key + ": " + parameters.getString(key));
			layout.addView(line);
		}
		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				dismiss();
			}
		});
		layout.addView(close);
		setContentView(layout);
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				// Every close reports success with the dialog's own parameters and no error,
				// whereas the Facebook SDK reports a cancel as an error and a completion with the
				// values the web page returns.
				listener.onComplete(parameters, null);
			}
		});
	}
}
