/*
 * Shows the screenings of one cinema for one day, grouped by film into before-premiere, premiere
 * and other sections, below list headers that hold the cinema's details and a day picker. The
 * cinema id comes from the launching intent or from a cinema picked in the cinema list, and the
 * day comes from the intent or defaults to today. Three managed database tasks fill the cinema
 * header, the day picker and the film sections. The API load helper fetches days and screenings
 * and re-runs the matching database task when a method reports an update. Picking a day stops
 * loading and restarts both steps, while toggling the favorite star sends an add or remove call
 * and reverts the star if it fails.
 */
package com.sytanor.android.cinema;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetCinemaRepertoireDays;
import com.sytanor.android.api.methods.get.GetRepertoireByCinema;
import com.sytanor.android.api.methods.post.AddUserFavoriteCinema;
import com.sytanor.android.api.methods.post.RemoveUserFavoriteCinema;
import com.sytanor.android.cinema.view.CinemaInfoTopView;
import com.sytanor.android.cinema.view.CinemaInfoTopView.OnFavoriteChangeListener;
import com.sytanor.android.cinema.view.DaySelect;
import com.sytanor.android.cinema.view.DaySelect.OnSelectDayListener;
import com.sytanor.android.cinema.view.FilmInfoShortView;
import com.sytanor.android.cinema.view.SeanceListingView;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.TutorialPopupActivity;
import com.sytanor.android.common.TutorialPopupActivity.TutorialType;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.MergedAdapter;
import com.sytanor.android.common.adapter.MergedAdapter.SharedViewTypesImpl;
import com.sytanor.android.common.adapter.SingleTextHeaderViewWrappedAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.CinemaRepertoireDay;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.Repertoire;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.CinemaCityUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeancesInCinemaByFilmActivity extends SytanorCommonMenuActivity implements OnFavoriteChangeListener,
  OnSelectDayListener
{
  /**
   * Keys passed to runManagedTask, one for each kind of database query this screen runs.
   */
  private static final int TASK_CINEMA_DAYS = 2;
  private static final int TASK_REPERTOIRE = 1;
  private static final int TASK_CINEMA = 0;

  private CinemaInfoTopView vCinemaInfo;
  private ListView vMainList;
  private DaySelect vProjectionDay;

  private Handler mTutorialHandler;

  /**
   * The day whose screenings are shown. firstDisplay or onSelectDay set it before any task or API
   * method reads it.
   */
  SimpleDate date;
  long cinemaId;
  /**
   * Maps each film id to the current user's rating. It is rebuilt on every repertoire result and
   * stays null until the first one, so getView shows every film as unrated until then.
   */
  private Map<Long, Integer> userVotes;

  /**
   * Each of the three adapters holds (film, screenings) pairs for one section, filled by
   * displayRepertoire.
   */
  final RepertoireAdapter beforePremieresAdapter = new RepertoireAdapter();
  final RepertoireAdapter premieresAdapter = new RepertoireAdapter();
  final RepertoireAdapter repertoireAdapter = new RepertoireAdapter();

  /**
   * Joins the three sections, each under its own text header, into the single adapter of the main
   * list.
   */
  final MergedAdapter mainAdapter = new SharedViewTypesImpl(
    new SingleTextHeaderViewWrappedAdapter(beforePremieresAdapter, R.string.cinema_seances_beforepremiere),
    new SingleTextHeaderViewWrappedAdapter(premieresAdapter, R.string.cinema_seances_premiere),
    new SingleTextHeaderViewWrappedAdapter(repertoireAdapter, R.string.cinema_seances_other)
    {
      // When the first two sections are both empty, for example 0 before-premiere and 0 premiere
      // items, the last header shows the generic screenings label instead of the "other" label.
      @Override
      protected void updateHeaderView(TextView headerView, int position)
      {
        if (beforePremieresAdapter.getCount() + premieresAdapter.getCount() > 0)
        {
          super.updateHeaderView(headerView, position);
        }
        else
        {
          headerView.setText(R.string.cinema_seances_seances);
        }
      }
    }
    );

  /**
   * View holder stored in a row's tag, so findViewById runs once per inflated row rather than on
   * every bind.
   */
  public static class FilmSeancesTag
  {
    public final FilmInfoShortView filmInfoView;
    public final SeanceListingView seanceListingView;

    /**
     * Reuses the tag already attached to the view, or creates and attaches one on first use.
     */
    public static FilmSeancesTag forView(View v)
    {
      FilmSeancesTag tag = (FilmSeancesTag) v.getTag();
      if (tag == null)
      {
        tag = new FilmSeancesTag(v);
        v.setTag(tag);
      }
      return tag;
    }

    protected FilmSeancesTag(View v)
    {
      filmInfoView = (FilmInfoShortView) v.findViewById(R.id.filmInfo);
      seanceListingView = (SeanceListingView) v.findViewById(R.id.seancesListing);
    }
  }

  /**
   * Fetches repertoire days and screenings for the current cinema and day, then refreshes the
   * screen from the local database.
   */
  final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage()
  {

    // Dispatches on the method name: each update re-reads the data that method stores instead of
    // using the response directly.
    @Override
    public void onMethodUpdated(ApiMethodCall<?> method)
    {
      if ("getRepertoireByCinema".equals(method.getMethodName()))
      {
        displayRepertoire();
      }
      else if ("getCinemaRepertoireDays".equals(method.getMethodName()))
      {
        updateRepertoireDays();
      }
    }

    // Reads cinemaId and date at call time, so both must be set before start is called.
    protected ApiMethodCall<?>[] prepareMethods()
    {
      return new ApiMethodCall<?>[] {
        new GetCinemaRepertoireDays(cinemaId),
        new GetRepertoireByCinema(cinemaId, date)
      };
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A missing extra gives -1, which shows the closing dialog and skips all UI setup.
    cinemaId = getIntent().getLongExtra("com.sytanor.android.extra.CINEMA_ID", -1);
    if (cinemaId == -1)
      showBeforeCloseDialog("This activity requires cinema id");
    else
    {
      initUI();
      displayCinemaInfo();
      firstDisplay();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // request code 2: cinema picked from the cinema list
    if (ActivityUtil.REQUEST_CODE_CINEMA_LIST == requestCode && RESULT_OK == resultCode)
    {
      // Only a positive id switches the cinema. firstDisplay then reads the day again from the
      // launching intent.
      long cinemaID = data.getLongExtra("com.sytanor.android.extra.CINEMA_ID", -1);
      if (cinemaID > 0)
      {
        this.cinemaId = cinemaID;
        displayCinemaInfo();
        firstDisplay();
      }
    }
    else
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy()
  {
    // Stops the API loading before the activity goes away and drops the tutorial handler
    // reference.
    loadHelper.stop();
    mTutorialHandler = null;
    super.onDestroy();
  }

  void displayCinemaInfo()
  {
    // A local copy, so the background query uses the id that was current when the task started.
    final long cinemaId = this.cinemaId;;
    runManagedTask(TASK_CINEMA, new FwOrmliteTask<Pair<Cinema, Boolean>>()
    {
      @Override
      public Pair<Cinema, Boolean> runQuery(FwOrmLiteHelper helper) throws SQLException
      {
        return new Pair<Cinema, Boolean>(
          CinemaCityUtil.getCinemaById(helper, cinemaId),
          UserDataUtil.isCurrentUserFavoriteCinema(helper, cinemaId)
          );

      }

      @Override
      public void afterQuery(Pair<Cinema, Boolean> result)
      {

        // A null result leaves the header without a cinema and with the star off.
        Cinema cinema = null;
        boolean favorite = false;

        if (result != null)
        {
          cinema = result.first;
          if (result.second != null)
            favorite = result.second.booleanValue();
        }

        vCinemaInfo.setData(cinema);

        vCinemaInfo.setFavorite(favorite, false);
        // A new cinema may have been loaded, so the list is refreshed and sent back to the top.
        mainAdapter.notifyDataSetChanged();
        vMainList.smoothScrollToPosition(0);
        vMainList.setSelectionAfterHeaderView();

        // The returned handler is kept so onPause can clear a pending tutorial.
        mTutorialHandler = TutorialPopupActivity.displayTutorial(SeancesInCinemaByFilmActivity.this,
          TutorialType.CINEMA, mTutorialHandler);
      }
    });

  }

  void displayRepertoire()
  {
    // Snapshots taken so a day or cinema change during the query does not mix inputs.
    final SimpleDate day = date;
    final long cinemaId = this.cinemaId;
    runManagedTask(TASK_REPERTOIRE, new FwOrmliteTask<Object[]>()
    {
      @Override
      protected Object[] runQuery(FwOrmLiteHelper helper) throws SQLException
      {
        List<UserFilmVote> votes = UserDataUtil.getCurrentUserFilmVotes(helper);

        List<Repertoire> sAll = RepertoireUtil.getRepertoireForCinema(helper, cinemaId, day);
        List<Repertoire> sBeforePremiere = null;
        List<Repertoire> sPremiere = null;
        List<Repertoire> sOther = null;

        // Splits the screenings into three lists. A list is created only when its first screening
        // appears, so an empty category stays null. Before-premiere is tested first, so a
        // screening flagged both ways goes there.
        for (Repertoire seance : sAll)
        {
          List<Repertoire> list;
          if (seance.isBeforePremiere())
          {
            if (sBeforePremiere == null)
            {
              sBeforePremiere = new ArrayList<Repertoire>();
              list = sBeforePremiere;
            }
            else
              list = sBeforePremiere;
          }
          else if (seance.isPremiere())
          {
            if (sPremiere == null)
            {
              sPremiere = new ArrayList<Repertoire>();
              list = sPremiere;
            }
            else
              list = sPremiere;
          }
          else
          {
            if (sOther == null)
            {
              sOther = new ArrayList<Repertoire>();
              list = sOther;
            }
            else
              list = sOther;
          }
          list.add(seance);
        }

        // afterQuery casts by index, so this order must stay: sections at 0 to 2, votes at 3.
        return new Object[] {
          asPairList(helper, sBeforePremiere),
          asPairList(helper, sPremiere),
          asPairList(helper, sOther),
          votes
        };
      }

      @Override
      protected void afterQuery(Object[] result)
      {
        // With no result, all three sections are emptied.
        if (result == null)
        {
          beforePremieresAdapter.swapData(null);
          premieresAdapter.swapData(null);
          repertoireAdapter.swapData(null);
        }
        else
        {
          beforePremieresAdapter.swapData((List) result[0]);
          premieresAdapter.swapData((List) result[1]);
          repertoireAdapter.swapData((List) result[2]);

          // If a film has more than one vote, the later one in the list overwrites the earlier.
          List<UserFilmVote> list = (List) result[3];
          userVotes = new HashMap<Long, Integer>(list.size());
          for (UserFilmVote vote : list)
            userVotes.put(vote.filmId, vote.rate);
        }
        mainAdapter.notifyDataSetChanged();
      }

      // Groups screenings by film id while keeping their query order within each film. For example
      // A1, B1, A2 gives A:[A1, A2] and B:[B1]. Film order follows what getFilmsForIds returns,
      // and a null or empty input gives null.
      List<Pair<Film, List<Repertoire>>> asPairList(FwOrmLiteHelper helper, List<Repertoire> seances)
        throws SQLException
      {
        if (seances != null && seances.size() > 0)
        {
          HashMap<Long, List<Repertoire>> map = new HashMap<Long, List<Repertoire>>();
          for (Repertoire seance : seances)
          {
            List<Repertoire> seancesForFilm = map.get(seance.filmId);
            if (seancesForFilm == null)
              map.put(seance.filmId, seancesForFilm = new ArrayList<Repertoire>());
            seancesForFilm.add(seance);
          }

          List<Film> films = RepertoireUtil.getFilmsForIds(helper,map.keySet());
          List<Pair<Film,List<Repertoire>>> list = new ArrayList<Pair<Film,List<Repertoire>>>();
          for(Film f : films){
              list.add(new Pair<Film, List<Repertoire>>(f,map.get(f.getId())));
          }
          return list;

        }
        else
          return null;
      }
    });
  }

  void updateRepertoireDays()
  {
    final long cinemaId = this.cinemaId;;
    runManagedTask(TASK_CINEMA_DAYS, new FwOrmliteTask<SimpleDate[]>()
    {
      @Override
      protected SimpleDate[] runQuery(FwOrmLiteHelper helper) throws SQLException
      {
        // Turns each stored repertoire day into a SimpleDate, keeping the query order.
        List<CinemaRepertoireDay> rep = RepertoireUtil.getCinemaRepertoireDays(helper, cinemaId);
        SimpleDate[] result = new SimpleDate[rep.size()];
        int i = 0;
        for (CinemaRepertoireDay repDay : rep)
        {
          result[i] = new SimpleDate(repDay.day);
          i++;
        }
        return result;
      }

      @Override
      protected void afterQuery(SimpleDate[] result)
      {
        vProjectionDay.setAvailableDays(result);
        // Selects the current date again after the set of available days has been replaced.
        vProjectionDay.selectDay(date, false);
      }
    });
  }

  class RepertoireAdapter extends BaseListAdapter<Pair<Film, List<Repertoire>>>
  {

    @Override
    public long getItemId(int position)
    {
      // Uses the film id as the row id.
      return getItem(position).first.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = convertView;
      if (view == null)
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.film_seances_item, parent, false);

      FilmSeancesTag tag = FilmSeancesTag.forView(view);

      // spacing above every item except the first
      final int paddingTop = position == 0 ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
        view.getResources().getDisplayMetrics());
      // Sets padding only when it differs, which avoids needless relayout. It also sets left,
      // right and bottom padding to 0. At a density of 2, the 10dp gap becomes 20px.
      if (view.getPaddingTop() != paddingTop)
        view.setPadding(0, paddingTop, 0, 0);

      Pair<Film, List<Repertoire>> item = getItem(position);
      boolean hasRate = false;

      // A film counts as rated only when its stored rate is above zero.
      if (userVotes != null)
      {
        Integer rate = userVotes.get(item.first.getId());
        if (rate != null && rate > 0)
          hasRate = true;
        else
          hasRate = false;
      }

      tag.filmInfoView.setFilm(item.first, hasRate);
      tag.seanceListingView.setRepertoireList(item.second);

      return view;
    }
  }

  @Override
  public void onSelectDay(SimpleDate day)
  {
    // Stops the old fetch and cancels queued queries, so results for the previous day cannot
    // overwrite the new one.
    loadHelper.stop();
    cancelAllManagedTasks();
    // A null day falls back to today.
    date = day == null ? SimpleDate.now() : day;
    displayRepertoire();
    loadHelper.start(this, Sytanor.getApp().getResources().getString(R.string.dialog_loading_seances) + " " + date);
  }

  void firstDisplay()
  {
    Intent it = getIntent();
    // Only a positive day extra is used, otherwise today is shown.
    int day = it.getIntExtra("com.sytanor.android.extra.DAY", -1);

    date = day > 0 ? new SimpleDate(day) : SimpleDate.now();

    // Shows what is already stored for the days and screenings first, then starts the API fetch
    // with a message naming the day.
    updateRepertoireDays();
    displayRepertoire();
    loadHelper.start(this, Sytanor.getApp().getResources().getString(R.string.dialog_loading_seances) + " " + date);
  }

  void initUI()
  {
    setContentView(R.layout.common_list_activity);
    setBarTitle(R.string.film_inCinema);

    vMainList = (ListView) findViewById(R.id.listView);

    // Headers are added before setAdapter, which older ListView versions require. Their order on
    // screen is spacer, cinema info, day picker.
    vMainList.addHeaderView(ViewUtils.createSpacerView(this, R.dimen.box_list_margin));
    vCinemaInfo = CinemaInfoTopView.inflateInstance(vMainList);
    vCinemaInfo.setOnFavoriteChangeListener(this);
    vMainList.addHeaderView(vCinemaInfo);

    vProjectionDay = DaySelect.inflateInstance(vMainList);
    vProjectionDay.setOnSelectDayCallback(this);
    vMainList.addHeaderView(vProjectionDay);

    // Each task callback calls mainAdapter.notifyDataSetChanged itself after swapping the child
    // adapters' data.
    mainAdapter.observeChildAdapters(false);
    vMainList.setAdapter(mainAdapter);
    vMainList.addFooterView(ViewUtils.createSpacerView(this, R.dimen.box_list_margin));

    // The search button opens the cinema list, and onActivityResult handles the pick.
    getTitleBarFragment().setSearchButton(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        ActivityUtil.openCinemaListForResult(SeancesInCinemaByFilmActivity.this);
      }
    });
  }

  @Override
  protected void onPause()
  {
    // Cancels a tutorial still pending through the stored handler when the screen leaves the
    // foreground.
    TutorialPopupActivity.clearRunTutorialTask(TutorialType.CINEMA, mTutorialHandler);
    super.onPause();
  }

  @Override
  protected boolean shouldDisplayAds()
  {
    // Ads are hidden while the cinema tutorial still has to be shown.
    return !TutorialPopupActivity.shouldDisplayTutorial(TutorialType.CINEMA, this);
  }

  @Override
  public void onFavoriteChange(final boolean favorite)
  {
    // The dialog is cleared in the callback, whether the call succeeds or fails.
    showLoadingDialog(getString(R.string.dialog_saving_favourite_cinema));
    ApiMethodCallback callback = new ApiMethodCallback(this)
    {
      public void onMethodReturn(ApiMethodCall<?> method)
      {
        clearLoadingDialog();
        if (!method.isSuccess())
        {
          // On failure the star goes back to its previous state. Retry reapplies the requested
          // state with true as the second argument.
          vCinemaInfo.setFavorite(!favorite, false);
          showRetryLoadDialog(new RetryDialogListener()
          {

            @Override
            protected void onRetryClick()
            {
              vCinemaInfo.setFavorite(favorite, true);
            }

          }, method);
        }
      }
    };

    // true sends the add call and false sends the remove call, both for the current cinema.
    getApiServiceConnection().sendMethodsPost(
      favorite?
      new AddUserFavoriteCinema(cinemaId, callback)
        :
      new RemoveUserFavoriteCinema(cinemaId, callback)
      );
  }
}
