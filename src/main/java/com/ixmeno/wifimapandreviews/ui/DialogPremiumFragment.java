package com.ixmeno.wifimapandreviews.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixmeno.wifimapandreviews.R;

/** Tells a subscriber what the offline subscription gives: offline maps and no ads. */
public class DialogPremiumFragment extends DialogFragment
{
	public static DialogPremiumFragment newInstance()
	{
		return new DialogPremiumFragment();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.llt_premium_title)
				.setMessage(R.string.llt_premium_descr)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
