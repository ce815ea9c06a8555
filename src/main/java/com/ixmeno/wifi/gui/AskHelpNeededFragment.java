/*
 * Shows a title-less dialog asking whether the user wants help, where one button opens
 * DisclaimerActivity and closes the dialog and the other only closes it.
 */
package com.ixmeno.wifi.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ixmeno.lib.exchange.common.GoogleAnalyticsDialogFragment;
import com.ixmeno.wifimapandreviews.R;

public class AskHelpNeededFragment extends GoogleAnalyticsDialogFragment
{

	/**
	 * создаёт новый инстанс диалога
	 * 
	 * @return фрагмент созданный фабрикой
	 */
	public static AskHelpNeededFragment newInstance()
	{
		AskHelpNeededFragment oFragment = new AskHelpNeededFragment();
		return oFragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The no-title feature has to be requested before the dialog's content is set, which is
		// why it comes first here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View oView = inflater.inflate(R.layout.fragment_dialog_ask_help_needed, container, false);
		
		// The show button opens the tutorial with the "help" tag, from any host.
		oView.findViewById(R.id.btn_show).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// DisclaimerActivity treats a non-null tag other than "first" as a return visit
				// and finishes with result 777 from its last page.
				startActivity(new Intent(getActivity(), DisclaimerActivity.class).putExtra("extra_tag", "help"));
				dismiss();
			}
		});
		
		oView.findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		return oView;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
	
}
