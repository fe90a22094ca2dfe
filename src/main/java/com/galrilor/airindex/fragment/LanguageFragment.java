/*
 * Lets the user pick one language from a list and reports the choice through the hosting context
 * when the done menu item is tapped. setLanguages must be called before the view is built. The
 * adapter is created once and reused across view recreation until onDetach releases it. Taps only
 * record the choice until done is pressed.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.LanguageAdapter;
import com.galrilor.airindex.bean.Language;

import java.util.ArrayList;

public class LanguageFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView listView;
	private LanguageAdapter adapter;
	private ArrayList<Language> languages;
	private LanguageSelectedListener listener;
	private Language selectedLanguage;
	
	/**
	 * Stores the list and the initial choice by reference; call it before onViewCreated, which
	 * builds the adapter from this list.
	 */
	public void setLanguages(ArrayList<Language> array, Language selected){
		languages = array;
		selectedLanguage = selected;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host context must implement LanguageSelectedListener; otherwise attaching fails with
		// a RuntimeException.
		if(!(context instanceof LanguageSelectedListener)){
			throw new RuntimeException(context.toString() + " must implement OnLanguageSelectedListener");
		}
		listener = (LanguageSelectedListener)context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_done, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (ListView)inflater.inflate(R.layout.fragment_language, container, false);
		return listView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(adapter == null){
			adapter = new LanguageAdapter(getActivity(), languages);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		if(selectedLanguage != null){
			// Linear scan for the entry that equals the preselected one, e.g. with [en, zh, fr]
			// and zh selected, position 1 is checked; nothing is checked if no entry matches.
			int position = 0;
			for(Language language : languages){
				if(selectedLanguage.equals(language)){
					listView.setItemChecked(position, true);
					break;
				}
				position++;
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView.setAdapter(null);
		listView.setOnItemClickListener(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		adapter.release();
		adapter = null;
		languages = null;
		listener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only records the choice; nothing is reported until the done item is tapped.
		selectedLanguage = adapter.getItem(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId != R.id.menu_done_id){
			return super.onOptionsItemSelected(item);
		}
		if(listener != null){
			// Passes the current choice, which is still null if none was preset and nothing was
			// tapped.
			listener.onLanguageSelected(selectedLanguage);
		}
		return true;
	}

	public interface LanguageSelectedListener{
		void onLanguageSelected(Language language);
	}
}
