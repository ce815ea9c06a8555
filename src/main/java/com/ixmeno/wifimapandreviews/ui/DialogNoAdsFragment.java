package com.ixmeno.wifimapandreviews.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixmeno.wifimapandreviews.R;

/** Tells a VIP or no-ads user that the app shows no ads for them. */
public class DialogNoAdsFragment extends DialogFragment
{
	public static DialogNoAdsFragment newInstance()
	{
		return new DialogNoAdsFragment();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.llt_noads_title)
				.setMessage(R.string.llt_noads_descr)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
