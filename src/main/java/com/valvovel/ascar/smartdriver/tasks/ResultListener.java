/*
 * Callback that receives a downloaded body, or null when the download failed.
 */
package com.valvovel.ascar.smartdriver.tasks;

public interface ResultListener {
	void onResult(String result);
}
