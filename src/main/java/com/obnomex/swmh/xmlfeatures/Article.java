/*
 * Holds one article's ids (article, issue, page), its category and its JSON content, and converts
 * it to and from JSON, an Android Parcel and a versioned binary stream. Title and body are filled
 * in lazily: when content is null, getTitle and getBody call loadIssueData, which asks
 * ArticleManager for the issue's PageMedia and copies the content of the matching article media.
 * The issue PdfDocument is looked up by id in the app's remote config, then in the download store,
 * and is held only through a WeakReference. The group id and date are copied from that issue the
 * first time they are needed.
 */
package com.obnomex.swmh.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.html.PageMedia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Comparable, Parcelable{


    /**
     * Stays null until getIssue or the Parcel constructor resolves it; once set, it is not looked
     * up again even when it holds null.
     */
    private WeakReference<PdfDocument> issueRef=null;
    /**
     * -1 means the group id is not yet known; getGroupId fills it from the issue.
     */
    private int groupId=-1;
    private String category;
    private int issueId;

    private Date date=null;


    private int page;


    private JSONObject content;


    private int articleId;


    @Override
    public int compareTo(Object another) {
        Date da1=null, da2=null;

        Article a2 = (Article) another;
        if(getIssue()!=null) da1=getIssue().getReleaseDateFull();
        if(a2.getIssue()!=null) da2=a2.getIssue().getReleaseDateFull();

        if(da1!=null && da2!=null) {
            int c=da2.compareTo(da1);
            if(c!=0) return c;
            c = a2.issueId-issueId;
            if(c!=0) return c;
        } else {
            int c = a2.issueId-issueId;
            if(c!=0) return c;
        }

        return a2.articleId-articleId;
    }

    @Override
    public boolean equals(Object o) {
        return o!=null && o instanceof Article && ((Article) o).articleId==articleId;
    }

    public String getPdfGroupName() {
        ProductGroup gr = this.getPdfGroup();
        if(gr!=null){
            return gr.getGroupName();
        }
        // Fallback for when no group resolves; writeToStream and writeToParcel store this key in
        // content.
        return content.optString("pdfGroupName","");
    }


    /**
     * Looks in the media list at index page-1 for the article media whose id equals articleId. On
     * the first match it takes content from the media's content JSON and category from its outer
     * JSON, and returns true. It returns false if the theme, the list or a match is missing.
     */
    public boolean fillFromIssue(PageMedia themeGridList){
        if(themeGridList!=null){
            List<PageMedia.BaseMedia> mediaList = themeGridList.getPageMedia(page-1);
            if(mediaList!=null){
                for(PageMedia.BaseMedia o:mediaList){
                    if(o instanceof PageMedia.ArticleMedia) {
                        PageMedia.ArticleMedia am = (PageMedia.ArticleMedia) o;
                        if(am.getArticleId()==articleId){
                            this.content = am.getContentJson();
                            this.category = am.getJson().optString("category");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Content is left null, so the first getTitle or getBody triggers loadIssueData.
     */
    public Article(int articleId,int issueId,int page) {
        this.issueId=issueId;
        this.articleId=articleId;
        this.page=page;
        category=null;
        content=null;
    }

    /**
     * The read order must mirror writeToParcel: articleId, page, issueId, category, content
     * string, date millis, groupId.
     */
    public Article(Parcel in)   throws JSONException {

        this.articleId = in.readInt();
        this.page = in.readInt();
        this.issueId= in.readInt();
        // Only the remote config is searched here, not the download store. If the app state is
        // missing, issueRef stays null and getIssue tries again later.
        if(App.getInstance().getAppState()!=null&&App.getInstance().getAppState().getRemoteConfig()!=null) {
            PdfDocument pdd = App.getInstance().getAppState().getRemoteConfig().getDocument(this.issueId);
            this.issueRef = new WeakReference <PdfDocument>(pdd);
        } else {
            this.issueRef = null;
        }

        this.category=(String) in.readValue(null);
        // An empty content string is written for null content and is read back as null.
        String contentString = (String)in.readValue(null);
        this.content = (contentString==null||contentString.length()==0)?null:new JSONObject(contentString);
        long dateTime=in.readLong();
        // Long.MIN_VALUE marks a missing date
        if(dateTime!=Long.MIN_VALUE){
            this.date=new Date(dateTime);
        }

        this.groupId=in.readInt();

    }

    /**
     * Reads the layout of writeToStream: version int, articleId, page, issueId, category UTF,
     * content UTF. Date and groupId are not stored in this format.
     */
    public Article (DataInputStream in) throws IOException, JSONException {
        // format version, not used
        in.readInt();
        this.articleId = in.readInt();
        this.page = in.readInt();
        this.issueId= in.readInt();
        this.category=in.readUTF();
        String t = in.readUTF();
        this.content = new JSONObject(t);
    }

    /**
     * Accepts the id under "articleId" or "article_id", and -1 if neither is present. A missing
     * "content" object makes getJSONObject throw, so the whole construction fails.
     */
    public Article(String articleJson, int issueId) throws JSONException{
        this.issueId=issueId;
        JSONObject json = new JSONObject(articleJson);
        this.articleId = json.optInt("articleId",-1);
        if(this.articleId<0){
            this.articleId = json.optInt("article_id",-1);
        }
        this.page = json.optInt("page");
        this.content = json.getJSONObject("content");
        this.category=json.optString("category");
    }


    /**
     * The id is read as a string and parsed. A missing or non-numeric value makes parseInt throw,
     * which leaves articleId at -1.
     */
    public Article(JSONObject articleJson, ArticleCollection col) {
        WeakReference<ArticleCollection> colRef=new WeakReference<ArticleCollection>(col);
        try {
            this.articleId = Integer.parseInt(articleJson.optString("articleId", null));
        } catch(Throwable t){
            this.articleId = -1;
        }
        this.issueId = articleJson.optInt("issueId", -1);
        this.page = articleJson.optInt("page",-1);
        this.category=null;
        content=null;
        applyJson(articleJson);
    }


    /**
     * Returns true only when the issue's theme was found and fillFromIssue matched this article.
     */
    private boolean loadIssueData() {
        PdfDocument issue = getIssue();
        PageMedia list = ArticleManager.getInstance().getTheme(issue);
        if(list!=null){
            boolean success = fillFromIssue(list);
            if(success){

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }




    /**
     * May trigger loadIssueData through getTitle and getBody.
     */
    public boolean hasContent() {
        if(getTitle()!=null && getTitle().length()>0) return true;
        if(getBody()!=null && getBody().length()>0) return true;
        return false;
    }

    public int getArticleId() {
        return articleId;
    }


    public JSONObject getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getGroupId() {
        // The id is cached once an issue resolves. Without an issue it stays -1 and is retried on
        // each call.
        if(this.groupId==-1){
            PdfDocument pd = getIssue();
            if(pd!=null)
                this.groupId = pd.getGroupId();
        }
        return groupId;
    }

    public Date getDate() {
        return date;
    }


    /**
     * Produces a media record with zero position and size. Any exception is swallowed, so a partly
     * filled object can be returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("media_type","article_json");
            json.put("width",0);
            json.put("height", 0);
            json.put("x", 0);
            json.put("y",0);
            json.put("article_id",this.articleId);
            json.put("document_id",this.issueId);
            json.put("page", this.page);
            json.put("category", this.category);
            json.put("content", this.content);
        }catch(Throwable t){}
        return json;
    }

    public int getPage() {
        return this.page;
    }

    public PdfDocument getIssue() {
        // The lookup runs only while issueRef is null and the issue id is known. If the referent
        // is later collected, null is returned with no new lookup.
        if(issueRef==null && this.issueId!=-1){
            if(App.getInstance()!=null && App.getInstance().getAppState()!=null && App.getInstance().getAppState().getRemoteConfig()!=null) {
                PdfDocument pd = App.getInstance().getAppState().getRemoteConfig().getDocument(this.issueId);
                if(pd==null && App.getInstance().getDownloadStore()!=null){
                    pd = App.getInstance().getDownloadStore().getDocumentById(this.issueId);
                }
                this.issueRef = new WeakReference<PdfDocument>(pd);
            } else {
                this.issueRef = null;
            }
        }

        if(this.issueRef!=null && this.issueRef.get()!=null){
            return this.issueRef.get();
        } else {
            return null;
        }

    }

    public int getIssueId(){
        return this.issueId;
    }


    public ProductGroup getPdfGroup() {
        // Any exception along the chain, such as missing app state, gives null.
        try {
            return App.getInstance().getAppState().getRemoteConfig().getGroup(this.getGroupId());
        }
        catch(Throwable t){}
        return null;
    }



    public String getBody() {
        if(this.content==null){
            loadIssueData();
        }
        if(this.content==null) return null;
        return this.content.optString("body");
    }

    public String getTitle() {
        if(this.content==null) {
            loadIssueData();
        }
        if(this.content==null) return null;
        return this.content.optString("title");
    }

    /**
     * Content becomes null when the JSON has no "content" object. The result is always true.
     */
    public boolean applyJson(JSONObject json) {
        content = json.optJSONObject("content");
        category=json.optString("category");
        return true;
    }






    /**
     * Stream layout is version 1, then articleId, page, issue id, category, content. The issue id
     * written is that of the resolved issue, or -1 when none resolves, rather than the stored
     * issueId.
     */
    public void writeToStream(DataOutputStream out) throws IOException{
        int v = 1;
        out.writeInt(v);
        out.writeInt(this.articleId);
        out.writeInt(this.page);
        out.writeInt(this.getIssue()!=null?this.getIssue().getId():-1);
        out.writeUTF(this.category!=null?this.category:"");
        if(this.content!=null){
            // Adds the group name into content before writing so a reader that cannot resolve the
            // group still gets a name. This changes this.content in place.
            if(this.content.optString("pdfGroupName","").equals("")){
                try{
                    this.content.put("pdfGroupName",getPdfGroupName());
                } catch(Throwable t){}
            }
        }
        out.writeUTF(this.content!=null?this.content.toString():"{}");
    }





    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(this.articleId);
        dest.writeInt(this.page);
        dest.writeInt(this.issueId);
        // Null category is written as "", so it reads back as an empty string, not null.
        dest.writeValue(this.category!=null?this.category:"");
        if(this.content!=null){
            if(this.content.optString("pdfGroupName","").equals("")){
                try{
                    this.content.put("pdfGroupName",this.getPdfGroupName());
                } catch(Throwable t){}
            }
        }
        dest.writeValue(this.content!=null?this.content.toString():"");
        // Date falls back to the issue's release date, which is cached in this.date.
        // Long.MIN_VALUE is written when neither exists.
        long dateTime=Long.MIN_VALUE;
        if(this.date==null){
            PdfDocument pd = getIssue();
            if(pd!=null){
                this.date=pd.getReleaseDateFull();
                if(this.date!=null) dateTime=this.date.getTime();
            }
        } else {
            dateTime=this.date.getTime();
        }
        dest.writeLong(dateTime);
        dest.writeInt(this.getGroupId());
    }








    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        // A failure while reading, such as bad content JSON, yields a null element instead of an
        // exception.
        public Article createFromParcel(Parcel in) {
            try {
                return new Article(in);
            } catch(Throwable t){
                return null;
            }
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };


}
