/*
 * Starts the news list directly, taps its first lead and checks the news item that opens. It
 * checks the title, date line and comment count in the header, the first two comments, and the
 * third comment, which loads once the comments list is scrolled to its end.
 */
package com.sytanor.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aLeadOpensTheItemWithItsCommentsNewestFirstPagedToTheirCount() throws Exception {
		Activity list = StandInHost.run(new Intent(RuntimeEnvironment.getApplication(), NewsListActivity.class)).get(0);
		ListView leads = (ListView) list.findViewById(R.id.listView);
		leads.getChildAt(0).performClick();
		List<Activity> opened = StandInHost.run(null);
		// The tap may start more than one activity, and the news item is taken as the last one
		// started.
		Activity news = opened.get(opened.size() - 1);

		ListView comments = (ListView) news.findViewById(R.id.listView);
		// The header texts are read from the whole window of the news screen, reached through the
		// title's root view.
		List<String> item = StandInHost.shownTexts(news.findViewById(R.id.newsTitle).getRootView());
		assertTrue(item.containsAll(Arrays.asList("Festiwal w Gdyni rozpoczęty", "wczoraj, Redakcja", "Komentarze: 3")));
		assertEquals(Arrays.asList("Trzymam kciuki za polskie kino!", "Kiedy lista nagrodzonych?"),
				NewsListActivityTest.titles(comments, R.id.commentText));

		NewsListActivityTest.scrollToEnd(comments);
		assertEquals(Arrays.asList("Trzymam kciuki za polskie kino!", "Kiedy lista nagrodzonych?", "W zeszłym roku było lepiej."),
				NewsListActivityTest.titles(comments, R.id.commentText));
		// This reads the author of the third comment, which arrived with the second page.
		assertEquals("Gość", NewsListActivityTest.titles(comments, R.id.userName).get(2));
	}
}
