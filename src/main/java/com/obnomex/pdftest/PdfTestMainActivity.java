/*
 * Sets the main layout and, on a fresh start only, places an ArchiveFragment in the main
 * container.
 */
package com.obnomex.pdftest;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import de.tortador.pnpdigital.R;

public class PdfTestMainActivity extends PdfTestActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pdftest_act_main);
    // A restored state returns here, so no second ArchiveFragment is added.
    if (savedInstanceState != null) return;

    FragmentTransaction ft = getSupportFragmentManager().h();
    ft.b(R.id.main_container, new ArchiveFragment());
    ft.h();
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
  }
}
