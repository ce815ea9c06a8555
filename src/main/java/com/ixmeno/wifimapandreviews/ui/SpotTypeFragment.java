/*
 * Shows a dialog listing every spot type as a row with a radio button and icon, and on OK passes
 * the chosen type's ordinal to the parent fragment through IGetSpotTypeResult. Rows are built in
 * initView once the view exists. Each row's tag holds its enum ordinal, and a tap goes through
 * setCurrentItem, which unchecks the old radio and checks the new one. oList maps ordinals to
 * radio buttons and is emptied on create and on dismiss. setCurrentItem may be called before the
 * dialog is shown; then only nCurItem is stored, and getItemView uses it to pre-check the matching
 * row.
 */
package com.ixmeno.wifimapandreviews.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ixmeno.lib.exchange.common.GoogleAnalyticsDialogFragment;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Point.EPointSpotType;
import com.ixmeno.wifimapandreviews.utils.ui.NetworkVisUtils;

public class SpotTypeFragment extends GoogleAnalyticsDialogFragment {

	private static final boolean DEBUG = false;
	
	private int nCurItem;
	private LayoutInflater oInflater;
	/**
	 * Keyed by EPointSpotType ordinal, the same value stored in each row's tag and in nCurItem.
	 */
	private SparseArray<RadioButton> oList = new SparseArray<>();

    /**
     * The tag is the Integer ordinal set in getItemView, so the cast unboxes it into the new
     * current index.
     */
    private OnClickListener onClickListener = v ->setCurrentItem((Integer) v.getTag());

	public void setCurrentItem(int nNewCurItem)
	{
		// While the list is empty, before the rows exist or after dismiss, the index is only
		// stored and no radio is touched.
		if(oList.size() > 0)
            oList.get(nCurItem).setChecked(false);

		nCurItem = nNewCurItem;

		if(oList.size() > 0)
		    oList.get(nCurItem).setChecked(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oList.clear();
	}

	/**
	 * в конце создает окно, убирает заголовок
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog oDialog = super.onCreateDialog(savedInstanceState);
        oDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return oDialog;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View oView = inflater.inflate(R.layout.fragment_spottypes, container, false);
		oView.findViewById(R.id.dialog_custom_cancel).setOnClickListener(v -> dismiss());
		return oView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		oInflater = getLayoutInflater();
		initView(view);
	}

	private void initView(View oView)
	{
        LinearLayout oLayout = oView.findViewById(R.id.lv_types);

        // Starts at 1 and adds constant 0 last, so the first enum constant shows at the bottom:
        // for values A, B, C the order is B, C, A.
        for(int i = 1; i < EPointSpotType.values().length; i++)
			oLayout.addView(getItemView(EPointSpotType.values()[i]));
		oLayout.addView(getItemView(EPointSpotType.values()[0]));
		
		//Save click
        oView.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            ((IGetSpotTypeResult)getParentFragment()).setSpotType(nCurItem);
            dismiss();
        });
	}
	

	@SuppressLint("InflateParams")
	private View getItemView(EPointSpotType eType)
	{
		// Inflated with no parent, so the layout params are set by hand to fill the width.
		View oView = oInflater.inflate(R.layout.item_spottype, null);
		oView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		RadioButton btnRadio = oView.findViewById(R.id.rb);
		// The string array is indexed by ordinal, so its order must match the enum's declaration
		// order.
		btnRadio.setText(getResources().getStringArray(R.array.spottypes)[eType.ordinal()]);
		btnRadio.setChecked(eType.ordinal() == nCurItem);

        ((ImageView)oView.findViewById(R.id.im_spot)).setImageResource(NetworkVisUtils.getSpotImageIdColored(eType));
		oView.setTag(eType.ordinal());
		oView.setOnClickListener(onClickListener);
		
		oList.put(eType.ordinal(), btnRadio);
		return oView;
	}

    @Override
	public void onDismiss(DialogInterface dialog) {
		// Cleared so a later setCurrentItem does not check buttons from a view that is gone.
		oList.clear();
		super.onDismiss(dialog);
	}

	/**
	 * подынтерфейс, который нужно реализовать в родительском фрагменте
	 */
	public interface IGetSpotTypeResult
	{
		/** callback-функция, выдает результат
		 * @param nSpotType - ранг типа места
		 */
		void setSpotType(int nSpotType);
	}
}
