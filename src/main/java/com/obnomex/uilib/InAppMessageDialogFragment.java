/*
 * Shows in-app messages in a dialog in one of two modes chosen by its arguments, which onCreate
 * reads and so must be set beforehand. With a non-empty pendingMessages list it pages through the
 * messages one by one, HTML ones in helloWebView and the rest as plain text. Prev/next buttons
 * appear when there are several, and the close button moves on to the next message or dismisses
 * after the last. Each shown message is reported to InappMessageManager. Without that list,
 * setupViews shows up to three fixed HTML strings (hello, update, eol), each in its own WebView,
 * switched by radio buttons. The static useWebViewClient flag picks how each WebView is
 * configured, and onStart applies the full-screen setting.
 */
package com.obnomex.uilib;

import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends P4PDialogFragment {
	
	protected static final String TAG = InAppMessageDialogFragment.class.getSimpleName();
	
	/**
	 * Static, so a change affects every WebView set up afterwards in any instance: true installs
	 * an InAppWebViewClient, false uses InappBrowserActivity.configureWebView.
	 */
	public static boolean useWebViewClient = false;

	public InAppMessageDialogFragment() {
		super();
	}
	
	/**
	 * Any layout with the ids looked up below; dialog_inappmessage_newsstyle gets different
	 * backgrounds and radio handling.
	 */
	protected int layoutResId;

	protected ArrayList<InappMessage> pendingMessages = null;
	
	protected WebView helloWebView;
	protected WebView updateWebView;
	protected WebView eolWebView;
	protected TextView plainTextView;
	protected View closeButton;
	protected View contentLayout;
	protected RadioButton helloRadio;
	protected RadioButton updateRadio;
	protected RadioButton eolRadio;
	
	protected View navigationBar;
	protected ImageButton previousButton;
	protected ImageButton nextButton;

	protected TextView pageIndicator; //text with: "1 / 3"
	
	/**
	 * Position in pendingMessages; only isValidIndex-checked moves change it.
	 */
	protected int currentIndex;
	protected String updateMessage;
	protected String helloMessage;
	protected String eolMessage;
	
	/**
	 * Stays null in radio mode, so markCurrentShown then passes a null message.
	 */
	protected InappMessage currentMessage = null;
	
	protected boolean fullScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments must be present; missing keys give Bundle defaults, which are 0, null or false
		// here.
		layoutResId = getArguments().getInt("dialogLayoutResId");
		this.pendingMessages = getArguments().getParcelableArrayList("pendingMessages");
		this.updateMessage = getArguments().getString("updateMessageString");
		this.helloMessage = getArguments().getString("helloMessageString");
		this.eolMessage = getArguments().getString("eolMessageString");
		this.fullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(layoutResId, container, false);
		
		// No pending messages means the radio mode built by setupViews.
		if(this.pendingMessages == null || this.pendingMessages.size() <= 0) {
			rootView = this.setupViews(rootView);
			return rootView;
		}
		
		contentLayout = rootView.findViewById(R.id.content);
		navigationBar = rootView.findViewById(R.id.navigationBar);
		closeButton = rootView.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(this.closeClickListener);
		
		helloWebView = (WebView)rootView.findViewById(R.id.helloWebView);
		// File access lets the loaded pages use local file URLs.
		helloWebView.getSettings().setAllowFileAccess(true);
		helloWebView.setVisibility(View.INVISIBLE);
		helloWebView.setTag(this);
		if(useWebViewClient) {
			helloWebView.setWebViewClient(new InAppWebViewClient(this));
		} else {
			InappBrowserActivity.configureWebView(helloWebView, null, true);
		}
		
		// In list mode only helloWebView shows content; this view and eolWebView are configured
		// but stay GONE.
		updateWebView = (WebView)rootView.findViewById(R.id.updateWebView);
		updateWebView.getSettings().setAllowFileAccess(true);
		if(useWebViewClient) {
			updateWebView.setWebViewClient(new InAppWebViewClient(this));
		} else {
			InappBrowserActivity.configureWebView(updateWebView, null, true);
		}
		updateWebView.setVisibility(View.GONE);
		updateWebView.setTag(this);
		
		eolWebView = (WebView)rootView.findViewById(R.id.eolWebView);
		eolWebView.getSettings().setAllowFileAccess(true);
		if(useWebViewClient) {
			eolWebView.setWebViewClient(new InAppWebViewClient(this));
		} else {
			InappBrowserActivity.configureWebView(eolWebView, null, true);
		}
		eolWebView.setVisibility(View.GONE);
		eolWebView.setTag(this);
		
		
		plainTextView = (TextView)rootView.findViewById(R.id.plainTextView);
		plainTextView.setVisibility(View.INVISIBLE);
		plainTextView.setMovementMethod(new ScrollingMovementMethod());
		
		//render the web views in software
		if(Build.VERSION.SDK_INT >= 11) {
			helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// Hides the content area, which is visible only in radio mode.
		contentLayout.setVisibility(View.GONE);
		// pageIndicator is assigned only here, and showCurrentMessage writes it only for more than
		// one message, so the two size checks must stay in step.
		if(this.pendingMessages != null && this.pendingMessages.size() > 1) {
			navigationBar.setVisibility(View.VISIBLE);
			previousButton = (ImageButton)rootView.findViewById(R.id.previousButton);
			previousButton.setOnClickListener(this.navClickListener);
			nextButton = (ImageButton)rootView.findViewById(R.id.nextButton);
			nextButton.setOnClickListener(this.navClickListener);
			pageIndicator = (TextView)rootView.findViewById(R.id.pageIndicatorText);
		} else
			navigationBar.setVisibility(View.INVISIBLE);
		
		this.currentIndex = 0;
		// The index was just reset to 0, so the first message is shown and reported as shown right
		// away.
		if(this.pendingMessages != null && this.pendingMessages.size() > 0) {
			this.currentMessage = this.pendingMessages.get(this.currentIndex);
			this.showCurrentMessage();
		}
		

		
		// The news-style layout uses DialogBG1 behind every WebView and all others use DialogBG2,
		// in both modes.
		if(layoutResId == R.layout.dialog_inappmessage_newsstyle) {
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG1));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG1));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG1));
		} else {
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG2));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG2));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG2));
		}
		
		return rootView;
	}
	
	/**
	 * Builds radio mode: each non-null message gets an enabled, visible radio and its own WebView,
	 * and every other radio is disabled and removed with GONE.
	 */
	private View setupViews(View parent) {
		this.contentLayout = parent.findViewById(R.id.content);
		this.navigationBar = parent.findViewById(R.id.navigationBar);
		this.contentLayout.setVisibility(View.VISIBLE);
		this.navigationBar.setVisibility(View.INVISIBLE);
		
		this.plainTextView = (TextView)parent.findViewById(R.id.plainTextView);
		this.plainTextView.setVisibility(View.GONE);
		
		this.closeButton = parent.findViewById(R.id.closeButton);
		this.closeButton.setOnClickListener(this.closeClickListener);
		
		this.helloRadio = (RadioButton)parent.findViewById(R.id.radioHello);
		this.helloRadio.setOnCheckedChangeListener(this.helloCheckListener);
		
		this.updateRadio = (RadioButton)parent.findViewById(R.id.radioUpdate);
		this.updateRadio.setOnCheckedChangeListener(this.updateCheckListener);
		
		this.eolRadio = (RadioButton)parent.findViewById(R.id.radioEol);
		this.eolRadio.setOnCheckedChangeListener(this.eolCheckListener);
		
		this.helloWebView = (WebView)parent.findViewById(R.id.helloWebView);
		this.helloWebView.setVisibility(View.INVISIBLE);
		this.helloWebView.setTag(this);
		if(useWebViewClient) {
			this.helloWebView.setWebViewClient(new InAppWebViewClient(this));
		} else {
			InappBrowserActivity.configureWebView(helloWebView, null, true);
		}
		this.updateWebView = (WebView)parent.findViewById(R.id.updateWebView);
		this.updateWebView.setVisibility(View.INVISIBLE);
		this.updateWebView.setTag(this);

		if(useWebViewClient) {
			this.updateWebView.setWebViewClient(new InAppWebViewClient(this));
		} else {
			InappBrowserActivity.configureWebView(updateWebView, null, true);
		}		
		this.eolWebView = (WebView)parent.findViewById(R.id.eolWebView);
		if(useWebViewClient) {
			this.eolWebView.setWebViewClient(new InAppWebViewClient(this));
		} else {
			InappBrowserActivity.configureWebView(this.eolWebView, null, true);
		}			
		this.eolWebView.setVisibility(View.INVISIBLE);
		this.eolWebView.setTag(this);
		

		
		//render the web views in software
		if(Build.VERSION.SDK_INT >= 11) {
			this.helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// The first non-null message in the order hello, update, eol is checked and made visible
		// at start. Example: with hello null and update set, update starts checked.
		if(this.helloMessage == null)
			this.helloRadio.setEnabled(false);
		else {
			this.helloRadio.setChecked(true);
			this.helloWebView.setVisibility(View.VISIBLE);
		}
		
		if(this.updateMessage == null)
			this.updateRadio.setEnabled(false);
		else {
			if(this.helloMessage == null) {
				this.updateRadio.setChecked(true);
				this.updateWebView.setVisibility(View.VISIBLE);
			}
		}
		
		if(this.eolMessage == null)
			this.eolRadio.setEnabled(false);
		else {
			if(this.helloMessage == null && this.updateMessage == null) {
				this.eolRadio.setChecked(true);
				this.eolWebView.setVisibility(View.VISIBLE);
			}
		}
		
		// Collects radios in display order so the backgrounds below can be given by position; at
		// most three are added.
		ArrayList<RadioButton> visibleRadios = new ArrayList<RadioButton>(5);
		//hide radio buttons which are not going to be rendered
		if(this.helloMessage == null)
			this.helloRadio.setVisibility(View.GONE);
		else {
			try {
				// The HTML goes to loadData as base64 so that characters such as '#' or '%' are
				// not read as URL syntax.
				String content = Base64.encodeToString(this.helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.helloWebView.loadData(content, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			visibleRadios.add(this.helloRadio);
		}
		
		if(this.updateMessage == null)
			this.updateRadio.setVisibility(View.GONE);
		else {
			try {
				String content = Base64.encodeToString(this.updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.updateWebView.loadData(content, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			visibleRadios.add(this.updateRadio);
		}
		
		if(this.eolMessage == null)
			this.eolRadio.setVisibility(View.GONE);
		else {
			try {
				String content = Base64.encodeToString(this.eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.eolWebView.loadData(content, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			 visibleRadios.add(this.eolRadio);
		}
		
		
		// News style drops the navigation bar and hides a lone radio, since one choice needs no
		// switch.
		if(layoutResId == R.layout.dialog_inappmessage_newsstyle) {
			this.navigationBar.setVisibility(View.GONE);
			
			if(visibleRadios.size() == 1) {
				visibleRadios.get(0).setVisibility(View.INVISIBLE);
			}
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG1));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG1));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG1));
		} else {
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG2));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG2));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.DialogBG2));
			
			// A single radio is hidden with INVISIBLE, which keeps its space; two or three get
			// left, middle and right segment backgrounds so they look like one control, and zero
			// needs nothing.
			switch(visibleRadios.size()) {
			case 1:
				visibleRadios.get(0).setVisibility(View.INVISIBLE);
				break;
			case 2:
				visibleRadios.get(0).setBackgroundResource(R.drawable.segbutton_left);
				visibleRadios.get(1).setBackgroundResource(R.drawable.segbutton_right);
				break;
			case 3:
				visibleRadios.get(0).setBackgroundResource(R.drawable.segbutton_left);
				visibleRadios.get(1).setBackgroundResource(R.drawable.segbutton_middle);
				visibleRadios.get(2).setBackgroundResource(R.drawable.segbutton_right);
				break;
			}
		}
		
		return parent;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// No dialog exists when the fragment is shown as an ordinary view, so there is no window
		// to size.
		if(this.getDialog() == null)
			return;
		
		if(this.fullScreen) {
			// Done in onStart because the dialog window is sized only after it is created.
			this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
	}
	
	/**
	 * False when there is no list; otherwise the index must lie in 0 to size - 1.
	 */
	protected final boolean isValidIndex(int index) {
		if(this.pendingMessages == null)
			return false;
		else
			return(index >= 0  && index < this.pendingMessages.size());
	}
	
	/**
	 * Requires currentMessage to be set from pendingMessages at currentIndex; it returns silently
	 * when that is null.
	 */
	protected final void showCurrentMessage() {
		if(this.currentMessage == null)
			return;
		
		if(this.pendingMessages.size() > 1) {
			// One-based page text. Example: index 1 of 3 messages gives "2 / 3".
			this.pageIndicator.setText((currentIndex + 1) + " / " + this.pendingMessages.size());
		}
		
		// HTML messages load their URL into helloWebView, with the content itself used as the URL
		// when no URL is given; other types show their content in plainTextView.
		if(this.currentMessage.getType().equals("HTML")) {
			this.plainTextView.setVisibility(View.INVISIBLE);
			this.helloWebView.setVisibility(View.VISIBLE);
			try {
				String url = this.currentMessage.getUrl();
				if(url == null)
					url = this.currentMessage.getContent();
				
				this.helloWebView.loadUrl(url);
				// The message counts as shown only once loadUrl returns without an exception; a
				// failure skips the report.
				this.markCurrentShown();
			} catch(Exception e) {
			}
		} else {
			try {
				this.plainTextView.setVisibility(View.VISIBLE);
				this.helloWebView.setVisibility(View.INVISIBLE);
				this.plainTextView.setText(this.currentMessage.getContent());
				this.markCurrentShown();
			} catch(Exception e) {
			}
		}
		
	}
	
	protected View.OnClickListener closeClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Reports the current message before moving on, so the last message is reported even
			// when the dialog closes.
			if(v == closeButton) {
				//choose the appropriate call back method from the indexed list of inapp messages
				
				markCurrentShown();
				
				// go to next message or close dialog if all messages were shown
				if(pendingMessages != null && pendingMessages.size() > 0) {
					// Past the last index the dialog closes. Example: with 3 messages at index 2,
					// index 3 is invalid, so it dismisses.
					currentIndex++;
					if(isValidIndex(currentIndex)) {
						currentMessage = pendingMessages.get(currentIndex);
						showCurrentMessage();
					} else {
						// dismissAllowingStateLoss works even after the activity has saved its
						// state.
						dismissAllowingStateLoss();
					}
				} else {
					dismissAllowingStateLoss();
				}
				
			}
		}
	};
	
	private void markCurrentShown() {
		InappMessageManager.getInstance().onMessageShown(null, this.currentMessage);
	}
	
	/**
	 * Each radio only shows its own WebView when checked and hides it with GONE when unchecked, so
	 * which page shows depends on which radio is checked.
	 */
	protected CompoundButton.OnCheckedChangeListener helloCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(isChecked)
				helloWebView.setVisibility(View.VISIBLE);
			else
				helloWebView.setVisibility(View.GONE);
		}};
	
	protected CompoundButton.OnCheckedChangeListener updateCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(isChecked)
				updateWebView.setVisibility(View.VISIBLE);
			else
				updateWebView.setVisibility(View.GONE);
		}};
		
	protected CompoundButton.OnCheckedChangeListener eolCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(isChecked)
				eolWebView.setVisibility(View.VISIBLE);
			else
				eolWebView.setVisibility(View.GONE);
		}};
	
		
	protected final View.OnClickListener navClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Previous on the first message and next on the last do nothing.
			if(v == previousButton) {
				// The index changes only when the new index is in range, so it stays between 0 and
				// size - 1.
				if(isValidIndex(currentIndex - 1)) {
					currentIndex--;
					currentMessage = pendingMessages.get(currentIndex);
					showCurrentMessage();
				}
			} else if(v == nextButton) {
				if(isValidIndex(currentIndex + 1)) {
					currentIndex++;
					currentMessage = pendingMessages.get(currentIndex);
					showCurrentMessage();
				}
			}
		}
	};
	
}
