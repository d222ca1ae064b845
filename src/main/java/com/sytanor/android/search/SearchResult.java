/*
 * Plain search hit. Its type fixes orderOnList, which SearchResultsAdapter uses to sort merged
 * results in ascending order.
 */
package com.sytanor.android.search;

public class SearchResult
{
  public static final int TYPE_FILM = 0;
  public static final int TYPE_PERSON = 1;
  public static final int TYPE_CINEMA = 2;
  public static final int TYPE_NON_LIVE_USER_FRIENDS = 3;
  public static final int TYPE_NON_LIVE_TV_CHANNEL = 4;
  
  public Long linkedEntityId;
  public String name;
  public String info;
  public String secondInfo;
  public String urlPrefix;
  public String imagePath;
  public int type;
  public int orderOnList;
  
  /**
   * Films and persons get 3, cinemas 2, TV channels 1, and friends or unknown types 0. Because the
   * sort is ascending, friends list first and films and persons last.
   */
  public static int getOrderOnList(int type)
  {
    int orderOnList = 0;
    switch (type)
    {
      case SearchResult.TYPE_FILM:
      case SearchResult.TYPE_PERSON:
        orderOnList = 3;
        break;
      case SearchResult.TYPE_CINEMA:
        orderOnList = 2;
        break;
      case SearchResult.TYPE_NON_LIVE_TV_CHANNEL:
        orderOnList = 1;
        break;
      case SearchResult.TYPE_NON_LIVE_USER_FRIENDS:
      default:
        orderOnList = 0;
        break;
    }
    
    return orderOnList;
  }
  
  public SearchResult(int type)
  {
    this.type = type;
    // The order is derived once here, so setting type later leaves orderOnList unchanged.
    this.orderOnList = getOrderOnList(type);
  }
}
