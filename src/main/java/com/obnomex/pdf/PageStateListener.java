/*
 * Callback told when a page's tile result changes, with a flag for thumbnail rendering.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.TileManager.TileResult;

public interface PageStateListener {


	void onPageStateChanged(TileResult data, boolean thumbRendering);


}
