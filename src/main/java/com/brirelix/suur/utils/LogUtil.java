/*
 * Builds and writes one debug log line describing an AJAX callback's response, status and URL.
 */
package com.brirelix.suur.utils;

import android.util.Log;

import com.androidquery.callback.AjaxStatus;

public class LogUtil
{
	public static void logAjax(final String tag, final String url, final AjaxStatus status, final String response)
	{
		final StringBuilder logBuilder = new StringBuilder();
		// The error segment is added only when getError() is non-null.
		logBuilder.append("Ajax response \"").append(response).append("\" status: ").append(status.getCode())
				.append(status.getError() != null ? " error: " + status.getError() : "").append(" message: ")
				.append(status.getMessage()).append(" url: ").append(url);
		
		Log.d(tag, logBuilder.toString());
	}
}
