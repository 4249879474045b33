/*
 * Builds one row of the home's article list from a single article and checks which text view gets
 * which field.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.ArticleListBean;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home's article rows: the title and the summary each in its own line. */
@RunWith(RobolectricTestRunner.class)
public class AdptSubmainArticleTest {

	@Test
	public void aRowShowsTitleAndSummary() {
		// DataBean is an inner class, so it needs an outer ArticleListBean instance to be created.
		ArticleListBean.DataBean article = new ArticleListBean().new DataBean();
		article.title = "Title";
		article.summary = "Summary";
		// Passes no recycled view and no parent, so the adapter must inflate a new row itself.
		View row = new AdptSubmainArticle(RuntimeEnvironment.getApplication(), Collections.singletonList(article))
				.getView(0, null, null);
		assertEquals("Title", ((TextView) row.findViewById(R.id.content1)).getText().toString());
		assertEquals("Summary", ((TextView) row.findViewById(R.id.content2)).getText().toString());
	}
}
