/*
 * Shows one or more articles in a pager on top of a PDF reader and adds print, share, bookmark and
 * text-to-speech controls. Articles arrive either as a parcelable list in the intent or, for large
 * sets, as a file written by showArticles and read back in decodeCustomArticleJsonList. Once that
 * Article list is filled, it supplies dates, group names and issue ids in place of the open PDF's.
 * Each page change runs onPageSelected, which refreshes the title lines, asks the bound bookmark
 * service for the page's state through a background task, and decides whether running speech stops
 * or a new article starts. The speech engine is created in onResume, handed back through the event
 * bus into tts, and shut down in onPause; the bookmark service is bound in onStart and unbound in
 * onStop.
 */
package com.obnomex.swmh;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.html.HtmlTemplate;
import com.obnomex.p4p.html.PageMedia.ArticleMedia;
import com.obnomex.p4p.html.PageMedia.BaseMedia;
import com.obnomex.p4p.search.ArticleTracker;
import com.obnomex.p4p.search.NoopArticleTracker;
import com.obnomex.p4p.search.SearchResultProvider;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfConfig;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.swmh.rating.FeedbackInfo;
import com.obnomex.swmh.xmlfeatures.ArticleManager;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.MerkzettelInterface;
import com.obnomex.swmh.xmlfeatures.MerkzettelService;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.ShareUtils;
import com.obnomex.util.gui.FixedViewPager;
import com.obnomex.util.print.PrintJobMonitorService;
import com.obnomex.util.tts.TtsEngine;

import de.tortador.pnpdigital.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Article pager activity that is also its own click listener for every overlay and speech button,
 * and receives text-to-speech events from the event bus through uiEvent.
 */
public class PdfAVActivity extends PdfArticleViewActivity implements
        View.OnClickListener, EventListener {

	public static final String TAG = PdfAVActivity.class.getSimpleName();

	protected String mPublisherName;
	protected View mPrintBtn;
	protected View mMerkBtn;
	protected View mShareBtn;
	protected View mSpeechBtn;

	/**
	 * Articles passed in by intent, or null until decodeCustomArticleJsonList sets them. Code
	 * indexes this list with the same page index as the inherited mArticles, and falls back to the
	 * open PDF's issue, group and date while it is null.
	 */
	protected List<Article> articles;
    /**
     * Static, so it is shared by every instance. onConfigurationChanged clears it so that the next
     * page selection keeps speech running; that selection then sets it back to true.
     */
    static boolean resetTTS = true;

	/**
	 * Full weekday plus date for the overlay title line, using the device's default locale.
	 */
	protected SimpleDateFormat mSdf = new SimpleDateFormat("EEEE dd.MM.yyyy");
	protected SimpleDateFormat mSpeechSdf = new SimpleDateFormat("dd.MM.yyyy");

	protected TextView mTitle1;
	protected TextView mTitle2;
	protected TextView mTitle3;
	/**
	 * Cached formatted date, reused when the page number is appended to the third title line.
	 */
	protected String mTitle3DatePart;

	protected TextView pdfArticleSpeechNewspaperName;
	protected TextView pdfArticleSpeechNewspaperDate;
	protected TextView pdfArticleSpeechArticleTitle;

	/**
	 * Obtained in volumeSeekBar and used by the volume seek bar listener to set the music stream
	 * volume.
	 */
	private AudioManager audioManager = null;

	public static final int TOAST_TIMEOUT = 3000;

	protected FixedViewPager mArticlePager;

	protected View speechContainer;
	protected View pdfArticleSpeechCloseBtn;
	protected View speechPlayBtn;
	protected View speechSkipForward;
	protected View speechSkipBack;
	protected View speechBackArticleBtn;
	protected View speechNextArticleBtn;
	protected ProgressBar speechProgressBar;
	/**
	 * Null until the evTtsInitDone event delivers an engine, and set back to null in onPause;
	 * every speech path reads it from here.
	 */
	protected TtsEngine tts;

	private SeekBar speechVolumeSeekBar;
	private SeekBar speechTempoSeekBar;

	@Override
	protected void onCreateSpec(Bundle savedInstanceState) {
		super.onCreateSpec(savedInstanceState);

        // Replaces the inherited font-size steps with 16 values from 50% to 200% in steps of 10%.
        this.mArticleJsonHtmlTemplateFontSizes = new String[]{
                "50%",
                "60%",
                "70%",
                "80%",
                "90%",
                "100%",
                "110%",
                "120%",
                "130%",
                "140%",
                "150%",
                "160%",
                "170%",
                "180%",
                "190%",
                "200%"};
		// These views, and mTitle2 and mTitle3 below, must be looked up before onPageSelected is
		// called further down, because that method writes to them.
		pdfArticleSpeechNewspaperName = (TextView) findViewById(R.id.pdfArticleSpeechNewspaperName);
		pdfArticleSpeechNewspaperDate = (TextView) findViewById(R.id.pdfArticleSpeechNewspaperDate);
		pdfArticleSpeechArticleTitle = (TextView) findViewById(R.id.pdfArticleSpeechArticleTitle);

		mTitle1 = (TextView) findViewById(R.id.pdfTitle1);
		mTitle2 = (TextView) findViewById(R.id.pdfTitle2);
		mTitle3 = (TextView) findViewById(R.id.pdfTitle3);

		mTitle2.setText(getPdfTitle());
		pdfArticleSpeechNewspaperName.setText(getPdfTitle());

		// get overlay information
		if (getPdfReleaseDate() != null) {

			// Example: with a current logical page of {4}, the line reads the formatted date, a
			// comma and the single-page text for 4. A negative first page shows only the date, and
			// a null page array clears the line.
			mTitle3DatePart = mSdf.format(getPdfReleaseDate());
			if (getCurrLogicalPageNo() == null) {
				mTitle3.setText("");
			} else if (getCurrLogicalPageNo()[0] < 0) {
				mTitle3.setText(mTitle3DatePart);
			} else {
				mTitle3.setText(mTitle3DatePart
						+ ", "
						+ formatThumbPageIdxText(getCurrLogicalPageNo()));
			}

			pdfArticleSpeechNewspaperDate.setText("Augabe vom "
					+ mSpeechSdf.format(getPdfReleaseDate()));
		} else {
			mTitle3.setText("");
			pdfArticleSpeechNewspaperDate.setText("");
		}

		mArticlePager = (FixedViewPager) findViewById(R.id.pdfArticleViewPager);

		mPrintBtn = findViewById(R.id.pdfOverlayPrintOptionBtn);
		mPrintBtn.setOnClickListener(this);

		mMerkBtn = findViewById(R.id.pdfOverlayBookmarkBtn);
		mMerkBtn.setOnClickListener(this);


		mShareBtn = findViewById(R.id.pdfOverlayShareBtn);
		mShareBtn.setOnClickListener(this);

		// With fewer than two articles there is nothing to page through, so the page control is
		// hidden.
		if (getArticleCount() < 2) {
			mPageCtrl.changeVisibility(View.INVISIBLE);
		}

		// Fills the titles and bookmark state for the initially selected article. If the bookmark
		// service is not bound yet, MerkStatusTask reports false and onServiceConnected repeats
		// the check.
		onPageSelected(mSelectedArticleIdx);

		mSpeechBtn = findViewById(R.id.pdfOverlaySpeechBtn);
		mSpeechBtn.setOnClickListener(this);

		speechContainer = findViewById(R.id.pdfArticleSpeechContainer);

		pdfArticleSpeechCloseBtn = findViewById(R.id.pdfArticleSpeechCloseBtn);
		pdfArticleSpeechCloseBtn.setOnClickListener(this);

		speechPlayBtn = findViewById(R.id.pdfSpeechPlayBtn);
		speechPlayBtn.setOnClickListener(this);

		speechSkipForward = findViewById(R.id.pdfSpeechSkipForwardBtn);
		speechSkipForward.setOnClickListener(this);

		speechSkipBack = findViewById(R.id.pdfSpeechSkipBackBtn);
		speechSkipBack.setOnClickListener(this);

		speechBackArticleBtn = findViewById(R.id.speechBackArticle);
		speechBackArticleBtn.setOnClickListener(this);

		speechNextArticleBtn = findViewById(R.id.speechNextArticle);
		speechNextArticleBtn.setOnClickListener(this);

		speechProgressBar = (ProgressBar) findViewById(R.id.pdfArticleSpeechProgressBar);
		// Makes the hardware volume keys act on the music stream, the same stream the volume seek
		// bar controls.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		speechVolumeSeekBar = (SeekBar) findViewById(R.id.speechVolumeSeekBar);
		this.volumeSeekBar();

		speechTempoSeekBar = (SeekBar) findViewById(R.id.speechTempoSeekBar);
		this.tempoSeekBar();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// volume keys move the speech volume seek bar
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int val = this.speechVolumeSeekBar.getProgress();
			if (val < this.speechTempoSeekBar.getMax()) {
				this.speechVolumeSeekBar.setProgress(val + 1);
			}
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int val = this.speechVolumeSeekBar.getProgress();
			if (val > 0) {
				this.speechVolumeSeekBar.setProgress(val - 1);
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Syncs the seek bar range and position with the music stream's maximum and current volume,
	 * then writes every progress change back to the stream. Any exception during setup is
	 * swallowed, which leaves the bar unbound.
	 */
	private void volumeSeekBar() {
		try {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			speechVolumeSeekBar.setMax(audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

			speechVolumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));

			speechVolumeSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Flags 0 means no system volume panel is shown while dragging.
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, progress,
									0);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar){

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}
					});
		}

		catch (Exception e) {
		}
	}

	/**
	 * Speech speed is applied only when the user releases the tempo seek bar, and only to the
	 * current utterance.
	 */
	private void tempoSeekBar() {
		try {

			speechTempoSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

							TtsEngine.Utterance mTtsEngine = tts.getCurrent();
							int progress = seekBar.getProgress();
							float speed;
							// Two linear ranges: progress 50 gives 1.0 and progress 100 gives 2.0
							// (progress × 0.02); progress 0 gives 0.5 and progress 49 gives 0.99
							// (progress × 0.01 + 0.5).
							if (progress >= 50) {
								speed = (float) (progress * .01 * 2);
							} else {
								speed = (float) (progress * .01 + 0.5f);
							}
							mTtsEngine.setSpeed(speed);
						}
					});
		}

		catch (Exception e) {
		}
	}

	/**
	 * One id uses the single-page format; any other length uses the first two ids in the
	 * double-page format, for example {4, 5}. The array must hold at least one element.
	 */
	public String formatThumbPageIdxText(int[] pageIDs) {

		if (pageIDs.length == 1) {
			return getString(R.string.pdf_singlePageFormat, pageIDs[0]);
		} else {
			return getString(R.string.pdf_doublePageFormat, pageIDs[0],
					pageIDs[1]);
		}
	}

	@Override
	protected boolean decodeCustomArticleJsonList(List<BaseMedia> newMediaList,
			Intent i) {
		if (i.hasExtra("CustomSetOfArticlesFilePath")) {
			articles = new ArrayList<Article>();

			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				File f = new File(i
						.getStringExtra("CustomSetOfArticlesFilePath"));
				fis = new FileInputStream(f);
				dis = new DataInputStream(fis);
				// File layout: a leading int count, followed by that many Article records read in
				// sequence from the same stream.
				int num = dis.readInt();
				for (int x = 0; x < num; x++) {
					try {
						Article a = new Article(dis);
						articles.add(a);
						newMediaList.add(getPdfMedia().createMedia(a.toJson(),
								a.getArticleId()));
					} catch (Throwable e) {
					}
				}
			} catch (Throwable e) {
			} finally {
				try {
					fis.close();
				} catch (Throwable e2) {
				}
				try {
					dis.close();
				} catch (Throwable e2) {
				}
			}
		} else {
			// Without a file, the list must be present in the intent under the parcelable extra
			// that showArticles writes for small lists.
			articles = i.getParcelableArrayListExtra("CustomSetOfArticles");
			for (int x = 0; x < articles.size(); x++) {
				Article a = articles.get(x);
				newMediaList.add(getPdfMedia().createMedia(a.toJson(), a.getArticleId()));
			}
		}

		// With no articles there is nothing to show, so the activity leaves at once; the method
		// still returns true.
		if (articles.size() == 0) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onPageSelected(int pageIdx) {
		super.onPageSelected(pageIdx);

		new MerkStatusTask().execute(pageIdx);

		// For passed-in articles, the date, page number and group name come from the Article at
		// this index rather than from the PDF.
		if (articles != null) {
			Article a = articles.get(pageIdx);
			if (a.getDate() == null) {
				mTitle3.setText("");
			} else {
				mTitle3DatePart = mSdf.format(a.getDate());
				if (a.getPage() < 0) {
					mTitle3.setText(mTitle3DatePart);
				} else {
					mTitle3.setText(mTitle3DatePart
							+ ", "
							+ formatThumbPageIdxText(new int[] { a.getPage() }));
				}
			}
			mTitle2.setText(a.getPdfGroupName());
		}
		// The speech overlay title is the plain text of the media's title field, or empty when the
		// field is missing.
		ArticleMedia articleMedia = (ArticleMedia) this.mArticles
				.get(pageIdx);
		String title = "";
		if (articleMedia.getField("title") != null) {
			title += FileSizeFormat.toPlainText(articleMedia
					.getField("title"));
		}

		this.pdfArticleSpeechArticleTitle.setText(title);

		// A normal page change stops the current speech. Right after a configuration change the
		// speech is kept once and the flag is re-armed.
		if (this.tts != null && this.tts.getCurrent() != null) {
			if (resetTTS) {
				this.tts.stopSpeaking();
			}
			else {
				resetTTS = true;
			}
		}

		// Set by the speech previous/next article buttons, so that the newly selected article is
		// read from its beginning.
		if(this.playNextArticle) {
			this.ttsPlayButtonClicked(true);
			this.playNextArticle = false;
		}

	}

	@Override
	protected void writePropertiesToIntent(Intent intent) {
		super.writePropertiesToIntent(intent);
		// Carries the publisher name across intents; the share subject reads it.
		intent.putExtra("publisherName", mPublisherName);
	}

	@Override
	protected void readPropertiesFromIntent() {
		super.readPropertiesFromIntent();
		mPublisherName = getIntent().getStringExtra("publisherName");
	}

	/**
	 * Reuses one static list for the single article; showArticles copies it into a new list before
	 * putting it in the intent.
	 */
	public static boolean showArticle(Activity act, Article article) {
		mTmpArticleList.clear();
		mTmpArticleList.add(article);
		return showArticles(act, mTmpArticleList, 0);
	}

	private static List<Article> mTmpArticleList = new ArrayList<Article>(1);

	/**
	 * Starts the configured article activity at selectedArticleIdx. Returns false when no activity
	 * class is configured, when the export file cannot be written, or when anything throws.
	 * Example: 49 articles travel inside the intent, while 50 or more are exported to a file.
	 */
	public static boolean showArticles(Activity act,
			List<Article> articleList, int selectedArticleIdx) {
		try {
			Class<?> c = PdfConfig.getInstance().getArticleActivityClass();
			if (c == null) {
				return false;
			}
			Intent i = new Intent(act, c);

			if (articleList.size() < 50) {
				// small lists go directly into the intent
				i.putParcelableArrayListExtra("CustomSetOfArticles",
						new ArrayList<Article>(articleList));
			} else {
				// large lists are passed via a file
				File f = ArticleManager.getInstance().exportArticles(
						articleList, "avargs");
				if (f == null) {
					return false;
				} else {
					i.putExtra("CustomSetOfArticlesFilePath",
							f.getAbsolutePath());
				}
			}
			// Both path extras point at the template directory; killProcessOnExit is passed to the
			// started activity.
			i.putExtra("pdfSelectedMediaIdx", selectedArticleIdx);
			i.putExtra("PDF_FILE_PATH", PdfConfig.getTemplateDir()
					.getAbsolutePath());
			i.putExtra("pdfMediaDirPath", PdfConfig.getTemplateDir()
					.getAbsolutePath());
			i.putExtra("killProcessOnExit", true);

			act.startActivity(i);
			// article anim
			act.overridePendingTransition(R.anim.pdf_av_show_in,
					R.anim.pdf_av_show_out);
			return true;
		} catch (Throwable e) {
			Log.e("PDF", "Error launching article", e);
			return false;
		}
	}

	/**
	 * Bookmark service interface, set on connect and cleared on disconnect. Every bookmark task
	 * returns false while it is null.
	 */
	MerkzettelInterface mService;

	ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Once connected, the bookmark button state for the page currently shown is refreshed.
			mService = MerkzettelInterface.MerkzettelStub.asInterface(service);

			int pos = mArticlePager.getCurrentItem();
			new MerkStatusTask().execute(pos);
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	protected void connectMerkService() {
		// Binds only when no interface is held yet, so a second call while connected does nothing.
		if (mService == null) {
			bindService(new Intent(this, MerkzettelService.class),
					mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	protected void disconnectMerkService() {
		try {
			// unbindService throws when the connection is not bound, so errors are ignored and the
			// interface is cleared either way.
			unbindService(mServiceConn);
		} catch (Throwable e) {
		}
		mService = null;
	}

	@Override
	public void onClick(View v) {

		if (v == mMerkBtn) {
			int pdfSelectedMediaIdx = mArticlePager.getCurrentItem();
			// The button state flips at once for feedback, and the background task then sets it to
			// what the service reports.
			if (mMerkBtn.isActivated()) {
				mMerkBtn.setActivated(false);
				new RemoveMerkTask().execute(pdfSelectedMediaIdx);
			} else {
				mMerkBtn.setActivated(true);
				new AddMerkTask().execute(pdfSelectedMediaIdx);
			}
			return;
		}

		// show share option
		else if (v == mShareBtn) {

			try {

				int mediaIdx = mArticlePager.getCurrentItem();
				ArticleMedia aMedia = (ArticleMedia) this.mArticles.get(mediaIdx);
				// Plain text is the article body plus the mail footer. HTML is added only when a
				// rendered page exists. The subject is "title, publisher, dd.MM.yy" with newlines
				// removed, then trimmed. Any failure, including no mail app, shows the
				// no-email-app dialog.
				String msgText = aMedia.getJson().getString("body")
						+ getString(R.string.sendArticleMailFooter);
				HtmlTemplate.RenderedPage r = getArticleJsonLoader()
						.getRendered(aMedia);
				String htmlText = null;
				if (r != null) {
					htmlText = r.getHtml(false)
							+ getString(R.string.sendArticleMailFooter);
				}
				String subjectText = (aMedia.getField("title")
						+ ", " + mPublisherName + ", "
						+ mShareArticleSubjectSdf.format(this.getPdfReleaseDate())).replace("\n", "");

                ShareUtils.shareByMail(this, subjectText.trim(), msgText, htmlText);
            } catch (Throwable e) {
                showMsgOkDialog(
                        0,
                        R.string.noEmailAppFound,
                        R.string.ok, null);
            }
        }

		else if (v == mPrintBtn) {

			// Printing needs the current article fragment and its WebView; without either, the
			// click does nothing.
			if (null != mCurrArticleFragment) {
				WebView mWebView = mCurrArticleFragment.getWebView();
				if (null != mWebView) {
					try {
						// The monitor service is started before the print job is handed to the
						// PrintManager with default attributes.
						startService(new Intent(this, PrintJobMonitorService.class));
						PrintManager printManager = (PrintManager) this
								.getSystemService(Context.PRINT_SERVICE);
						String jobName = "print ePaper...";
						PrintDocumentAdapter printAdapter = mWebView
								.createPrintDocumentAdapter();
						printManager.print(jobName, printAdapter,
								new PrintAttributes.Builder().build());
					} catch (Exception e) {
					}
				}
			}
		}

		// show tts overlay
		else if (v == mSpeechBtn) {
			// Opening the overlay also toggles playback, so a first press starts reading the
			// current article.
			this.speechContainer.setVisibility(View.VISIBLE);
			ttsPlayButtonClicked(false);
		}

		else if (v == pdfArticleSpeechCloseBtn) {

			// Resets the current utterance before hiding the overlay.
			this.tts.getCurrent().reset();
			this.speechContainer.setVisibility(View.GONE);
			return;
		}

		else if (v == this.speechPlayBtn) {
			ttsPlayButtonClicked(false);
		}

		else if (v == this.speechSkipBack) {
			ttsSkipBackButtonClicked();
		}

		else if (v == this.speechSkipForward) {
			ttsSkipForwardButtonClicked();
		}

		else if (v == this.speechBackArticleBtn) {
			// At the first article the index stays 0 and playNextArticle stays false, so the pager
			// is set to the same item and nothing new is read.
			if (this.mSelectedArticleIdx > 0) {
				this.mSelectedArticleIdx--;
				this.playNextArticle = true;
			}
			this.mPager.setCurrentItem(this.mSelectedArticleIdx);
			return;
		}

		else if (v == this.speechNextArticleBtn) {
			// Moves on only when not at the last article. The pager is set to the index either
			// way.
			if(this.mSelectedArticleIdx < this.mAdapter.getCount() - 1) {
				this.mSelectedArticleIdx++;
				this.playNextArticle = true;
			}
			this.mPager.setCurrentItem(this.mSelectedArticleIdx);
			return;
		}

	}
	/**
	 * Set by the speech article buttons and consumed by the next onPageSelected.
	 */
	boolean playNextArticle = false;

	private void ttsSkipBackButtonClicked(){
        TtsEngine.Utterance mTtsEngine = this.tts.getCurrent();
        mTtsEngine.pause();
    }

	private void ttsSkipForwardButtonClicked(){
        TtsEngine.Utterance mTtsEngine = this.tts.getCurrent();
        mTtsEngine.skipNext();
    }
	

	/**
	 * Acts as play/pause. When fromStart is true, or when there is no current utterance, it builds
	 * text from the title, subtitle and body and speaks it. Otherwise it stops a playing
	 * utterance, or starts a stopped one again.
	 */
	private void ttsPlayButtonClicked(boolean fromStart) {
		if (this.tts == null) {
			return;
		}
		// not playing, we need a new thing to play
		if (this.tts.getCurrent() == null || (fromStart == true) ) {

			// The text is assembled as title and subtitle (each followed by a newline, when
			// present) and then the body. A JSON error leaves whatever was collected up to that
			// point.
			int pdfSelectedMediaIdx = mArticlePager.getCurrentItem();
			ArticleMedia aMedia = (ArticleMedia) this.mArticles
					.get(pdfSelectedMediaIdx);

			String plain_text = "";

			try {
				if (aMedia.getField("title") != null) {
					plain_text += FileSizeFormat.toPlainText(aMedia
							.getField("title")) + "\n";
				}
				if (aMedia.getField("subtitle") != null) {
					plain_text += FileSizeFormat.toPlainText(aMedia
							.getField("subtitle")) + "\n";
				}
				plain_text += FileSizeFormat.toPlainText(aMedia
						.getJson().getString("body"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Any earlier utterance is stopped before the new one is queued; the media id serves
			// as the utterance id.
			if (this.tts.getCurrent() != null) {
				this.tts.stopSpeaking();
			}

			this.tts.speak(plain_text, String.valueOf(aMedia.getId()));

			this.speechProgressBar.setProgress(0);
		} else {
			if (this.tts.getCurrent().isPlaying()) {
				this.tts.getCurrent().stop();
				return;
			}
		}
		// Reached after a new utterance is queued, or when the current one was not playing; either
		// way playback starts.
		this.tts.getCurrent().start();
	}

	/**
	 * Runs on a background thread. For passed-in articles, issue, group and date come from the
	 * Article; otherwise they come from the PDF. Long.MIN_VALUE stands for a missing date. The
	 * service result sets the button state.
	 */
	class AddMerkTask extends AsyncTask<Integer, Object, Object> {


		@Override
		protected Object doInBackground(Integer... params) {

			try {

                if (mService != null) {
					int idx = params[0];
					ArticleMedia aMedia = (ArticleMedia) mArticles
							.get(idx);
					int pgGroup = getPdfGroupId();
					long pgDate = getPdfReleaseDate() == null ? Long.MIN_VALUE
							: getPdfReleaseDate().getTime();
					int issueId = getPdfIssueId();

					if (articles != null) {
						Article a = articles.get(idx);
						issueId = a.getIssueId();
						pgGroup = a.getGroupId();
						pgDate = a.getDate() != null ? a.getDate().getTime()
								: Long.MIN_VALUE;
					}
					return mService.isSaved(aMedia.getMediaId().toString(),
							issueId, pgGroup, pgDate);
				}
			} catch (Throwable e) {
			}
			return false;
		}

		protected void onPostExecute(Object result) {
			Boolean res = (Boolean) result;
			mMerkBtn.setActivated(res);
			// The added toast is shown whatever the service returned.
			showToastDialog(0,
					R.string.pdf_merk_added, TOAST_TIMEOUT);
		}
	}

	/**
	 * Reports true when the article is no longer listed for its issue, so the button ends up
	 * activated only if the entry is still there after removal.
	 */
	class RemoveMerkTask extends AsyncTask<Integer, Object, Object> {

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				if (mService != null) {
					int idx = params[0];
					ArticleMedia aMedia = (ArticleMedia) mArticles
							.get(idx);
					int issueId = getPdfIssueId();
					if (articles != null) {
						Article a = articles.get(idx);
						issueId = a.getIssueId();
					}
					return !mService.isListed(aMedia.getMediaId()
							.toString(), issueId);
				}
			} catch (Throwable e) {
			}
			return false;
		}

		protected void onPostExecute(Object result) {
			Boolean res = (Boolean) result;
			mMerkBtn.setActivated(res);
			showToastDialog(0,
					R.string.pdf_merk_removed, TOAST_TIMEOUT);
		}
	}

	/**
	 * Reads whether the service holds this page's article, keyed by issue id, page id and media
	 * id, and sets the bookmark button to match. Errors and an unbound service yield false.
	 */
	class MerkStatusTask extends AsyncTask<Integer, Object, Object> {

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				if (mService != null) {
					int idx = params[0];
					ArticleMedia aMedia = (ArticleMedia) mArticles
							.get(idx);
					int issueId = getPdfIssueId();

					if (articles != null) {
						Article a = articles.get(idx);
						issueId = a.getIssueId();
					}
					return mService.hasArticle(issueId,
							aMedia.getPageId(), aMedia.getId());
				}
			} catch (Throwable e) {
			}
			return false;
		}

		protected void onPostExecute(Object result) {
			Boolean res = (Boolean) result;
			mMerkBtn.setActivated(res);
		}
	}

	@Override
	protected void onPause() {
		if(this.tts != null) {
			this.tts.stopSpeaking();
			this.tts.shutdown();
			this.tts = null;
			if(this.speechContainer.getVisibility() == View.VISIBLE){
				this.speechContainer.setVisibility(View.GONE);
			}

			if(this.mSpeechBtn.isActivated()){
				this.mSpeechBtn.setActivated(false);
			}
		}

		FeedbackInfo.INSTANCE.onApplicationPause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Registers for the four speech events handled in uiEvent. When an engine already exists,
		// the overlay is shown again.
		super.onResume();
		EventBus.register("evTtsInitDone", this);
		EventBus.register("evTtsSynthetizerPlaybackStarted", this);
		EventBus.register("evTtsSynthetizerPlaybackStopped", this);
		EventBus.register("evTtsSynthetizerPlaybackFinishedUtterance", this);
		if (this.tts == null) {
			// The returned speaker is not kept; this.tts is set only when the evTtsInitDone event
			// arrives.
			TtsEngine.create(getApplicationContext(), "DEU").init();
		} else {
			// resume tts
			this.speechContainer.setVisibility(View.VISIBLE);
		}

		FeedbackInfo.INSTANCE.onApplicationResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with onStop so the bookmark service is bound only while the activity is started.
		connectMerkService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		disconnectMerkService();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The following page selection will keep speech running; see onPageSelected.
		resetTTS = false;
	}

	@Override
	public boolean uiEvent(String evName, Object param) {
		if (!this.isResumedAux()) {
			return false;
		}
		if (evName.equals("evTtsInitDone")) {
			if (param != null) {
				this.tts = (TtsEngine) param;
				this.mSpeechBtn.setVisibility(View.VISIBLE);
			} else {
				this.tts = null;
				this.mSpeechBtn.setVisibility(View.GONE);
			}
			return true;
		} else if (evName.equals("evTtsSynthetizerPlaybackStarted")) {
			this.mSpeechBtn.setActivated(true);
			this.speechPlayBtn.setActivated(true);
			return true;
		} else if (evName.equals("evTtsSynthetizerPlaybackStopped")) {
			this.mSpeechBtn.setActivated(false);
			this.speechPlayBtn.setActivated(false);
			// A stop can arrive after the current utterance is gone, and in that case the progress
			// bar is left unchanged.
			if(this.tts.getCurrent() == null){
				return true;
			}
			this.speechProgressBar.setProgress(this.tts.getCurrent().getProgress());

		} else if (evName.equals("evTtsSynthetizerPlaybackFinishedUtterance")) {
			if(this.tts.getCurrent() == null){
				return true;
			}
			this.speechProgressBar.setProgress(this.tts.getCurrent().getProgress());

		}
		return true;
	}

	/**
	 * Tracks passed-in articles, using the tracker's articleId as an index into articles. An empty
	 * list, or an index that fails, returns 0, "-1" or "" as the fallback. The title is the
	 * article id as text; section and category are read from the "resort" and "title" content
	 * fields.
	 */
	class XmlArticleTimeTracker extends ArticleTracker {
		@Override
		public int getIssueId(int articleId) {
			if (articles != null && !articles.isEmpty()) {
				try {
					return articles.get(articleId).getIssueId();
				} catch (Exception e) {
					return 0;
				}
			} else {
				return 0;
			}
		}

		@Override
		public String getTitle(int articleId) {
			if (articles != null && !articles.isEmpty()) {
				try {
					return articles.get(articleId).getArticleId() + "";
				} catch (Exception e) {
					return "-1";
				}
			} else {
				return "-1";
			}
		}

		@Override
		public String getSection(int articleId) {
			if (articles != null && !articles.isEmpty()) {
				try {
					return articles.get(articleId).getContent()
							.optString("resort", "");
				} catch (Exception e) {
					return "";
				}
			} else {
				return "";
			}
		}

		@Override
		public String getCategory(int articleId) {
			if (articles != null && !articles.isEmpty()) {
				try {
					return articles.get(articleId).getContent()
							.optString("title", "");
				} catch (Exception e) {
					return "";
				}
			} else {
				return "";
			}
		}
	}

	/**
	 * Created lazily by getTimeTracker, and only when passed-in articles exist.
	 */
	protected XmlArticleTimeTracker mXmlArticleTimeTracker;
	protected SearchResultProvider mPdfMediaItemArticleTimeTracker;
	protected NoopArticleTracker mDisabledArticleTimeTracker = new NoopArticleTracker();

	@Override
	public ArticleTracker getTimeTracker() {
		if (articles != null && !articles.isEmpty()) {
			if (mXmlArticleTimeTracker == null) {
				mXmlArticleTimeTracker = new XmlArticleTimeTracker();
			}
			return mXmlArticleTimeTracker;
		} else if (mArticles != null && !mArticles.isEmpty()) {
			if (mPdfMediaItemArticleTimeTracker == null) {
				mPdfMediaItemArticleTimeTracker = new SearchResultProvider(
						this.mArticles, PdfReaderActivity.get().getPdfIssueId());
			}
			return mPdfMediaItemArticleTimeTracker;
		} else {
			return mDisabledArticleTimeTracker;
		}
	}

	/**
	 * Two-digit year, used only in the share mail subject.
	 */
	SimpleDateFormat mShareArticleSubjectSdf = new SimpleDateFormat(
			"dd.MM.yy");
}
