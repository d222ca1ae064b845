/*
 * Shows a person page as one list: a top panel with person info and a few thumbnails, a "known
 * from" header, the person's lead films with the current user's votes, 'want to see' marks and
 * compatibility, a row linking to all films, and a short biography panel. onCreate takes the
 * person id from an intent extra or, failing that, from the number after the last '-' in the
 * link's last path segment. It then runs four database tasks, one per section, and starts the API
 * load helper. Whenever an API method returns, the helper re-runs the matching database task, so
 * each section first shows stored data and then refreshes. The list stays invisible until all
 * calls return or the loading dialog is cancelled.
 */
package com.sytanor.android.cinema;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetPersonBiography;
import com.sytanor.android.api.methods.get.GetPersonFilmsLead;
import com.sytanor.android.api.methods.get.GetPersonImages;
import com.sytanor.android.api.methods.get.GetPersonInfoFull;
import com.sytanor.android.cinema.adapter.SimpleGalleryAdapter;
import com.sytanor.android.cinema.view.PersonInfoTopView;
import com.sytanor.android.cinema.view.PersonRoleFilmItem;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.TutorialPopupActivity;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.common.adapter.HeaderFooterWrappedAdapter;
import com.sytanor.android.common.adapter.MergedAdapter;
import com.sytanor.android.common.adapter.SingleClickableTextViewAdapter;
import com.sytanor.android.common.adapter.SingleTextViewAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.data.db.PersonFilmsLead;
import com.sytanor.android.data.db.PersonImage;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.GalleryPreview;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Person information loader. Allows user to display person page given Person ID or a corresponding FwLink. */
public class PersonPageActivity extends SytanorCommonMenuActivity {

    /** Title of the loading dialog. */
    private static final int msgLoading = R.string.dialog_loading;
    /** Message displayed when close dialog shows up. */
    private static final String msgClose = "This activity requires person id!";
    /** Number of thumbnails from Person Gallery */
    public static final int GALLERY_IMAGES_COUNT = 4;
    /** Number of role entries in Person's filmography. */
    public static final int FILMS_LEAD_COUNT = 5;


    /**
     * Returned by displayTutorial and handed back to it on the next call; onPause clears its
     * pending task and onDestroy drops it.
     */
    private Handler mTutorialHandler;
    private ListView vContentList;
    private PersonVotingBar personVotingBar;


    /** Main top panel in the list */
    private TopView vTop;
    /** Main bottom panel in the list */
    private BottomView vBottom;

    /** ID of the person being loaded. */
    long personId = -1;

    /** The "known from" header above the lead films */
    SingleTextViewAdapter knownFromTextAdapter = new SingleTextViewAdapter(R.layout.common_text_list_subhead, R.string.person_known_from_none);

    /***
     * Adapter of the person's lead films - in other words filmography of the person.
     */
    final FilmsLeadAdapter filmsLeadAdapter = new FilmsLeadAdapter();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected boolean shouldDisplayAds() {
        // Ads stay off while the person tutorial is still due to be shown.
        return !TutorialPopupActivity.shouldDisplayTutorial(TutorialPopupActivity.TutorialType.PERSON, this);
    }

    @Override
    protected void onPause() {
        // Cancels a tutorial that was scheduled but not yet shown, so it cannot pop up while the
        // activity is paused.
        TutorialPopupActivity.clearRunTutorialTask(TutorialPopupActivity.TutorialType.PERSON, mTutorialHandler);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // initialize layout and views
        initUI();
         
        // intent extras
        personId = getIntent().getLongExtra("com.sytanor.android.extra.PERSON_ID", -1);
        // Example: a last segment of "some-name-123" gives idx at the final '-', and the text
        // after it parses to 123. No segment, no '-', or a non-numeric tail leaves the id at -1.
        if (personId == -1) {
            // fall back to the id at the end of the link's last path segment
            Uri data = getIntent().getData();
            String lastSegment = data == null ? null : data.getLastPathSegment();
            int idx = lastSegment == null ? -1 : lastSegment.lastIndexOf('-');
            if (idx != -1) {
                try {
                    // A bad number is ignored here; the -1 check below then shows the close
                    // dialog.
                    personId = Long.valueOf(lastSegment.substring(idx + 1));
                } catch (NumberFormatException e) {
                }
            }
            // Returning here skips every database read and the API load for a page without an id.
            if (personId == -1) {
                showBeforeCloseDialog(msgClose);
                return;
            }
        }
        // The voting bar gets the id first, then the stored data is shown, and the API load runs
        // last so its updates re-query over what is already displayed.
        personVotingBar.setPersonId(personId);
        displayPerson();
        displayPersonBiography();
        displayPersonImages();
        displayPersonFilmsLead();
        // load data
        loadHelper.start(this, getString(msgLoading));
    }

    @Override
    protected void onDestroy() {
        // The helper and all managed tasks are stopped before super.onDestroy, so no callback
        // touches views of a destroyed activity.
        loadHelper.stop();
        mTutorialHandler = null;
        cancelAllManagedTasks();
        
        super.onDestroy();
    }

    /***
     * Results of request code 7 are not passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != ActivityUtil.REQUEST_CODE_PERSON_VOTE) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /***
     * Creates the hierachy of views and defines the content layout; assigns an adapters to views with data.
     */
    void initUI() {
        setContentView(R.layout.person_page_activity);
        // The voting bar is a fragment declared in the layout, looked up by its id.
        personVotingBar = (PersonVotingBar) getSupportFragmentManager().findFragmentById(R.id.personVotingBar);
        
        vContentList = (ListView) findViewById(R.id.listView);
        // The list reads: a spacer and TopView as headers, the merged adapter's rows, then
        // BottomView and two spacers as footers. mergedAdapter is a field set up before onCreate
        // runs, so it already exists here.
        vContentList.addHeaderView(ViewUtils.createSpacerView(this, R.dimen.box_list_margin));
        vContentList.addHeaderView(vTop = new TopView(this));
        vContentList.addFooterView(vBottom = new BottomView(this));
        vContentList.setAdapter(mergedAdapter);
        
        // hide content until data is loaded
        vContentList.setVisibility(View.INVISIBLE);
        
        // add spacer
        vContentList.addFooterView(ViewUtils.createSpacerView(this, R.dimen.box_list_margin));
        // This last spacer is sized by the voting bar dimension, so the end of the list can scroll
        // clear of the space the bar takes.
        vContentList.addFooterView(ViewUtils.createSpacerView(this, R.dimen.voting_bar_size));
    }

    /***
     * Loads the person from the database and displays it.
     */
    void displayPerson() {
        // Each display method runs under its own task id: 0 person, 1 biography, 2 images, 3
        // films.
        runManagedTask(0, new FwOrmliteTask<Person>() {
            @Override
            public Person runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getPersonById(helper, personId);
            }

            @Override
            public void afterQuery(Person result) {
                // A missing person gives an empty title and is still passed to the top panel.
                setBarTitle(result == null ? "" : result.name);
                vTop.setPerson(result);

                if (result != null) {
                    // The header wording follows the person's sex; male, female and team each have
                    // their own text, and anything else falls back to the neutral one.
                    if (result.isMale()) {
                        knownFromTextAdapter.setTextResId(R.string.person_known_from_male);
                    } else if (result.isFemale()) {
                        knownFromTextAdapter.setTextResId(R.string.person_known_from_female);
                    } else if (result.isTeam()) {
                        knownFromTextAdapter.setTextResId(R.string.person_known_from_team);
                    } else {
                        knownFromTextAdapter.setTextResId(R.string.person_known_from_none);
                    }

                    // The films adapter also gets the sex and redraws so role names use matching
                    // wording.
                    filmsLeadAdapter.setPersonSex(result.sex);

                    // The tutorial is only scheduled once a person has loaded; the handler is kept
                    // so onPause can cancel it.
                    mTutorialHandler = TutorialPopupActivity.displayTutorial(PersonPageActivity.this, TutorialPopupActivity.TutorialType.PERSON,
                          mTutorialHandler);
                }
            };
        });
    }

    /** Fetches the biography data for this profile. */
    void displayPersonBiography() {
        runManagedTask(1, new FwOrmliteTask<String>() {

            @Override
            public String runQuery(FwOrmLiteHelper helper) throws SQLException {
                String biography = RepertoireUtil.getPersonBiography(helper, personId);
                if (biography != null) {
                    // shorten to at most 120 chars
                    String[] sentences = biography.split("\\.", 2);
                    if (sentences.length > 0) {
                        String ret = sentences[0];
                        if (sentences.length > 1) {
                            ret = ret + "." + sentences[1];
                        }
                        // Joining the two pieces with the removed period gives back the whole
                        // text, so this length check is what shortens it: a 200-character
                        // biography becomes its first 117 characters plus "...", exactly 120. An
                        // empty biography comes back as "", which setBiography hides like null.
                        if (ret.length() > 120) {
                            ret = ret.substring(0, 117) + "...";
                        }
                        return ret;
                    }
                }
                return null;
            }

            @Override
            public void afterQuery(String result) {
                vBottom.setBiography(result);
            }
        });
    }

    /***
     * Displays a short sample of images related to the person. A link to full person gallery will be provided.
     */
    void displayPersonImages() {
        runManagedTask(2, new FwOrmliteTask<List<PersonImage>>() {
            @Override
            public List<PersonImage> runQuery(FwOrmLiteHelper helper) throws SQLException {
                // Only the first GALLERY_IMAGES_COUNT images are read for the preview strip; the
                // full set is in the person gallery.
                return RepertoireUtil.getPersonImages(helper, personId, GALLERY_IMAGES_COUNT);
            }

            @Override
            public void afterQuery(List<PersonImage> result) {
                vTop.setImages(result);
            }
        });
    }

    /** Person's film filmography */
    void displayPersonFilmsLead() {
        runManagedTask(3, new FwOrmliteTask<Object[]>() {

            @Override
            public Object[] runQuery(FwOrmLiteHelper helper) throws SQLException {
                // The result is packed as {films, votes by film id, want-to-see by film id};
                // afterQuery casts by these positions, so the order must stay in step.
                Object[] ret;

                List<PersonFilmsLead> filmsLead = RepertoireUtil.getPersonFilmsLead(helper, personId);
                // With no films, the vote and 'want to see' lookups are skipped and both maps are
                // null, which the adapter's getters treat as "no data".
                if (filmsLead.size() > 0) {
                    // we need to additionally load votes and 'want to see' of the current user
                    HashSet<Long> filmIds = new HashSet<Long>();
                    for (PersonFilmsLead info : filmsLead) {
                        filmIds.add(info.filmId);
                    }

                    List<UserFilmVote> votesListraw = UserDataUtil.getCurrentUserFilmVotes(helper, filmIds);

                    // Keyed by film id so rows can look up a vote directly; if two votes share a
                    // film id, the later one replaces the earlier.
                    Map<Long, UserFilmVote> votesList = new HashMap<Long, UserFilmVote>(votesListraw.size());
                    for (UserFilmVote vote : votesListraw) {
                        votesList.put(vote.filmId, vote);
                    }

                    List<UserFilmWantToSee> wantToSeeListRaw = UserDataUtil.getCurrentUserFilmWantToSees(helper, filmIds);
                    Map<Long, UserFilmWantToSee> wantToSeeList = new HashMap<Long, UserFilmWantToSee>(wantToSeeListRaw.size());
                    for (UserFilmWantToSee wantToSee : wantToSeeListRaw) {
                        wantToSeeList.put(wantToSee.filmId, wantToSee);
                    }
                    ret = new Object[] { filmsLead, votesList, wantToSeeList };
                } else {
                    ret = new Object[] { filmsLead, null, null };
                }
                return ret;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void afterQuery(Object[] result) {
                // A null result empties both maps and the list.
                if (result == null) {
                    filmsLeadAdapter.userFilmVotes = null;
                    filmsLeadAdapter.userFilmWantToSees = null;
                    filmsLeadAdapter.swapData(null);
                } else {
                    // The maps are set before swapData, so any redraw that the swap triggers reads
                    // the new votes and 'want to see' marks.
                    filmsLeadAdapter.userFilmVotes = (Map<Long, UserFilmVote>) result[1];
                    filmsLeadAdapter.userFilmWantToSees = (Map<Long, UserFilmWantToSee>) result[2];
                    filmsLeadAdapter.swapData((List<PersonFilmsLead>) result[0]);
                }
            }
        });
    }

    /**
     * Loads the person data from the API and refreshes the views as methods return.
     */
    final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {

        @Override
        public void onMethodUpdated(ApiMethodCall<?> method) {
            // Each returned API method re-runs the database read for the section it refreshes;
            // unknown names are ignored.
            String methodName = method.getMethodName();
            if ("getPersonInfoFull".equals(methodName)) {
                displayPerson();
            } else if ("getPersonImages".equals(methodName)) {
                displayPersonImages();
            } else if ("getPersonBiography".equals(methodName)) {
                displayPersonBiography();
            } else if ("getPersonFilmsLead".equals(methodName)) {
                displayPersonFilmsLead();
            }
        }

        @Override
        protected void onCancelDialog(DialogInterface dialog) {
            // Cancelling the loading dialog still reveals the list with whatever data is already
            // stored.
            vContentList.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
            // The list is made visible before the base class handles the finished load.
            vContentList.setVisibility(View.VISIBLE);
            super.onAllReturned(successMethods, failureMethods);
        }

        @Override
        protected ApiMethodCall<?>[] prepareMethods() {
            // Images use GetPersonImages without a page, and films are limited to FILMS_LEAD_COUNT
            // roles.
            return new ApiMethodCall<?>[] { new GetPersonInfoFull(personId), new GetPersonImages(personId), new GetPersonBiography(personId),
                    new GetPersonFilmsLead(personId, FILMS_LEAD_COUNT) };
        }
    };

    /** Adapter combining the "known from" header, the lead films and the link to all films */
    final MergedAdapter mergedAdapter = new HeaderFooterWrappedAdapter(knownFromTextAdapter, filmsLeadAdapter, new SingleClickableTextViewAdapter(
            R.layout.common_text_list_item_with_arrow, R.string.person_allFilms) {
        @Override
        public void onClick(View view) {
            // personId is read at click time, so it is the id set in onCreate.
            ActivityUtil.openPersonRolesSummary(view.getContext(), personId);
        };
    });

    /**
     * Lists the person's lead films together with the current user's votes, 'want to see' marks and compatibility.
     */
    class FilmsLeadAdapter extends EntityListAdapter<PersonFilmsLead> {
        /**
         * Used for role wording in every row; replaced through setPersonSex once the person is
         * loaded.
         */
        public int personSex = 2;

        public Map<Long, UserFilmVote> userFilmVotes;
        public Map<Long, UserFilmWantToSee> userFilmWantToSees;

        /**
         * One callback per row view, so rebinding a recycled view can switch off the callback left
         * from its previous film.
         */
        private Map<View, CompatibilityCallback> callbacks = new HashMap<View, CompatibilityCallback>();

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A null view is inflated fresh; otherwise the recycled row is reused and fully
            // rebound below.
            if (v == null) {
                v = PersonRoleFilmItem.inflateBoxedTemplate(parent);
            }
            final PersonFilmsLead info = getItem(position);
            ((PersonRoleFilmItem) v).setRoleInfo(info.filmId, info.filmTitle, info, info.assocType, info.assocName, info.assocAttributes, info.filmYear,
                  personSex, true);

            ((PersonRoleFilmItem) v).setUserFilmRate(null, null);
            ((PersonRoleFilmItem) v).setUserFilmTaste(null, null, null);

            // Rate and taste were cleared to null first so a recycled row does not show the last
            // film's values. The vote is captured now, while the 'want to see' mark is looked up
            // when the compatibility result arrives.
            final UserFilmVote userFilmVote = getUserFilmVote(info.filmId);
            UserCompatibilityPercentLoader compatibilityHelper = UserCompatibilityPercentLoader.getInstance();
            /*** 
             * Disable the previous callback of this view, so it does not update the recycled view.
             */

            CompatibilityCallback callback = callbacks.get(v);
            if (callback != null) {
                callback.performActions = false;
            }
            final View view = v;
            callback = new CompatibilityCallback() {

                @Override
                public void onGetCompatibility(Integer percent) {
                    // A callback switched off by a later bind of the same view leaves the row
                    // alone.
                    if (performActions) {
                        UserFilmWantToSee userFilmWantToSee = getUserFilmWantToSee(info.filmId);
                        ((PersonRoleFilmItem) view).setUserFilmTaste(percent, userFilmVote, userFilmWantToSee);
                        ((PersonRoleFilmItem) view).setUserFilmRate(userFilmVote, userFilmWantToSee);
                    }
                }
            };
            // Stored so the next getView for this view can switch this callback off.
            callbacks.put(v, callback);
            compatibilityHelper.getCompatibilityAsync(info.filmId, UserCompatibilityPercentLoader.Precedence.FILM, callback);

            return v;
        }

        UserFilmVote getUserFilmVote(long filmId) {
            // Null maps mean no user data has loaded yet, so every film has no vote.
            return userFilmVotes == null ? null : userFilmVotes.get(filmId);
        }

        UserFilmWantToSee getUserFilmWantToSee(long filmId) {
            return userFilmWantToSees == null ? null : userFilmWantToSees.get(filmId);
        }

        public void setPersonSex(int personSex) {
            this.personSex = personSex;
            // Redraws the visible rows so they pick up the new role wording.
            notifyDataSetChanged();
        }

        /**
         * performActions is the flag that getView clears on a view's old callback.
         */
        abstract class CompatibilityCallback implements UserCompatibilityPercentLoader.Callback {
            boolean performActions = true;
        }
    }

    /***
     * Panel showing a header and a short biography of the person.
     */
    class BottomView extends LinearLayout implements View.OnClickListener {

        private final TextView vHeader;
        private final TextView vBiography;

        /**
         * Builds a subhead and a clickable biography row; only the biography row has a click
         * listener.
         */
        public BottomView(Context context) {
            super(context);
            setOrientation(VERTICAL);

            vHeader = (TextView) (LayoutInflater.from(context).inflate(R.layout.common_text_list_subhead, this, false));
            vHeader.setText(R.string.person_biography);

            vBiography = (TextView) (LayoutInflater.from(context).inflate(R.layout.common_text_list_item_with_arrow, this, false));
            vBiography.setOnClickListener(this);

            addView(vHeader);
            addView(vBiography);
        }

        @Override
        public void setPressed(boolean pressed) {
            // do not pass the pressed state to children views
        }

        /*** Opens the person's full biography. */
        @Override
        public void onClick(View v) {
            ActivityUtil.openPersonBiography(v.getContext(), personId);
        }

        public void setBiography(String biography) {
            // Null or empty text hides both the row and its header; the "missing" text is set but
            // stays hidden.
            if (TextUtils.isEmpty(biography)) {
                vBiography.setVisibility(GONE);
                vHeader.setVisibility(GONE);
                vBiography.setText(R.string.person_biographyIsMissing);
            } else {
                vBiography.setText(biography);
                vBiography.setVisibility(VISIBLE);
                vHeader.setVisibility(VISIBLE);
            }
        }
    }

    /***
     * Displays a panel containing 2 elements:
     * <li><code>PersonInfoTopView</code> displaying main part of information about the person
     * <li><code>GalleryPreview</code> displaying small thumbnails of person's photographs
     */
    class TopView extends LinearLayout implements View.OnClickListener {

        private final PersonInfoTopView vPersonInfo;
        private final GalleryPreview vGalleryPreview;

        private final SimpleGalleryAdapter<PersonImage> adapter;

        /**
         * Stacks the person info above the thumbnail strip and listens for clicks on the strip.
         */
        public TopView(Context context) {
            super(context);
            // The adapter is created before the preview so it can be attached when the preview is
            // built.
            adapter = new SimpleGalleryAdapter<PersonImage>();

            setOrientation(VERTICAL);

            vPersonInfo = PersonInfoTopView.inflateInstance(this);
            addView(vPersonInfo);

            vGalleryPreview = GalleryPreview.inflateInstance(this);
            vGalleryPreview.setAdapter(adapter);
            vGalleryPreview.setOnClickListener(this);
            addView(vGalleryPreview);
        }

        @Override
        public void setPressed(boolean pressed) {
            // do not pass the pressed state to children views
        }

        /***
         * Opens the person's gallery when the gallery preview is clicked.
         */
        @Override
        public void onClick(View v) {
           // Only the gallery preview has this listener, but the check keeps clicks from any other
           // view from opening the gallery.
           if (v == vGalleryPreview) {
                ActivityUtil.openPersonGallery(v.getContext(), personId);
            }
        }

        public void setPerson(Person result) {
            vPersonInfo.setPersonData(result);
        }

        public void setImages(List<PersonImage> data) {
            // The thumbnail data is replaced whole with each new query result.
            adapter.swapData(data);
        }
    }
}
