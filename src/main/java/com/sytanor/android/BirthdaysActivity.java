/*
 * Shows a list of people whose birthday is today. On creation it builds the list UI, then starts
 * an API helper with a progress message that runs a single GetBornTodayPersons call. When that
 * call returns, its cached result replaces the adapter's data. Tapping a row opens that person's
 * page by id. The adapter and helper fields are shared by these steps.
 */
package com.sytanor.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetBornTodayPersons;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.data.PersonBirthdate;
import com.sytanor.android.util.ActivityUtil;

import java.util.List;

public class BirthdaysActivity extends SytanorCommonMenuActivity {

    /**
     * Reuses convertView by casting it to PersonListItem, so every row this adapter creates must
     * be a PersonListItem.
     */
    BaseListAdapter<PersonBirthdate> adapter = new BaseListAdapter<PersonBirthdate>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PersonListItem item;
            if (convertView != null) item = (PersonListItem) convertView;
            else item = PersonListItem.inflateInstance(parent);

            PersonBirthdate p;
            p = getItem(position);
            item.setData(p);
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change whenever the data is swapped.
            return position;
        }
    };
    final ApiLoadHelperWithMessage apiHelper = new ApiLoadHelperWithMessage(){

        @Override
        public void onMethodReturn(ApiMethodCall<?> method) {
            super.onMethodReturn(method);

            // This cast holds because prepareMethods supplies only a GetBornTodayPersons call.
            GetBornTodayPersons m = (GetBornTodayPersons) method;
            adapter.swapData((List) m.getCachedResult(), true);

        }

        @Override
        protected ApiMethodCall<?>[] prepareMethods() {
            return new ApiMethodCall[] { new GetBornTodayPersons()};
        }


    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list gets its adapter here, before the load starts, so the returned data has a view
        // to fill.
        initUI();
        apiHelper.start(this, "Pobieranie danych.");
    }

    private void initUI(){
        setContentView(R.layout.birthdays_activity);
        setBarTitle(R.string.home_birthdays);

        ListView vList = (ListView) findViewById(R.id.listView);
        vList.setAdapter(adapter);
        vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(view instanceof PersonListItem){

                    PersonBirthdate date = adapter.getItem(position);
                    // The id is boxed; intValue unboxes it, so a null id would throw
                    // NullPointerException.
                    ActivityUtil.openPersonPage(BirthdaysActivity.this, date.id.intValue());
                }
            }
        });
    }
}
