/*
 * Callback that receives a page file together with its page index and generation.
 */
package com.obnomex.pdf;

import java.io.File;

public interface PageFileListener {

	void onPageFile(File file, int pageIndex, int generation);
}
