/*
 * Shared constants: a port number, a cache folder path, two extra-key names, broadcast permission
 * and action strings, and the text that marks HTTP requests, header ends and responses.
 */
package com.brirelix.suur.utils;

import android.os.Environment;

import java.io.File;

public interface Config {
	public static final int PORT = 9090;
	/**
	 * Computed once, when the interface is first initialized, from the external storage root,
	 * giving <root>/MusicPlayer/cache with the platform separator.
	 */
	public static final String CACHEDIR_DEFAULT = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "MusicPlayer"
			+ File.separator + "cache"; // 缓存文件夹
	public static final String KEY_URL = "url";
	public static final String KEY_ACTION = "action";
	public static final String NAME_SP_DEFAULT = "cache"; // 缓存文件名

	public static final String PERMISSION_PLAYER = "com.wangli.broadcast";
	public static final String ACTION_STOP = "com.wangli.stop";
	public static final String ACTION_START = "com.wangli.start";
	public static final String ACTION_PAUSE = "com.wangli.pause";

	public static final String HTTP_REQUEST_BEGIN = "GET ";
	public static final String HTTP_HEADER_END = "\r\n\r\n";

	public static final String HTTP_RESPONSE_BEGIN = "HTTP/";
}
