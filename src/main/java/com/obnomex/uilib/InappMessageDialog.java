/*
 * Shows in-app content in a dialog whose layout, messages and strings all come from fragment
 * arguments read in onCreate. When the "pendingMessages" list is non-empty, onCreateView builds a
 * list mode: the first message is shown, left and right toolbar buttons step currentIndex through
 * the list, and showCurrentMessage renders each message and reports it to InappMessageManager.
 * Otherwise it builds a tab mode, where up to three radio buttons switch between web views loaded
 * with the hello, update and eol HTML strings. onStart can stretch the dialog window to full
 * screen.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import de.tortador.pnpdigital.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InappMessageDialog extends P4PDialogFragment {
	/**
	 * Layout inflated by onCreateView, read from the "dialogLayoutResId" argument;
	 * R.layout.in_app_message_dialog2 selects transparent web view backgrounds, and in tab mode it
	 * also removes the toolbar.
	 */
	protected int dialogLayoutResId;
	/**
	 * Position of currentMessage within pendingMessages; it starts at 0 and isValidIndex keeps it
	 * in range, so navigation stops at either end rather than wrapping.
	 */
	protected int currentIndex;
	
	protected View topLayout;
	protected View closeButton;
	protected WebView helloWebView;
	protected WebView updateWebView;
	protected WebView eolWebView;
	protected RadioButton helloButton;
	protected RadioButton updateButton;
	protected RadioButton eolButton;
	protected TextView messageText;
	
	// Note: only used when there is more than one pending message
	protected TextView toolbarCountText;
	protected ImageButton toolbarLeftButton;
	protected ImageButton toolbarRightButton;
	protected View toolbarLayout;
	
	// Note: can be null or empty if there are no messages pending
	protected ArrayList<InappMessage> pendingMessages = null;
	/**
	 * Message on display; it stays null in tab mode, where showCurrentMessage does nothing.
	 */
	protected InappMessage currentMessage = null;
	
	
	/**
	 * HTML for the three tabs; a null string disables and hides its radio button and leaves its
	 * web view without content.
	 */
	protected String helloMessageString;
	protected String updateMessageString;
	protected String eolMessageString;
	
	/**
	 * Read from the "shouldDialogBeFullScreen" argument; when true, onStart sizes the window to
	 * match its parent in both directions.
	 */
	protected boolean fullScreen = false;
	
	
	protected View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InappMessageDialog.this.dismiss();
		}
	};
	
	
	/**
	 * Example: with three pending messages, index 2 is valid while -1 and 3 are not; a null list
	 * makes every index invalid.
	 */
	protected boolean isValidIndex(int index) {
		if (pendingMessages == null) {
			return false;
		}
		
		if ((index < 0) || (index >= pendingMessages.size())) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Passes null as the first argument; showCurrentMessage calls this on every display, so
	 * stepping back to an earlier message reports it again.
	 */
	protected void reportMessageShown() {
		InappMessageManager.getInstance().display(null, currentMessage);
	}
	
	
	/**
	 * Renders currentMessage in list mode, updates the counter and then reports the message as
	 * shown; any exception while loading or reporting ends the method quietly, and a failure while
	 * loading also skips the report.
	 */
	protected void showCurrentMessage() {
		if (currentMessage == null) {
			return;
		}
		
		// Sets the text next to the navigation buttons, with current message number and total number of messages.
		if (pendingMessages.size() > 1) {
			// Example: currentIndex 1 with three messages gives "2 / 3"; the size check matters
			// because toolbarCountText is only looked up when there are at least two messages.
			toolbarCountText.setText((currentIndex + 1) + " / " + pendingMessages.size());
		}
		
		// Loads and displays the message
		if (currentMessage.getType().equals("HTML")) {
			// Only a type exactly equal to "HTML" uses a web view, and list mode always reuses
			// helloWebView for it while updateWebView and eolWebView stay gone.
			messageText.setVisibility(View.INVISIBLE);
			helloWebView.setVisibility(View.VISIBLE);
			
			try {
				String postURL;
				String url = currentMessage.getIndexUrl();
				
				if (url == null) {	// Text is URL
					postURL = currentMessage.getText();
				} else {				// indexUrl is URL
					postURL = url;
				}
				helloWebView.loadUrl(postURL);
				
			} catch (Exception e) {
				return;
			}
		} else {
			try {
				// Any other type is shown as plain text in the scrollable TextView, with the web
				// view hidden.
				messageText.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				messageText.setText(currentMessage.getText());
				
			} catch (Exception e) {
				return;
			}
		}
		
		try {
			reportMessageShown();
		} catch (Exception e) {
			return;
		}
	}
	
	
	/**
	 * Serves both toolbar arrows by comparing the clicked view by identity, then moves one step
	 * and re-renders. A step past either end, or a click from any other view, returns without
	 * re-rendering or reporting. Example: at index 0 the left arrow checks index -1, which is
	 * invalid, so nothing changes.
	 */
	protected final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == toolbarLeftButton) {
				if (!isValidIndex(currentIndex - 1))
					return;
				
				currentIndex -= 1;
				currentMessage = pendingMessages.get(currentIndex);
			} else if (v == toolbarRightButton) {
				if (!isValidIndex(currentIndex + 1))
					return;
				
				currentIndex += 1;
				currentMessage = pendingMessages.get(currentIndex);
			} else {
				return;
			}
			
			showCurrentMessage();
		}
	};
	
	
	/**
	 * Each tab listener acts only when its button becomes checked, showing its own web view and
	 * making the other two invisible; unchecking does nothing, and these listeners are attached
	 * only in tab mode.
	 */
	protected CompoundButton.OnCheckedChangeListener helloCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			if (isChecked) {
				helloWebView.setVisibility(View.VISIBLE);
				updateWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	protected CompoundButton.OnCheckedChangeListener updateCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			if (isChecked) {
				updateWebView.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	protected CompoundButton.OnCheckedChangeListener eolCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			if (isChecked) {
				updateWebView.setVisibility(View.INVISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	
	/**
	 * Copies every setting from the arguments before onCreateView, which depends on them; the
	 * arguments bundle must be present. Missing strings come back null and take the disabled-tab
	 * path, and a missing "pendingMessages" list selects tab mode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.dialogLayoutResId = getArguments().getInt("dialogLayoutResId");
		this.pendingMessages = getArguments().getParcelableArrayList("pendingMessages");
		this.updateMessageString = getArguments().getString("updateMessageString");
		this.helloMessageString = getArguments().getString("helloMessageString");
		this.eolMessageString = getArguments().getString("eolMessageString");
		this.fullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
	}
	
	
	/**
	 * Runs on each start, so the full-screen size is applied again whenever the dialog is started;
	 * without an attached Dialog it returns early.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		Dialog d = getDialog();
		if (d == null) {
			return;
		}
		
		if (fullScreen) {
			d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
		}
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching to the container; at least one pending message selects list
		// mode, otherwise tab mode, and the chosen layout must provide every view id that mode
		// looks up, since the calls on them assume they exist.
		final View view = inflater.inflate(dialogLayoutResId, container, false);
		
		// Normal messages
		if (pendingMessages != null && pendingMessages.size() > 0) {
			topLayout = view.findViewById(R.id.HelloMessageDialog_TopLayout);
			toolbarLayout = view.findViewById(R.id.InAppMsgToolbarLayout);
			
			closeButton = view.findViewById(R.id.HelloMessageDialog_CloseButton);
			closeButton.setOnClickListener(closeClickListener);
			
			helloWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_HelloWebView);
			// File access is enabled for the web views only in list mode; tab mode loads its HTML
			// directly from strings.
			helloWebView.getSettings().setAllowFileAccess(true);
			helloWebView.setVisibility(View.INVISIBLE);
			helloWebView.setTag(this);
			
			// Each WebView is tagged with this dialog, presumably so configureWebView's handlers can
			// reach it.
			InappBrowserActivity.configureWebView(helloWebView, null, true);
			
			updateWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_UpdateWebView);
			updateWebView.getSettings().setAllowFileAccess(true);
			
			InappBrowserActivity.configureWebView(updateWebView, null, true);
			// In list mode only helloWebView is ever shown; the other two are removed from the
			// layout with GONE.
			updateWebView.setVisibility(View.GONE);
			updateWebView.setTag(this);
			
			eolWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_EOLWebView);
			eolWebView.getSettings().setAllowFileAccess(true);
			
			InappBrowserActivity.configureWebView(eolWebView, null, true);
			eolWebView.setVisibility(View.GONE);
			eolWebView.setTag(this);
			
			messageText = (TextView) view.findViewById(R.id.inAppMsgTxt);
			// Starts hidden; showCurrentMessage makes either this text or helloWebView visible,
			// depending on the message type.
			messageText.setVisibility(View.INVISIBLE);
			
			// Make it so that text can scroll inside the TextView
			messageText.setMovementMethod(new ScrollingMovementMethod());
			
			helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			// No Hello/Update/EOL buttons in normal messages mode
			topLayout.setVisibility(View.GONE);
			
			// With exactly one message, the toolbar stays invisible and its buttons and counter
			// are never looked up, so those fields remain null; INVISIBLE rather than GONE keeps
			// its space in the layout.
			if (pendingMessages == null || pendingMessages.size() <= 1) {
				// Pending messages <= 1 so no navigation toolbar needed
				toolbarLayout.setVisibility(View.INVISIBLE);
			} else {
				// Pending messages > 1
				toolbarLayout.setVisibility(View.VISIBLE);
				
				toolbarLeftButton = (ImageButton) view.findViewById(R.id.InAppMsgToolbarBtnLeft);
				toolbarLeftButton.setOnClickListener(toolbarClickListener);
				
				toolbarRightButton = (ImageButton) view.findViewById(R.id.InAppMsgToolbarBtnRight);
				toolbarRightButton.setOnClickListener(toolbarClickListener);
				
				toolbarCountText = (TextView) view.findViewById(R.id.InAppMsgToolbarCountTxt);
			}
			
			// Reset to the first message each time the view is created.
			currentIndex = 0;
			
			// Loads and displays first pendingMessages item in dialog
			if (pendingMessages != null && pendingMessages.size() > 0) {
				currentMessage = pendingMessages.get(currentIndex);
				showCurrentMessage();
			}
			
			// WebView background is transparent for in_app_message_dialog2, white otherwise
			if (dialogLayoutResId == R.layout.in_app_message_dialog2) {
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			} else {
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
			}
		} else {
			// Hello, Update, and EOL messages
			topLayout = view.findViewById(R.id.HelloMessageDialog_TopLayout);
			toolbarLayout = view.findViewById(R.id.InAppMsgToolbarLayout);
			
			// Hello/Update/EOL buttons shown, no navigation toolbar
			topLayout.setVisibility(View.VISIBLE);
			toolbarLayout.setVisibility(View.INVISIBLE);
			
			// Not used in Hello/Update/EOL mode
			messageText = (TextView) view.findViewById(R.id.inAppMsgTxt);
			messageText.setVisibility(View.GONE);
			
			closeButton = view.findViewById(R.id.HelloMessageDialog_CloseButton);
			closeButton.setOnClickListener(closeClickListener);
			
			// Radio buttons and their listeners exist only in this mode; the listeners are
			// attached before setChecked below, so checking a button also runs its visibility
			// switch.
			helloButton = (RadioButton) view.findViewById(R.id.HelloMessageDialog_HelloButton);
			helloButton.setOnCheckedChangeListener(helloCheckedListener);
			
			updateButton = (RadioButton) view.findViewById(R.id.HelloMessageDialog_UpdateButton);
			updateButton.setOnCheckedChangeListener(updateCheckedListener);
			
			eolButton = (RadioButton) view.findViewById(R.id.HelloMessageDialog_EOLButton);
			eolButton.setOnCheckedChangeListener(eolCheckedListener);
			
			helloWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_HelloWebView);
			helloWebView.setVisibility(View.INVISIBLE);
			helloWebView.setTag(this);
			
			InappBrowserActivity.configureWebView(helloWebView, null, true);
			
			updateWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_UpdateWebView);
			updateWebView.setVisibility(View.INVISIBLE);
			updateWebView.setTag(this);
			
			InappBrowserActivity.configureWebView(updateWebView, null, true);
			
			eolWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_EOLWebView);
			eolWebView.setVisibility(View.INVISIBLE);
			eolWebView.setTag(this);
			
			InappBrowserActivity.configureWebView(eolWebView, null, true);
			
			helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			// Checks the first tab with content, in the order hello, update, eol, and disables the
			// button of any null string. Example: with hello null and update and eol set, hello is
			// disabled, update is checked and shown, and eol stays enabled but unchecked.
			if (helloMessageString == null) {
				helloButton.setEnabled(false);
			} else {
				helloButton.setChecked(true);
				helloWebView.setVisibility(View.VISIBLE);
			}
			
			if (updateMessageString == null) {
				updateButton.setEnabled(false);
			} else if (helloMessageString == null) {
				updateButton.setChecked(true);
				updateWebView.setVisibility(View.VISIBLE);
			}
			
			if (eolMessageString == null) {
				eolButton.setEnabled(false);
			} else if ((helloMessageString == null) && (updateMessageString == null)) {
				eolButton.setChecked(true);
				eolWebView.setVisibility(View.VISIBLE);
			}
			
			// Collects, in hello, update, eol order, the buttons whose string is non-null; their
			// count and order drive the button styling below.
			ArrayList<RadioButton> availableButtons = new ArrayList<RadioButton>(5);
			
			if (helloMessageString == null) {
				helloButton.setVisibility(View.GONE);
			} else {
				// Base64 lets loadData take the HTML without percent-escaping characters such as
				// '#' and '%', and the charset in the MIME type makes the decoded bytes read as
				// UTF-8.
				byte[] htmlData = null;
				try {
					htmlData = helloMessageString.getBytes("UTF-8");
					String headerString = Base64.encodeToString(htmlData, Base64.DEFAULT);
					helloWebView.loadData(headerString, "text/html; charset=utf-8", "base64");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every Java platform must support, so this catch only
					// satisfies the checked exception; the button is added either way.
					e.printStackTrace();
				}
				availableButtons.add(helloButton);
			}
			
			if (updateMessageString == null) {
				updateButton.setVisibility(View.GONE);
			} else {
				byte[] htmlData = null;
				try {
					htmlData = updateMessageString.getBytes("UTF-8");
					String headerString = Base64.encodeToString(htmlData, Base64.DEFAULT);
					updateWebView.loadData(headerString, "text/html; charset=utf-8", "base64");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				availableButtons.add(updateButton);
			}
			
			if (eolMessageString == null) {
				eolButton.setVisibility(View.GONE);
			} else {
				byte[] htmlData = null;
				try {
					htmlData = eolMessageString.getBytes("UTF-8");
					String headerString = Base64.encodeToString(htmlData, Base64.DEFAULT);
					eolWebView.loadData(headerString, "text/html; charset=utf-8", "base64");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				availableButtons.add(eolButton);
			}
			
			// WebView background is transparent for in_app_message_dialog2, white otherwise
			if (dialogLayoutResId == R.layout.in_app_message_dialog2) {
				// In this layout the toolbar is removed entirely, and a lone tab button is hidden
				// but keeps its space.
				toolbarLayout.setVisibility(View.GONE);
				
				if (availableButtons.size() == 1) {
					availableButtons.get(0).setVisibility(View.INVISIBLE);
				}
				
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			} else {
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				
				// Gives the visible buttons segmented backgrounds by position. Example: with only
				// hello and eol, hello gets the left drawable and eol the right one; with no
				// strings at all, nothing is styled and no web view is visible.
				switch (availableButtons.size()) {
					case 1:
						availableButtons.get(0).setVisibility(View.INVISIBLE);
						break;
					
					case 2:
						availableButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
						availableButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
						break;
					
					case 3:
						availableButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
						availableButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
						availableButtons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
						break;
					
					default:
						break;
				}
			}
		}
		
		return view;
	}
}
