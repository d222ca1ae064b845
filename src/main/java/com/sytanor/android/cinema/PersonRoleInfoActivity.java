/*
 * Lists a person's roles of one association type, limited by film type. onCreate reads the person
 * id, association type and film type from the intent and closes with a dialog if the id or type is
 * missing. onStart sets the title and asks the loading wrapper, bound to the list in initUI, to
 * load the roles. onDestroy disposes of the wrapper. The title first shows only the role
 * description, then the description and the person's name once the person query returns.
 */
package com.sytanor.android.cinema;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.util.AssocTypeUtil;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;

/**
 * Loads and displays person's roles of one type.
 *
 */
public class PersonRoleInfoActivity extends SytanorCommonMenuActivity{
    
    private static final String msgClose = "This activity requires person id and role type!";
    PersonRoleInfoLoadingWrapper loadingWrapper;

    
    long personId;
    int type;
    int filmType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        
        Intent i = getIntent();
        // Read into locals that shadow the fields; the fields change only when the intent is valid
        // and differs from what is held.
        long personId = i.getLongExtra("com.sytanor.android.extra.PERSON_ID", -1);
        int role = i.getIntExtra("com.sytanor.android.extra.ASSOC_TYPE", -1);
        // The film type is optional and defaults to 0, while a missing id or role is -1 and ends
        // the activity.
        int filmType = i.getIntExtra("com.sytanor.android.extra.FILM_TYPE", 0);
        if (personId == -1 || role == -1) {
            showBeforeCloseDialog(msgClose);
        } else if (this.personId != personId || this.type != role || this.filmType != filmType){
            this.personId = personId;
            this.type = role;
            this.filmType = filmType;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        displayTitle();
        // The title and the load run on every onStart, so coming back to the activity loads again
        // with the current fields.
        loadingWrapper.startLoad(personId, filmType, type);
    }
    
    @Override
    protected void onDestroy() {
        // The wrapper is disposed and dropped before super.onDestroy.
        loadingWrapper.dispose();
        loadingWrapper = null;
        super.onDestroy();
    }
    
    /** Displays the role description and, once loaded, the person's name in the title bar. */
    void displayTitle() {
        // Until the person is known, the description is built with a fixed sex argument of 2;
        // afterQuery replaces it with the person's own sex and name.
        setBarTitle(AssocTypeUtil.getDescription(type, 2));
        runManagedTask(0, new FwOrmliteTask<Person>(){
            @Override
            public Person runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getPersonById(helper, personId);
            }
            @Override
            public void afterQuery(Person person) {
                if (person!=null) {
                    setBarTitle(new StringBuilder(AssocTypeUtil.getDescription(type, person.sex)).append(": ").append(person.name));
                }
            }
        });
    }
    
    
    void initUI(){
        setContentView(R.layout.common_base_list_activity);
        ListView vListView = (ListView) findViewById(R.id.listView);
        // The wrapper is created and bound here in onCreate, before onStart first calls startLoad.
        loadingWrapper = new PersonRoleInfoLoadingWrapper(this);
        loadingWrapper.bind(vListView);
    }
}
