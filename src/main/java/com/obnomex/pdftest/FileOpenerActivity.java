/*
 * Shows the path from the launching intent's data URI and, when the open button is tapped, starts
 * the PDF reader on that file with both zoom settings, media enabled and the path as title.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnomex.pdf.PdfConfig;

import de.tortador.pnpdigital.R;

import java.io.File;

public class FileOpenerActivity extends Activity {

	private TextView pathTextView;
	private CheckBox portraitZoomCheckBox;
	private CheckBox landscapeZoomCheckBox;
	private Button openButton;

	private File file;
	
	/**
	 * Reads both check boxes at click time, so their current ticks are used; file is set in
	 * onCreate before this listener is attached.
	 */
	private View.OnClickListener openClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final PdfConfig.ReaderIntentBuilder builder = PdfConfig.createIntentBuilder(
					FileOpenerActivity.this, file);
			builder.setPortrait50Zoom(portraitZoomCheckBox.isChecked());
			builder.setLandscape50Zoom(landscapeZoomCheckBox.isChecked());
			builder.setHasMedia(true);
			builder.setTitle(file.getAbsolutePath());
			builder.start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// Without an intent or a data URI, onCreate returns before any layout or listener is set.
		if (intent == null) {
			return;
		}

		final Uri dataUri = intent.getData();
		if (dataUri == null) {
			return;
		}

		// Only the URI's path part is used; its scheme and host are dropped.
		file = new File(dataUri.getPath()); // extract only file

		setContentView(R.layout.file_opener_main);

		pathTextView = (TextView) findViewById(R.id.filePathTextView);
		pathTextView.setText(file.getAbsolutePath());

		openButton = (Button) findViewById(R.id.openButton);
		openButton.setOnClickListener(openClickListener);

		landscapeZoomCheckBox = (CheckBox) findViewById(R.id.pdfLandscape50ZoomCheckBox);
		portraitZoomCheckBox = (CheckBox) findViewById(R.id.pdfPortrait50ZoomCheckBox);
	}
}
