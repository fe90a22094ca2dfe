/*
 * Hands a view pager its pages from a fragment array: count sets the page total, and any position
 * at or past count yields null.
 */
package com.galrilor.airindex.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galrilor.airindex.views.BaseFragment;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter{
	private BaseFragment fragments[];
	private int count;
	protected MainFragmentPagerAdapter(){
		super(null);
	}
	@Override
	public Fragment getItem(int position) {
		if(position >= count)	return null;
		return fragments[position];
	}
	@Override
	public int getCount() {
		return count;
	}
}
