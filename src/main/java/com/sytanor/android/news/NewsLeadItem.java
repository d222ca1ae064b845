/*
 * A list row for one news lead with its title, shortened lead text, relative publication time and
 * a thumbnail; tapping the row opens the news item through ActivityUtil.openNews. setNewsLead
 * binds or clears the row, and the click handler uses whatever lead was bound last.
 */
package com.sytanor.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.db.NewsLead;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;

public class NewsLeadItem extends RelativeLayout implements View.OnClickListener {

	public static NewsLeadItem inflateInstance(ViewGroup parent) {
		return (NewsLeadItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.news_lead_item, parent, false);
	}

	private static final TimeDistance.Options timeOptions = new TimeDistance.Options();
	static {
		timeOptions.precision = 0;
	}

	private TextView vTitle;
	private TextView vDate;
	private TextView vLead;

	private LoadableImageView vThumb;
	private NewsLead lead;

	public NewsLeadItem(Context context, AttributeSet att) {
		super(context, att);

	}

	public NewsLeadItem(Context context, AttributeSet att, int defStyle) {
		super(context, att, defStyle);
	}

	protected void onFinishInflate() {
		// In the layout editor the child lookups and the click listener are skipped, so those
		// fields stay null there.
		if (!isInEditMode()) {
			vTitle = (TextView) findViewById(R.id.newsTitle);
			vLead = (TextView) findViewById(R.id.newsLead);
			vDate = (TextView) findViewById(R.id.newsDate);
			vThumb = (LoadableImageView) findViewById(R.id.imageThumb);
			setOnClickListener(this);
		}
	}

	public void setNewsLead(NewsLead newsLead, boolean visited) {
		lead = newsLead;
		if (lead == null) {
			ViewUtils.setTextOrHide(vTitle, "");
			ViewUtils.setTextOrHide(vLead, "");
			ViewUtils.setTextOrHide(vDate, null);
			vThumb.clearUrlPrefixAndPath();
		} else {
			ViewUtils.setTextOrHide(vTitle, lead.title);
			ViewUtils.setTextOrHide(vLead, lead.getLeadShort());
			// The date is hidden when publicationTime is null or negative.
			ViewUtils.setTextOrHide(vDate, lead.publicationTime != null && lead.publicationTime.getTime() > -1 ? TimeDistance.getMessage(lead.publicationTime.getTime(),
					timeOptions) : null);
			// visited picks a gray bold title over a dark one; NewsLeadLoadingWraper always passes
			// false.
			if (visited) {
				vTitle.setTextAppearance(getContext(), R.style.FwText_Bold_Gray);
			} else {
				vTitle.setTextAppearance(getContext(), R.style.FwText_Bold_Dark);
			}

			vThumb.loadUrlPrefixAndPath(ImageHintHelper.getImageHintMediumXhigh(newsLead, 1, 5));
		}
	}

	@Override
	public void onClick(View v) {
		// Nothing opens for an empty row or for a lead whose id is not positive; the news is
		// opened by newsId.
		if (lead != null && lead.getId() > 0) {
			ActivityUtil.openNews(getContext(), lead.newsId);
		}
	}

}
