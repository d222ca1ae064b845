/*
 * Lists the people of one association type for a film, with the film title in the bar. onCreate
 * needs a film id and a type from the intent, shows the stored rows, then starts the load helper
 * for the film's short info and the first page of persons. As the list scrolls, the adapter asks
 * for further pages through loadNextPage. That method's callback rereads all stored persons of the
 * type into the adapter.
 */
package com.sytanor.android.cinema;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetFilmPersons;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.cinema.view.FilmRolePersonItem;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.FilmPerson;
import com.sytanor.android.util.AssocTypeUtil;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;
import java.util.List;

public class FilmRoleInfoActivity extends SytanorCommonMenuActivity {

    private static final String msgClose = "This activity requires film id and type!";
    private static final int msgLoading = R.string.dialog_loading_cast;

    long filmId;
    int type;
    /**
     * The highest page requested so far; it only grows, so each page is requested at most once per
     * activity.
     */
    int pageToLoad = 0;

    final EntityListAdapter<FilmPerson> adapter = new EntityListAdapter<FilmPerson>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int positionFromOne = position + 1;

            // pages hold 50 persons; reaching the end of one requests the next
            if (positionFromOne != 1 && positionFromOne % 50 == 0) {
                int page = positionFromOne / 50;
                if (page > pageToLoad) {
                    pageToLoad = page;
                    loadNextPage();
                }
            }
            // Recycled rows are reused as FilmRolePersonItem; a new one is inflated only when
            // convertView is null.
            FilmRolePersonItem target = (FilmRolePersonItem) convertView;
            if (target == null) {
                target = (FilmRolePersonItem) FilmRolePersonItem.inflateWideTemplate(parent);
            }
            FilmPerson p = getItem(position);
            target.setRoleInfo(p.personId, p.personName, p, p.assocType, p.assocName, p.assocAttributes, false);
            return target;
        }
    };

    final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {
        @Override
        public void onMethodUpdated(ApiMethodCall<?> method) {
            String methodName = method.getMethodName();
            if ("getFilmPersons".equals(methodName)) {
                displayFilmRoleInfo();
            } else if ("getFilmsInfoShort".equals(methodName)) {
                displayFilmTitle();
            }
        }

        @Override
        protected ApiMethodCall<?>[] prepareMethods() {
            // The initial request always fetches page 0 of persons, regardless of pageToLoad.
            return new ApiMethodCall<?>[] {
                    new GetFilmsInfoShort(filmId, new ApiMethodCallback[0]),
                    new GetFilmPersons(filmId, type, 0)
            };
        }
    };

    private void loadNextPage() {
        // After the page returns, the callback rereads the whole type list from the database
        // rather than appending to it, so the adapter shows every stored person of that type.
        ApiMethodCallback callback = new ApiMethodCallback(this) {
            @Override
            public void onMethodReturn(ApiMethodCall<?> method) {
                FilmRoleInfoActivity.this.displayFilmRoleInfo();
            }
        };
        // The request is sent directly through the API service connection, outside the load
        // helper, so later pages come without the helper's loading message.
        getApiServiceConnection().sendMethodsGet(new GetFilmPersons(filmId, type, pageToLoad, callback));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();

        Intent intent = getIntent();
        long fId = intent.getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
        int typ = intent.getIntExtra("com.sytanor.android.extra.ASSOC_TYPE", -1);

        // Both extras default to -1 when absent, and either one missing closes the activity.
        if (fId == -1 || typ == -1) {
            showBeforeCloseDialog(msgClose);
        } else {
            if (this.filmId != fId || this.type != typ) {
                this.filmId = fId;
                this.type = typ;
            }
            displayFilmTitle();
            displayFilmRoleInfo();
            loadHelper.start(this, getString(msgLoading));
        }
    }

    @Override
    protected void onDestroy() {
        loadHelper.stop();
        super.onDestroy();
    }

    @Override
    public void setBarTitle(CharSequence filmTitle) {
        String assocTypeMsg = AssocTypeUtil.getManyDescription(this.type);
        // Example: with type text X and title T the bar reads "X: T"; an empty title shows only
        // the type text, and an empty type text shows only the title.
        if (TextUtils.isEmpty(filmTitle)) {
            super.setBarTitle(assocTypeMsg);
        } else if (TextUtils.isEmpty(assocTypeMsg)) {
            super.setBarTitle(filmTitle);
        } else {
            super.setBarTitle(new StringBuffer().append(assocTypeMsg).append(": ").append(filmTitle));
        }
    }

    void displayFilmTitle() {
        // Uses managed task id 0 here and id 1 in displayFilmRoleInfo.
        runManagedTask(0, new FwOrmliteTask<String>() {
            @Override
            public String runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getFilmTitleById(helper, FilmRoleInfoActivity.this.filmId);
            }

            @Override
            public void afterQuery(String result) {
                setBarTitle(result);
            }
        });
    }

    void displayFilmRoleInfo() {
        runManagedTask(1, new FwOrmliteTask<List<FilmPerson>>() {

            @Override
            public List<FilmPerson> runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getFilmPersonsByType(helper, filmId, type);
            }

            @Override
            public void afterQuery(List<FilmPerson> result) {
                // swapData replaces the whole list, which is why each loaded page triggers a full
                // reread.
                adapter.swapData(result);
            }
        });
    }

    void initUI() {
        setContentView(R.layout.common_base_list_activity);
        ListView vList = (ListView) findViewById(R.id.listView);
        vList.setAdapter(adapter);
    }
}
