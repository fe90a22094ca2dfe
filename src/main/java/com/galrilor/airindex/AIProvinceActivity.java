/*
 * Shows the cities of one province, named by an intent extra, sorted by pinyin, and acts on a
 * tapped city the same way the city-select screen does. Outside add mode, a city with an embassy
 * opens an organization dialog and any other city opens its detail screen. In add mode the city's
 * missing cards are saved, and an ordered card-list-change broadcast is sent before the screen
 * closes. selectedCity is set on each tap and read by the dialog handler that follows.
 */
package com.galrilor.airindex;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrilor.airindex.model.City;
import com.galrilor.airindex.adapter.ProvinceAdapter;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.card.PlaceEntry;
import com.galrilor.airindex.data.AppDataStore;
import com.galrilor.airindex.base.BaseActivity;
import com.galrilor.airindex.base.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 *
 *  List view showing all cities in a province.
 */
public class AIProvinceActivity extends BaseActivity {
    private TextView backButton;
    private TextView titleView;
    private ListView citiesList;
    private String provinceName;
    /**
     * The matched province's own children list; it stays null if no province matched the name.
     */
    private ArrayList cities;
    private City selectedCity;

    private OrgDialog orgDialog;
    private AppDataStore cardStore;
    private ProvinceAdapter adapter;
    private boolean addMode;
    private PinyinComparator comparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.province_layout);

        backButton = (TextView) findViewById(R.id.titleLayout_left_id);
        // Zeroes the left, top and bottom padding but keeps the right padding; the next lines put
        // the back drawable on the left.
        backButton.setPadding(0, 0, backButton.getPaddingRight(), 0);
        backButton.setText(R.string.ttCityList);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_back_blue_selector, 0, 0, 0);
        backButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.titleLayout_title_id);
        titleView.setText(provinceName);
        citiesList = (ListView) findViewById(R.id.stationDetails_listView_id);

        citiesList = (ListView) findViewById(R.id.province_cities_id);
        adapter = new ProvinceAdapter(getApplicationContext(), cities);
        citiesList.setAdapter(adapter);
        citiesList.setOnItemClickListener(itemClickListener);
    }

    private void initData() {
        comparator = new PinyinComparator();
        cardStore = AppDataStore.getInstance(getApplicationContext());

        Intent intent = getIntent();
        // The same add flag the city-select screen passes on; it decides whether taps add cards or
        // open details.
        addMode = intent.getBooleanExtra("com.galrilor.airindex.add", false);

        provinceName = intent.getStringExtra("com.galrilor.airindex.provinceName");
        ArrayList provinces = App.getInstance().getCityData().provinces;
        // Stops at the first province whose name equals the extra. The sort runs in place, so that
        // province's children stay in pinyin order in the shared city data afterwards.
        for (Object o : provinces) {
            City province = (City) o;
            if (TextUtils.equals(province.name, provinceName)) {
                cities = province.children;
                Collections.sort(cities, comparator);
                return;
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.titleLayout_left_id:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Shared by the city list and the dialog's list; the parent's id tells them apart.
            switch (parent.getId()){
                case R.id.province_cities_id:
                    onCityClicked(view, position);
                    break;

                case R.id.organizationDialog_listView_id:
                    handleOrgChoice(position);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Row 0 always opens the government view here, with no Hong Kong check, and row 1 opens the
     * embassy view. The dialog is dismissed for any row.
     */
    private void handleOrgChoice(int which) {
        switch (which) {
            case 0:
                openDetails(selectedCity.name, "gov");
                break;

            case 1:
                openDetails(selectedCity.name, "embassy");
                break;
        }

        orgDialog.dismiss();
    }

    private void onCityClicked(View view, int position) {
        selectedCity = (City) adapter.getItem(position);
        if(addMode){
            addCardAndFinish();
        }else if (selectedCity.hasEmbassy()) {
            if (orgDialog == null) {
                orgDialog = new OrgDialog(getApplicationContext());
            }
            if (selectedCity.isBeijing()) {
                orgDialog.show(view, R.array.beijing_org_array, itemClickListener);
            } else {
                orgDialog.show(view, R.array.other_org_array, itemClickListener);
            }
        } else {
            if (selectedCity.isHongKong()) {
                openDetails(selectedCity.name, "hongkong");
            } else {
                openDetails(selectedCity.name, "gov");
            }
        }
    }

    /**
     * Builds only the cards the app lacks: an embassy card if the city has one, plus a Hong Kong
     * or government card. Unlike the city-select screen, it sends the broadcast even when nothing
     * was added.
     */
    private void addCardAndFinish() {
        ArrayList cards = new ArrayList();
        if (selectedCity.hasEmbassy() && !containsCard(selectedCity.name, "embassy")) {
            cards.add(new PlaceEntry(selectedCity.name, "embassy"));
        }
        if (selectedCity.isHongKong()) {
            if (!containsCard(selectedCity.name, "hongkong")) {
                cards.add(new PlaceEntry(selectedCity.name, "hongkong"));
            }
        } else {
            if (!containsCard(selectedCity.name, "gov")) {
                cards.add(new PlaceEntry(selectedCity.name, "gov"));
            }
        }
        // Ends up true exactly when no new card was added, and is carried to receivers as the
        // abortBroadcast extra.
        boolean abortBroadcast = true;
        if (cards.size() > 0) {
            cardStore.addCards(cards);
            App.getInstance().getCards().addAll(cards);
            abortBroadcast = false;
        }
        Intent intent = new Intent("com.galrilor.airindex.action_card_list_change");
        intent.putExtra("com.galrilor.airindex.abortBroadcast", abortBroadcast);

        // An ordered broadcast reaches receivers one at a time in priority order, so the
        // high-priority receiver the city-select screen registers in add mode is called early.
        sendOrderedBroadcast(intent, null);
        finish();
    }

    /**
     * Linear scan of the app's in-memory cards; a card matches when both its city name and its
     * source equal the arguments.
     */
    private boolean containsCard(String cityName, String type) {
        ArrayList<PlaceEntry> cards = App.getInstance().getCards();
        for (PlaceEntry card : cards) {
            if (TextUtils.equals(card.cityName, cityName) && TextUtils.equals(card.source, type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type argument is not used; the detail screen opens with the selected city's id and the
     * given name.
     */
    private void openDetails(String cityName, String type) {
        FIPlaceDetailActivity.startWithId(this, selectedCity.id, cityName);
    }
}
