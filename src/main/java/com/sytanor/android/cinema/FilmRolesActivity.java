/*
 * Lists, for one film, each association type with its person count, under a fixed sub-header.
 * onCreate reads the film id, shows the stored counts and title, then starts the load helper for
 * the film's short info and the profession counts. Each update reruns the matching database read.
 * Each row carries a FilmRolesTag that holds the row's film id and type and opens the role list
 * for that type when tapped.
 */
package com.sytanor.android.cinema;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetFilmProfessionCounts;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.FilmProfessionCount;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.AssocTypeUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.List;

public class FilmRolesActivity extends ApiClientActivity {

    static final String msgClose = "This activity requires film id!";
    static final int msgLoading = R.string.dialog_loading;

    long filmId;

    /**
     * Starts with null data until displayFilmRoles swaps in the stored counts.
     */
    final BaseListAdapter<FilmProfessionCount> adapter =
            new BaseListAdapter<FilmProfessionCount>(null) {
                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView target = (TextView) convertView;
                    if (target == null) {
                        target = ViewUtils.createBaseTextItemWithArrow(parent);
                    }
                    // forView returns the tag already bound to a recycled row, so setData only
                    // rebinds the film id, type and text without adding another listener.
                    FilmRolesTag.forView(target).setData(getItem(position));
                    return target;
                }
            };

    final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {
        @Override
        public void onMethodUpdated(ApiMethodCall<?> method) {
            String methodName = method.getMethodName();
            if ("getFilmsInfoShort".equals(methodName)) {
                displayFilmTitle();
            } else if ("getFilmProfessionCounts".equals(methodName)) {
                displayFilmRoles();
            }
        }

        @Override
        protected ApiMethodCall<?>[] prepareMethods() {
            return new ApiMethodCall<?>[] {
                    new GetFilmsInfoShort(filmId, new ApiMethodCallback[0]),
                    new GetFilmProfessionCounts(filmId)
            };
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();

        // -1 is the default for a missing extra, and it leads to the close dialog.
        long fId = getIntent().getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
        if (fId == -1) {
            showBeforeCloseDialog(msgClose);
        } else {
            if (this.filmId != fId) {
                this.filmId = fId;
            }
            displayFilmTitle();
            displayFilmRoles();
            loadHelper.start(this, getString(msgLoading));
        }
    }

    @Override
    protected void onDestroy() {
        loadHelper.stop();
        super.onDestroy();
    }

    void displayFilmTitle() {
        // Uses managed task id 0 here and id 1 in displayFilmRoles.
        runManagedTask(0, new FwOrmliteTask<String>() {
            @Override
            public String runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getFilmTitleById(helper, FilmRolesActivity.this.filmId);
            }

            @Override
            public void afterQuery(String result) {
                setBarTitle(result);
            }
        });
    }
    
    @Override
    public void setBarTitle(CharSequence filmTitle) {
        // Every title, including the initial one from the database query, goes through
        // film_roles_summary_title.
        super.setBarTitle(getString(R.string.film_roles_summary_title, filmTitle));
    }

    void displayFilmRoles() {
        runManagedTask(1, new FwOrmliteTask<List<FilmProfessionCount>>() {

            @Override
            public List<FilmProfessionCount> runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getFilmRoles(helper, filmId);
            }

            @Override
            public void afterQuery(List<FilmProfessionCount> result) {
                adapter.swapData(result);
            }
        });
    }

    void initUI() {
        setContentView(R.layout.common_base_list_activity);
        ListView vList = (ListView) findViewById(R.id.listView);

        TextView subHeaderView = ViewUtils.createBaseSubHead(vList);
        subHeaderView.setText(R.string.film_allStuff);
        // The header is added before setAdapter, as older Android list views require, and passing
        // false keeps the sub-header from being selected or clicked.
        vList.addHeaderView(subHeaderView, null, false);
        vList.setAdapter(adapter);
    }

    static class FilmRolesTag implements View.OnClickListener {

        /**
         * Stays -1 until setData runs, and onClick ignores taps while it does.
         */
        private long filmId = -1;
        private int assocType;
        public final TextView view;

        public static FilmRolesTag forView(TextView v) {
            Object tag = v.getTag();
            // The first call on a view builds a tag that registers itself as the view's click
            // listener and tag; later calls on the same view return that same object.
            return tag == null ? new FilmRolesTag(v) : (FilmRolesTag) tag;
        }

        private FilmRolesTag(TextView view) {
            this.view = view;
            view.setOnClickListener(this);
            view.setTag(this);
        }

        public void setData(FilmProfessionCount item) {
            filmId = item.filmId;
            assocType = item.assocType;

            // Example: an assocCount of 12 gives the type's plural description followed by "
            // (12)".
            StringBuilder sb = new StringBuilder(AssocTypeUtil.getManyDescription(Integer.valueOf(assocType)));
            sb.append(" (");
            sb.append(item.assocCount);
            sb.append(")");
            this.view.setText(sb);
        }

        @Override
        public void onClick(View v) {
            // Opens the person list for this film and association type through
            // ActivityUtil.openFilmRoleInfo, using the clicked view's context.
            if (filmId != -1) {
                ActivityUtil.openFilmRoleInfo(v.getContext(), filmId, assocType);
            }
        }
    }
}
