/*
 * Loads an HTML template from disk, fills its {{key}} placeholders with values from an article,
 * and shows the result in a WebView. The constructor reads the template once and records every
 * placeholder in order. Each media object gets one cached RenderedPage, whose constructor
 * substitutes values, resolves or removes image tags, and appends a font-size style. Changing the
 * font size rebuilds only the final HTML from the already filled template. The last chosen size
 * index is shared through the outer field, so pages built later start at that size.
 */
package com.obnomex.p4p.html;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.FileSizeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTemplate {


  private static final String TAG = "a";
  public static final int NONE = 0;

  protected File baseDir;
  protected File imageDir;

  protected File templateFile;
  protected String baseUrl;
  protected String imageBaseUrl;
  protected String templateHtml;
  protected Pattern placeholderPattern = null;
  protected List<Placeholder> blocks;
  protected int fontSizeIndex = NONE;
  protected String[] fontSizes;


  /**
   * Keyed by the media object itself, so the same object always gets its cached rendering; entries
   * are never removed here.
   */
  protected HashMap<Object, RenderedPage> renderedPages = new HashMap<>();

  /**
   * index.html is preferred and template.html is the fallback. Image paths in values are resolved
   * against contentDir.
   */
  public HtmlTemplate(File templateDir, File contentDir, String[] fontSizes, int fontSizeIndex) {
    baseDir = templateDir;
    baseUrl = "file://" + baseDir.getAbsolutePath() + "/";

    templateFile = new File(templateDir, "index.html");
    if (!templateFile.exists())
      templateFile = new File(templateDir, "template.html");

    imageDir = contentDir;
    imageBaseUrl = "file://" + imageDir.getAbsolutePath() + "/";
    this.fontSizes = fontSizes;
    this.fontSizeIndex = fontSizeIndex;
    templateHtml = FileSizeFormat.readFile(templateFile);
    // The trailing slash is part of the replaced text because baseUrl already ends in one.
    templateHtml = templateHtml.replace("{{AV_TEMPLATE_BASE_URL}}/", baseUrl);
    if (placeholderPattern == null)
      placeholderPattern = Pattern.compile("\\{\\{[^<>{}]*\\}\\}");
    Matcher matcher = placeholderPattern.matcher(templateHtml);
    ArrayList<Placeholder> bl = new ArrayList<>();
    while (matcher.find()) {
      Placeholder p = new Placeholder(matcher);
      bl.add(p);
    }
    blocks = bl;
  }


  /**
   * Returns the cached or newly rendered page after applying the requested font size. It returns
   * null on any failure, including a media object that is not an ArticleMedia. A null WebView
   * still renders and caches.
   */
  public RenderedPage loadToWebView(Renderable media, WebView sv, int fontSizeIndex) {
    try {
      RenderedPage rendered = renderedPages.get(media);
      if (rendered == null) {
        rendered = new RenderedPage(media);
        renderedPages.put(media, rendered);
      }
      rendered.applyFontSize(fontSizeIndex);
      // The base URL decides how relative links in the HTML resolve: against the template folder
      // or the content folder.
      String baseUrl = PdfArticleViewActivity.USE_HTML_TEMPLATE_DIR_AS_BASE_URL ? this.baseUrl: imageBaseUrl;
      if (sv != null) {
        sv.loadDataWithBaseURL(baseUrl, rendered.getHtml(true), "text/html", "utf-8", null);
      }
      return rendered;
    } catch (Throwable tr) {
      Log.d(TAG, "loadToWebView ERROR", tr);
      return null;
    }
  }

  public static interface Renderable {
  }

  public RenderedPage getRendered(Object media) {
    return renderedPages.get(media);
  }

  /**
   * For the tag "{{title}}", key is "title" and regex is "\{\{title\}\}".
   */
  class Placeholder {

    String tag;
    String key;
    String regex;

    Placeholder(Matcher matcher) {
      tag = matcher.toMatchResult().group();
      key = tag.substring(2, tag.length() - 2);
      regex = String.format("\\{\\{%1$s\\}\\}", key);
    }

    @Override
    public String toString() {
      return "Block [jsonKey=" + key + ", htmlKey=" + tag + ", htmlBlockRegex=" + regex + "]";
    }

  }

  public class RenderedPage {

    protected String template;
    protected String html;
    protected int fontSizeIndex = -1;

    public RenderedPage(Renderable media) {
      template = templateHtml;

      for (int i = 0; i < blocks.size(); i++) {
        Placeholder placeholder = blocks.get(i);
        String key = placeholder.key;
        // Every Renderable is cast to ArticleMedia, so any other type throws here.
        String value = ((PageMedia.ArticleMedia) media).getContentValue(key);
        if (placeholder.tag.equals("{{image}}")) {
          if (value != null && !value.isEmpty()) {
            // Absolute http(s) and data:image values are inserted unchanged. Any other value is
            // treated as a file name under imageDir.
            if (value.startsWith("http://") || value.startsWith("https://")) {
              // remote images are used as they are
            } else if (value != null && value.startsWith("data:image")) {
              // inline images are used as they are
            } else {
              File f = new File(imageDir, value);
              if (f.exists()) {
                value = "file://" + f.getAbsolutePath();
              } else {
                // when the image file is missing remove the tags
                template = template.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
                continue;
              }
            }
          } else {
            template = template.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
            continue;
          }
          // String.replace substitutes every occurrence, so a repeated placeholder is filled on
          // its first pass.
          template = template.replace(placeholder.tag, value);
        } else if (value == null) {
          // A missing value removes the placeholder instead of leaving "{{key}}" visible.
          template = template.replaceAll(placeholder.regex, "");
        } else {
          template = template.replace(placeholder.tag, value);
        }
      }
      // Starts from the last size used by any page of this template.
      applyFontSize(HtmlTemplate.this.fontSizeIndex);
    }

    public String getHtml(boolean rendered) {
      return rendered ? html : template;
    }

    /**
     * Rebuilds html only when the index changes or nothing is built yet. With fontSizes
     * {"14px","16px"} and idx 1, "<style type='text/css'>body { font-size:16px; }</style>" is
     * inserted before "</html>". A template without "</html>" gets no style.
     */
    public void applyFontSize(int idx) {
      if (fontSizeIndex == idx && html != null)
        return;
      html = template.replace("</html>", String.format("<style type='text/css'>body { font-size:%1$s; }</style></html>", fontSizes[idx]));
      fontSizeIndex = idx;
      HtmlTemplate.this.fontSizeIndex = idx;
    }
  }

}
