/*
 * Holds one saved article list: its id, name, keywords, modification and deletion dates, and its
 * articles. It can be loaded from JSON or from a versioned binary stream, and written back to that
 * stream. mergeFrom finds the list with the same id in a freshly loaded set, copies its articles
 * through setArticles, and recomputes the deleted and empty flags from the dates. setArticles and
 * refreshVisible keep visibleArticles as the articles whose issue the app's issue store reports
 * available, and reorder articles so those come first.
 */
package com.obnomex.swmh.xmlfeatures;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ArticleCollection
{
	/**
	 * Shared by the JSON constructor and formatLastModified, so dates are read and written with
	 * the same pattern.
	 */
	private static SimpleDateFormat DATE_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);

	/**
	 * -1 means the list has no id; equals, and through it mergeFrom, match lists by this value
	 * alone.
	 */
	private int listId = -1;

	private String name = null;
	private String keywords = null;
	private Date lastModified = null;
	private Date lastDeleted = null;

	private List<Article> articles = new ArrayList<Article>();

	private List<Article> visibleArticles = new ArrayList<Article>();

	/**
	 * Starts true; setArticles only ever clears it, while mergeFrom sets it either way.
	 */
	private boolean empty = true;
	private boolean markedDeleted = false;

	@Override
	public boolean equals (Object o)
	{
		return (
				o != null &&
				o instanceof ArticleCollection &&
				((ArticleCollection)o).listId == this.listId);
	}

	/**
	 * Sorts the caller's list in place, copies it without duplicates, then keeps only articles
	 * that have an issue, with the visible ones first.
	 */
	public void setArticles(List<Article> newArticles)
	{
		Collections.sort(newArticles);
		List<Article> updateArticles = new ArrayList<Article>();

		articles.clear();
		for(Article article : newArticles)
		{
			// contains uses equals, so of several equal articles only the first after sorting is
			// kept.
			if(!articles.contains(article))
			{
				articles.add(article);
			}
		}
		refreshVisible();

		if(articles.size() > 0)
		{
			empty = false;
		}

		// For sorted [A, B, C], where A's issue is available, B has no issue and C's issue is
		// unavailable, visible is [A] and articles ends as [A, C].
		updateArticles.addAll(visibleArticles);
		for(Article article : articles)
		{
			if(!updateArticles.contains(article) && article.getIssue() != null)
			{
				updateArticles.add(article);
			}
		}
		articles.clear();
		articles.addAll(updateArticles);
	}
	
	/**
	 * Reads the layout that write produces: version, id, name, keywords, last-modified millis,
	 * and, from version 2 on, last-deleted millis; a 0 written for a null date comes back as
	 * Date(0), not null.
	 */
	public ArticleCollection(DataInputStream stream) throws IOException
	{
		int version = stream.readInt();
		this.listId = stream.readInt();
		this.name = stream.readUTF();
		this.keywords = stream.readUTF();
		long ts = stream.readLong();
		this.lastModified = new Date(ts);
		
		if(version > 1)
		{
			long tsDel = stream.readLong();
			this.lastDeleted = new Date(tsDel);
		}
	}
	
	public ArticleCollection(JSONObject data) throws ParseException
	{
        // Absent keys fall back to -1 or an empty string; absent dates stay null, and a date in
        // another format throws ParseException.
        this.listId = data.optInt("id", -1);
        this.name = data.optString("name", "");
        this.keywords = data.optString("keywords", "");
        String dateStr = data.optString("last_modified", null);
        if(dateStr != null)
        {
            this.lastModified = DATE_FORMAT.parse(dateStr);
        }
        String delStr = data.optString("last_deleted", null);
        if(delStr != null)
        {
            this.lastDeleted = DATE_FORMAT.parse(delStr);
        }
    }

    /**
     * True unless both dates are non-null, equal and d2 is positive, so two Date(0) values still
     * count as different.
     */
    private boolean isDifferent(Date d1, Date d2)
    {
        if(d1 == null || d2 == null ||
            !d1.equals(d2) ||
            d2.getTime() <= 0)
        {
            return true;
        }
        return false;
    }

    public List<Article> getArticles()
    {
        return this.articles;
    }

    public Date getLastModified()
    {
        return this.lastModified;
    }

    /**
     * Formats the date ArticleManager holds for this list rather than lastModified; gives null
     * when that date is missing or not positive, or when the list has no articles.
     */
    public String formatLastModified()
    {
        Date d = ArticleManager.getInstance().getThemeUpdateDate(this);
        if(d == null || d.getTime() <= 0 || this.articles.size() <= 0)
        {
            return null;
        }
        return DATE_FORMAT.format(d);
    }

    public int getListId()
    {
        return this.listId;
    }

    public boolean isEmpty()
    {
        return this.empty;
    }

    public boolean isDeleted()
    {
        return this.markedDeleted;
    }

    /**
     * Keeps each article whose issue is non-null and reported available by the app's issue store.
     */
    public void refreshVisible()
    {
        this.visibleArticles.clear();
        for(Article article : this.articles)
        {
            PdfDocument issue= article.getIssue();

            if(issue != null &&  App.getInstance().getIssueStore().isAvailable(issue))
            {
                this.visibleArticles.add(article);
            }
        }
    }
    
	/**
	 * Reports true whenever the argument is non-empty, even if nothing matched, and always clears
	 * the deleted mark.
	 */
	public boolean removeArticles(List<Article> uuids)
	{
        boolean isUpdated = false;

        if(uuids.size() > 0)
        {
            articles.removeAll(uuids);
            visibleArticles.removeAll(uuids);
            isUpdated = true;
        }
        markedDeleted = false;

        return isUpdated;
    }
	
	/**
	 * Always writes version 2 so the stream constructor also reads lastDeleted; null dates are
	 * written as 0.
	 */
	public void write(DataOutputStream stream) throws IOException
	{
		stream.writeInt(2);
		stream.writeInt(listId);
		stream.writeUTF(name);
		stream.writeUTF(keywords);
		if(lastModified != null)
		{
			stream.writeLong(lastModified.getTime());
		}
		else
		{
			stream.writeLong(0);
		}
		
		if(lastDeleted != null)
		{
			stream.writeLong(lastDeleted.getTime());
		}
		else
		{
			stream.writeLong(0);
		}
	}
	
	/**
	 * indexOf uses equals, so this finds the entry with the same listId, whose articles and dates
	 * drive the merge.
	 */
	public void mergeFrom(List<ArticleCollection> allCollections)
	{
        int pos = allCollections.indexOf(this);
        if(pos != -1)
        {
            ArticleCollection remote = allCollections.get(pos);

            // Marked deleted when this list has a positive deletion date that the remote lacks or
            // differs from, or when the remote is itself marked.
            if((lastDeleted != null && lastDeleted.getTime() > 0 && isDifferent(remote.lastDeleted, lastDeleted)) ||
                    remote.markedDeleted)
            {
                markedDeleted = true;
            }
            else
            {
                markedDeleted = false;
            }

            setArticles(remote.articles);

            // Not empty only if the remote date, the manager's date and lastModified all agree and
            // lastModified is positive; this overrides what setArticles set.
            if(!isDifferent(remote.lastModified, lastModified) &&
                    !isDifferent(ArticleManager.getInstance().getThemeUpdateDate(this), lastModified))
            {
                empty = false;
            }
            else
            {
                empty = true;
            }
        }
    }
}
