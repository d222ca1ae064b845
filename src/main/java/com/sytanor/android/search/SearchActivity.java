/*
 * Search screen: after the delayed text watcher fires, each input change restarts the live and TV
 * channel searches. A friend search is added for logged-in users with longer queries, and the
 * adapter merges all of their results into one list. Each run cancels the previous searches and
 * installs a fresh callback wrapper, so only the latest run changes the pending count and the
 * empty-view message. A query passed in the launching intent is written into the input, which then
 * goes through the same watcher. Touching the list hides the keyboard, a fast left swipe closes
 * the screen, and tapping a result opens the page for its type.
 */
package com.sytanor.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.common.DelayedTextWatcher;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.search.helper.LiveSearchAction;
import com.sytanor.android.search.helper.SearchActionCallback;
import com.sytanor.android.search.helper.TvChannelsSearchAction;
import com.sytanor.android.search.helper.UserFriendsSearchAction;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.ViewUtils;

import java.util.List;

public class SearchActivity extends SytanorCommonMenuActivity implements View.OnTouchListener, AdapterView.OnItemClickListener, SearchActionCallback
{
  private final SearchResultsAdapter adapter = new SearchResultsAdapter();
  /**
   * Once the watcher's delay has passed, it hands the whole input text to maybeRunSearch; null
   * text is ignored.
   */
  private final TextWatcher textWatcher = new DelayedTextWatcher(250L) {
    
    @Override
    public void onAfterDelay(Editable s)
    {
      if(s != null) maybeRunSearch(s.toString());
    }
  };
  /**
   * Bound to the looper of the thread that constructs the activity, and handed to each search
   * action along with the callback.
   */
  private final Handler uiHandler = new Handler();
  
  /**
   * Number of searches of the latest run not yet reported back. Each search call adds one, and
   * each success, error or cancel callback of that run subtracts one. chooseAdapter shows
   * "performing" while it is not zero.
   */
  int searchesRunned = 0;
  
  /**
   * Callback of the searches started by the latest run. Searches of earlier runs still report
   * after it was replaced (cancelled or late), and those reports are dropped.
   */
  private SearchActionCallback currentRun;
  
  private ListView resultsList;
  private EditText searchInput;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    disableSlidingMenu();
    // initUI must run first, because queryFromIntent writes into searchInput.
    initUI();
    queryFromIntent();
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Replacing the intent makes later getIntent calls in queryFromIntent and onResume read the
    // new extras.
    setIntent(intent);
    queryFromIntent();
  }
  
  @Override
  protected void onStop()
  {
    // Because stopRunningSearches sets currentRun to null, the cancel callbacks of the stopped
    // searches are dropped, so the counter's reset to 0 still holds.
    stopRunningSearches();
    super.onStop();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // The SEARCH_MENU extra picks the fade only once; it is then set to false, so a later resume
    // uses the slide animation.
    if(getIntent().getBooleanExtra("com.sytanor.android.extra.SEARCH_MENU", false))
    {
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      getIntent().putExtra("com.sytanor.android.extra.SEARCH_MENU", false);
    }
    else
    {
      overridePendingTransition(R.anim.search_in_left, R.anim.search_out_right);
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    overridePendingTransition(R.anim.search_in_right, R.anim.search_out_left);
  }
  
  private void queryFromIntent()
  {
    String query = getIntent().getStringExtra("com.sytanor.android.extra.SEARCH_QUERY");
    // A null or blank query leaves the input untouched and starts no search.
    if(StringUtil.hasText(query))
    {
      searchInput.setText(query);
    }
  }
  
  private synchronized void stopRunningSearches()
  {
    // Stops currently running search (searches)
    LiveSearchAction.cancelSearch();
    TvChannelsSearchAction.cancelSearch();
    UserFriendsSearchAction.cancelSearch();
    // After a cancel, reports from the old run are filtered out by the currentRun check, so the
    // count restarts from 0 here.
    searchesRunned = 0;
    currentRun = null;
  }
  
  /**
   * Synchronized on the activity, like the callbacks, so replacing the run and changing the
   * counter never interleave with a report.
   */
  private synchronized void maybeRunSearch(String query)
  {
    stopRunningSearches();
    // This also resets lastQuery to null, so the first success of the new run replaces the list
    // instead of merging into old results.
    adapter.clearQueryResults();
    
    if(!canExecuteLiveSearchQuery(query))
    {
      // chooseAdapter(null, null) matches the cleared lastQuery (both null), and with the counter
      // at 0 it shows the search prompt.
      chooseAdapter(null,  null);
    }
    else
    {    
      // Each wrapper forwards only while it is still currentRun; a newer run or a stop replaces
      // the reference, and the old wrapper's reports are then dropped.
      currentRun = new SearchActionCallback()
      {
        public void onSearchSuccess(String query, List<SearchResult> results) { if (currentRun == this) SearchActivity.this.onSearchSuccess(query, results); }
        public void onSearchError(String query, Throwable error) { if (currentRun == this) SearchActivity.this.onSearchError(query, error); }
        public void onSearchCancel(String query) { if (currentRun == this) SearchActivity.this.onSearchCancel(query); }
      };
      // Performs new search only if text query has min 3 chars (min 4 for friends search)
      LiveSearchAction.search(query, currentRun, uiHandler);
      // Example: "abc" starts 2 searches; "abcd" from a logged-in user starts 3.
      searchesRunned++;
      
      TvChannelsSearchAction.search(query, currentRun, uiHandler);
      searchesRunned++;
      
      if(canExecuteFriendsQuery(query))
      {
        UserFriendsSearchAction.search(query, currentRun, uiHandler);
        searchesRunned++;
      }
    }
  }
  
  private boolean canExecuteLiveSearchQuery(String query)
  {
    // "abc" (3 chars) passes; "ab" does not.
    return (query != null && query.length() > 2);
  }
  
  private boolean canExecuteFriendsQuery(String query)
  {
    // Needs both a login and at least 4 chars, for example "abcd".
    return (UserSession.isLoggedIn() && query != null && query.length() > 3);
  }
  
  private void initUI()
  {
    setContentView(R.layout.search_activity);
    
    resultsList = (ListView) findViewById(R.id.resultsList);
    resultsList.setOnTouchListener(this);
    resultsList.setOnItemClickListener(this);
    resultsList.setAdapter(adapter);
    // The empty view appears whenever the adapter has no items, so chooseAdapter's message only
    // shows when there are no results.
    resultsList.setEmptyView(findViewById(R.id.empty));
    
    searchInput = (EditText) findViewById(R.id.searchInput);
    searchInput.addTextChangedListener(textWatcher);
    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          // The search key only hides the keyboard, because the search has already started from
          // the text watcher; returning true consumes the action.
          if (actionId == EditorInfo.IME_ACTION_SEARCH)
          {
            hideSearchTextKeyboard();
            handled = true;
          }
          return handled;
      }
  });
    
    // Before any query, the empty view shows the search prompt on a transparent background.
    ViewUtils.updateEmptyView(resultsList.getEmptyView(),
        R.string.search_prompt, 0, R.drawable.lupa);
    ((TextView) resultsList.getEmptyView().findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.text_gray));
    resultsList.getEmptyView().setBackground(null);
  }
  
  /**
   * Hides the soft keyboard shown for the search input.
   */
  private void hideSearchTextKeyboard()
  {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if(!adapter.isEmpty())
    {
      SearchResult result = adapter.getItem(position);
      // A result without an entity id ignores the tap, and a type not listed in the switch also
      // does nothing.
      if(result == null || result.linkedEntityId == null) return;
      switch (result.type)
      {
        case SearchResult.TYPE_FILM:
          ActivityUtil.openFilmPage(this, result.linkedEntityId);
          break;
          
        case SearchResult.TYPE_PERSON:
        ActivityUtil.openPersonPage(this, result.linkedEntityId);
        break;
        
        case SearchResult.TYPE_CINEMA:
          ActivityUtil.openRepertoireForCinema(this, result.linkedEntityId);
          break;
          
        case SearchResult.TYPE_NON_LIVE_USER_FRIENDS:
          ActivityUtil.openUserFriendInfoActivity(this, result.linkedEntityId, false);
        break;
        
        case SearchResult.TYPE_NON_LIVE_TV_CHANNEL:
          ActivityUtil.openTvChannel(this, result.linkedEntityId);
        break;
      }
    }
  }
  
  /**
   * A tracker is obtained on ACTION_DOWN, fed on ACTION_MOVE, and read and recycled on ACTION_UP
   * or ACTION_CANCEL.
   */
  protected VelocityTracker mVelocityTracker;
  
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // The mask strips the pointer index bits, so multi-touch actions compare by their base type.
    final int action = event.getAction() & MotionEvent.ACTION_MASK;
    
    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
        if(!resultsList.hasFocus())
        {
          resultsList.requestFocus();
          hideSearchTextKeyboard();
        }
        mVelocityTracker = VelocityTracker.obtain();
        break;
      
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (mVelocityTracker != null)
        {
          // A fast swipe to the left closes the search
          mVelocityTracker.computeCurrentVelocity(100);
          // Velocity is in pixels per 100 ms. For example, vx = -300 closes the screen only if
          // |vy| < 75.
          float velocityX = mVelocityTracker.getXVelocity();
          if (velocityX < -200 && Math.abs(mVelocityTracker.getYVelocity()) < Math.abs(velocityX / 4))
          {
            finish();
            return true;
          }
          mVelocityTracker.recycle();
          mVelocityTracker = null;
        }
        // On a plain tap the click is forwarded, which keeps accessibility click handling intact.
        if (action == MotionEvent.ACTION_UP)
        {
          return v.performClick();
        }
        break;
      
      case MotionEvent.ACTION_MOVE:
        if (mVelocityTracker != null)
        {
          mVelocityTracker.addMovement(event);
        }
    }
    
    // Returning false lets the ListView still scroll and report item clicks.
    return false;
  }
  
  @Override
  public synchronized void onSearchSuccess(String query, List<SearchResult> results)
  {
    // The count drops before chooseAdapter, so the last pending search to succeed switches the
    // message from "performing" to "no results".
    searchesRunned--;
    adapter.setQueryResults(query, results);
    chooseAdapter(query, results);
  }
  
  @Override
  public synchronized void onSearchError(final String query, Throwable error)
  {
    searchesRunned--;
    // Retry restarts the whole run with the same query, including the searches that succeeded.
    showRetryLoadDialog(getString(R.string.dialog_error), new RetryDialogListener()
    {
      @Override
      protected void onRetryClick()
      {
        maybeRunSearch(query);
      }
    }, error);
  }
  
  @Override
  public synchronized void onSearchCancel(String query)
  {
    // A cancel only settles the count; the list and empty view stay unchanged.
    searchesRunned--;
  }
  
  private synchronized void chooseAdapter(String query, List<SearchResult> results)
  {
    // The message is updated only for the query the adapter currently holds; a stale query or a
    // missing view is ignored.
    if (resultsList == null || resultsList.getEmptyView() == null || !TextUtils.equals(adapter.getLastQuery(), query))
      return;
    if (searchesRunned == 0)
    {
      // With nothing pending, a valid query means no results were found, while a short or null
      // query shows the prompt again.
      if(canExecuteLiveSearchQuery(query)) {
        ViewUtils.updateEmptyView(resultsList.getEmptyView(), R.string.search_result_empty, 0, R.drawable.lupa);
      }
      else {
        ViewUtils.updateEmptyView(resultsList.getEmptyView(), R.string.search_prompt, 0, R.drawable.lupa);
      }
    }
    else
    {
      ViewUtils.updateEmptyView(resultsList.getEmptyView(), R.string.search_performing, 0, R.drawable.lupa);
    }
  }
}
