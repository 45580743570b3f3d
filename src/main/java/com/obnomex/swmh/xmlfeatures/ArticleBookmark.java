/*
 * Cache entry for one saved article. It reads an Article from the entry's file with Article's
 * stream constructor. If the read fails, or the stored article id, page or issue id disagree with
 * the ids taken from the file name, it uses a bare Article built from those ids instead, whose
 * content loads later.
 */
package com.obnomex.swmh.xmlfeatures;

import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.PageCache;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class ArticleBookmark extends CacheEntry {

	Article article=null;
	int articleId;
	
	ArticleBookmark(File file, PageCache parent) {
		super(file, parent);
        this.article=null;
		// the article id is the fifth part of the file name, in base 36
		this.articleId = Integer.parseInt(file.getName().substring(1).split("_")[4],36);
        Article a2=null;
        DataInputStream in = null;
        FileInputStream fin=null;
        try {
            fin = new FileInputStream(this.file);
            in = new DataInputStream(fin);

            a2= new Article(in);

        } catch(Throwable t){}

        try{
            fin.close();
            in.close();
        } catch(Throwable t){}

        // Page is compared with variant and issue id with pageId. Any mismatch discards the stored
        // data.
        if (a2 == null || a2.getArticleId() != articleId || a2.getPage() != variant || a2.getIssueId() != pageId) {
            a2 = new Article(articleId, pageId, variant);
        }
        this.article=a2;

	}
	
	@Override
	protected int getPartCount() {
		return 5;
	}
	
	
	public Article getArticle(){
		return this.article;
	}
	
	@Override
	public String toString(){
		return "[ArticleBookmark "+pageId+" "+variant+" "+bookId+" "+articleId+"]";
	}

}
