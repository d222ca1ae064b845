/*
 * Maps a news headline entry to the newsLead table, exposes its picture through ImageHolder, and
 * builds a shortened lead text for display. getLeadShort reads both title and lead, which are
 * declared as not-null columns.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHintNewsLead;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.regex.Pattern;

@DatabaseTable(tableName = NewsLead.TABLE_NAME)
public class NewsLead extends CachedEntity.LongImplWithAutoId<CacheHintNewsLead> 
    implements ImageHolder
{
	public static final String TABLE_NAME = "newsLead";
	
	public static final String NEWS_ID = "newsId";
	public static final String PUBLICATION_TIME = "publicationTime";
	public static final String TITLE = "title";
	public static final String LEAD = "lead";
	public static final String NEWS_IMAGE_URL = "newsImageUrl";
	public static final String TYPE = "type";
	
	@DatabaseField(columnName = NEWS_ID)
	public long newsId;
	
	@DatabaseField(canBeNull = false, columnName = PUBLICATION_TIME)
	public Date publicationTime;
	
	@DatabaseField(canBeNull = false, columnName = TITLE)
	public String title;
	
	@DatabaseField(canBeNull = false, columnName = LEAD)
	public String lead;	
	
	@DatabaseField(canBeNull = false, columnName = NEWS_IMAGE_URL)
	public String newsImageUrl;	
		
	@DatabaseField(canBeNull = false, columnName = TYPE)
	public String type;	
	
	@Override
	public void setId(Long newsId) {
		// Copies the id into newsId as well, so the newsId column matches the entity id whenever
		// ids are assigned through this method.
		super.setId(newsId);
		this.newsId = newsId;
	}

	@Override
	public String getImagePath() {
		return newsImageUrl;
	}

	@Override
	public String getImagePath(int size) {
		return StringUtil.getImagePath(newsImageUrl, size);
	}

	@Override
	public String getUrlPrefix() {
		return "newsImageUrl";
	}
	
	final private static int LEAD_MAX_WORDS = 16;
	final private static int LEAD_MIN_WORDS = 6;
	
	/**
	 * Gives the lead a word budget that shrinks as the title grows: 16 minus the title's word
	 * count, but never below 6. For example, a 4-word title leaves 12 lead words and a 12-word
	 * title leaves 6. Each kept word is followed by a space, and ... is appended only when words
	 * were cut off.
	 */
	public String getLeadShort() {
		// Collapses every run of whitespace, including line breaks, into a single space so that
		// the split below yields one token per word.
		String normalizedLead = lead.replaceAll("[\\r\\n\\s]+", " ");
		Pattern p = Pattern.compile("[\\s]");
		String [] titleSplit = p.split(title);
		String [] leadSplit = p.split(normalizedLead);
		
		int count = Math.max(LEAD_MIN_WORDS, LEAD_MAX_WORDS - titleSplit.length);
		
		StringBuilder b = new StringBuilder();
		
		for (int i = 0; i < count && i < leadSplit.length; i++) {
			b.append(leadSplit[i]);
			b.append(" ");
		}
		
		if (leadSplit.length > count) b.append("...");
		
		return b.toString();
	}
}
