package com.galrilor.airindex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * The choice of a city's data source (the official data, or the embassy's), shown under the
 * tapped row; a pick goes to the screen's item listener under the list's id.
 */
class OrgDialog {
    private final Context context;
    private PopupWindow popup;

    OrgDialog(Context context) {
        this.context = context;
    }

    void show(View anchor, int arrayId, AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(context);
        list.setId(R.id.organizationDialog_listView_id);
        list.setBackgroundResource(android.R.color.background_light);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                context.getResources().getStringArray(arrayId)));
        list.setOnItemClickListener(listener);
        popup = new PopupWindow(list, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.showAsDropDown(anchor);
    }

    void dismiss() {
        if (popup != null) popup.dismiss();
    }
}
