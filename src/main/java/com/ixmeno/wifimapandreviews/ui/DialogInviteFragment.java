package com.ixmeno.wifimapandreviews.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixmeno.lib.exchange.loyalty.LoyaltyManager;
import com.ixmeno.wifimapandreviews.R;

/**
 * Shows how many days of use are left until VIP and offers to remove the ads now; that choice goes
 * to the host screen as LoyaltyPurchaseListener.onPurchaseAsk().
 */
public class DialogInviteFragment extends DialogFragment
{
	public static DialogInviteFragment newInstance()
	{
		return new DialogInviteFragment();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		int nDays = LoyaltyManager.getInstance(requireContext()).getCounterDaysLeft();
		return new AlertDialog.Builder(requireContext())
				.setTitle(getString(R.string.loyalty_title_remain, nDays))
				.setMessage(R.string.loyalty_purchase_now_ask)
				.setPositiveButton(R.string.loyalty_purchase_now_button, (dialog, which) -> {
					if (getActivity() instanceof LoyaltyManager.LoyaltyPurchaseListener)
						((LoyaltyManager.LoyaltyPurchaseListener) getActivity()).onPurchaseAsk();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
