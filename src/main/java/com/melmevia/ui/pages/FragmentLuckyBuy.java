package com.melmevia.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melmevia.R;

/**
 * The home tab (tab 0) of the main pager. For now it only shows its layout.
 */
public class FragmentLuckyBuy extends FragmentBase2 {

	public FragmentLuckyBuy() {
		super();
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_lucky_buying;
	}

	@Override
	public void onInitializeView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	}
}
