/*
 * Adapter that holds the results of one query at a time. Results for the query it already holds
 * are merged in and sorted by orderOnList, while results for a different query replace the list.
 * clearQueryResults resets the query and the list before each new run.
 */
package com.sytanor.android.search;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultsAdapter extends BaseAdapter implements Comparator<SearchResult>
{
  private List<SearchResult> data;
  
  private String lastQuery;
  
  @Override
  public long getItemId(int position)
  {
    return position;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    SearchResult item = getItem(position);
    
    SearchResultView res;
    // The row is reused when possible; every row comes from inflateInstance, so the cast holds.
    if (convertView == null)
    {
      res = SearchResultView.inflateInstance(parent);
    }
    else
    {
      res = (SearchResultView) convertView;
    }
    
    res.setResult(item);
    
    return res;
  }
  
  public void clearQueryResults()
  {
    // lastQuery is reset even when there is no data, so the next results always count as a new
    // query.
    lastQuery = null;
    
    if (data == null || data.isEmpty())
      return;
    
    data = null;
    notifyDataSetInvalidated();
  }
  
  public void setQueryResults(String query, List<SearchResult> data)
  {
    // TextUtils.equals treats two nulls as equal.
    if (TextUtils.equals(lastQuery, query))
    {
      if (data == null || data.isEmpty())
        return;
      
      // Merge with results of the same query and sort by type order
      if (this.data != null && !this.data.isEmpty())
      {
        // The incoming list keeps the old entries and is itself kept. Collections.sort is stable,
        // so order within one type is preserved; for example, friends (0) merged with films (3)
        // list the friends first.
        data.addAll(this.data);
        Collections.sort(data, this);
      }
      this.data = data;
      notifyDataSetChanged();
    }
    else
    {
      lastQuery = query;
      // For a new query the data may be null or empty, and getCount then returns 0.
      this.data = data;
      notifyDataSetChanged();
    }
  }
  
  @Override
  public int getCount()
  {
    return data == null ? 0 : data.size();
  }
  
  @Override
  public SearchResult getItem(int position)
  {
    // Called only for positions below getCount, so data is non-null here.
    return data.get(position);
  }
  
  @Override
  public int compare(SearchResult lhs, SearchResult rhs)
  {
    // Values from getOrderOnList range from 0 to 3, so the difference stays small.
    return lhs.orderOnList - rhs.orderOnList;
  }
  
  public String getLastQuery()
  {
    return lastQuery;
  }
  
}
