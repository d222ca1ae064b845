/*
 * Opens the news from the menu and checks paging: two titles come first, a third appears after
 * scrolling to the end, and nothing more appears after a second scroll. The scrollToEnd and titles
 * helpers are also used by the news item and ranking tests.
 */
package com.sytanor.android.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.Screens;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {

	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Scrolls the list to its end, as a user does to page on. */
	public static void scrollToEnd(ListView list) throws Exception {
		list.setSelection(list.getCount() - 1);
		StandInHost.run(null);
		// setSelection alone reports no scroll state, so the list's scroll listener is called by
		// hand with SCROLL_STATE_IDLE, and the run that follows carries out the page request it
		// starts.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		StandInHost.run(null);
	}

	/** The texts of the view with the id in each row. */
	public static List<String> titles(ListView list, int id) {
		// Header and footer rows are left out of the count. getView is asked at each position
		// shifted past the headers, with no view to reuse, so rows not laid out on screen are read
		// too. Each row must hold a TextView with the id.
		String[] titles = new String[list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((TextView) list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list).findViewById(id))
					.getText().toString();
		}
		return Arrays.asList(titles);
	}

	@Test
	public void fromTheMenuNewestNewsComeFirstAndTheNextPageOnScrollingToTheEnd() throws Exception {
		Activity news = Screens.fromMenu(Screens.home(), R.id.slideNews);
		ListView list = (ListView) news.findViewById(R.id.listView);
		assertEquals(Arrays.asList("Festiwal w Gdyni rozpoczęty", "Gwiezdny port bije rekordy"), titles(list, R.id.newsTitle));

		scrollToEnd(list);
		assertEquals("Nowy film Piotra Zielińskiego", titles(list, R.id.newsTitle).get(2));
		// The next page is empty: the list is complete.
		scrollToEnd(list);
		assertEquals(3, titles(list, R.id.newsTitle).size());
	}
}
