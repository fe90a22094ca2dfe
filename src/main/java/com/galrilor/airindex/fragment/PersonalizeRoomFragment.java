/*
 * Lets the user pick a room in a radio group and passes it to the host through OnRoomListener when
 * the done menu item is chosen. The done item starts disabled and is enabled by the first radio
 * check. nextEnabled holds that state while no menu exists, and onDestroyOptionsMenu copies the
 * item's state back into it. The content view is inflated once and reused until onDestroyView
 * drops it.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.PersonalizeBean;

/**
 * 个人定制 : 选择房间
 */
public class PersonalizeRoomFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {


    private View contentView;
    private RadioGroup roomGroup;

    // menu item
    private MenuItem nextMenuItem;

    private OnRoomListener listener;

    public interface OnRoomListener {
        void onRoomSelected(PersonalizeBean.Room room);
    }

    public static PersonalizeRoomFragment newInstance() {
        return new PersonalizeRoomFragment();
    }

    private void submitRoom() {
        // Starts from LIVING, so no check (id -1) or an id not listed below still submits LIVING.
        PersonalizeBean.Room room = PersonalizeBean.Room.LIVING;
        int checkedRadio = roomGroup.getCheckedRadioButtonId();
        switch (checkedRadio) {
            case R.id.personalize_room_bedroom:
                room = PersonalizeBean.Room.BEDROOM;
                break;
            case R.id.personalize_room_study:
                room = PersonalizeBean.Room.STUDY;
                break;
            case R.id.personalize_room_kids:
                room = PersonalizeBean.Room.KIDS;
                break;
            case R.id.personalize_room_kitchen:
                room = PersonalizeBean.Room.KITCHEN;
                break;
            case R.id.personalize_room_dining:
                room = PersonalizeBean.Room.DINING;
                break;
            case R.id.personalize_room_living:
                room = PersonalizeBean.Room.LIVING;
                break;

            default:
                break;
        }
        listener.onRoomSelected(room);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRoomListener) {
            listener = (OnRoomListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnRoomListener");
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Before the menu exists only nextEnabled is set, for onCreateOptionsMenu to apply;
        // afterwards the item is enabled directly, and only when it is still disabled.
        if (nextMenuItem == null) {
            nextEnabled = true;
        } else if (!nextMenuItem.isEnabled()) {
            nextMenuItem.setEnabled(true);
        }
    }

    private boolean nextEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for this fragment's menu callbacks to be called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Uses the done menu, and onOptionsItemSelected matches its menu_done_id.
        inflater.inflate(R.menu.menu_done, menu);
        nextMenuItem = menu.findItem(R.id.menu_done_id);
        nextMenuItem.setEnabled(nextEnabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (contentView == null) {
            // Inflated only when no view is kept; onDestroyView clears contentView so the next
            // call inflates anew.
            contentView = inflater.inflate(R.layout.fragment_personalize_room, container, false);
            
            roomGroup = (RadioGroup) contentView.findViewById(R.id.personalize_room_group);
        }
        return contentView;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Saves the done item's state for the next menu creation.
        nextEnabled = nextMenuItem.isEnabled();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unhooks the radio listener before dropping the view.
        roomGroup.setOnCheckedChangeListener(null);
        contentView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done_id) {
            submitRoom();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hooked once the view exists and unhooked again in onDestroyView.
        roomGroup.setOnCheckedChangeListener(this);
    }

}
