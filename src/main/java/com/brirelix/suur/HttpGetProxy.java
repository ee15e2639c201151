/*
 * A local HTTP proxy on the loopback address that lets a player fetch a remote GET resource
 * through it while the response body is copied into a cache file. getLocalURL must run first,
 * because it sets the URI, remote host and cache path that the accept thread reads. For each
 * accepted connection, the request is rewritten for the remote host and gets a Range header. The
 * response header is sent to the client, and the body is then served from the cache, from the
 * remote server, or both. A SharedPreferences flag keyed by file name marks a cache file as
 * complete, and getCache reads that same flag.
 */
package com.brirelix.suur;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brirelix.suur.utils.CommonUtil;
import com.brirelix.suur.utils.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * http代理缓存服务
 */
public class HttpGetProxy {

	/**
	 * The server socket binds only to this address with a backlog of 1, so only local clients can
	 * connect.
	 */
	private static final String LOCAL_IP_ADDRESS = "127.0.0.1";
	private static final int HEADER_BUFFER_LENGTH_MAX = 1024 * 10;// http头部buffer大小，10k
	private static final int HTTP_PORT = 80;

	private Context context;
	private URI uri;
	private ServerSocket localServer = null;
	private int localPort;
	private String fileName;
	private String filePath;
	private String remoteHost;
	private SocketAddress remoteAddress;
	/**
	 * This buffer holds response-header bytes across several getResponse calls until a whole
	 * header has arrived. Only the single accept thread uses it.
	 */
	private byte[] headerBuffer = new byte[HEADER_BUFFER_LENGTH_MAX];// 保存http头部的数组
	private int headerBufferLength = 0;// header数组的长度

	/**
	 * If binding fails, the exception is only printed and localServer stays null, which makes
	 * startProxy throw.
	 */
	public HttpGetProxy(Context c, int localport) {
		this.context = c;
		this.localPort = localport;
		try {
			localServer = new ServerSocket(localport, 1,
					InetAddress.getByName(LOCAL_IP_ADDRESS));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getLocalURL(String url) {
		fileName = CommonUtil.getValidFileName(url);
		filePath = Config.CACHEDIR_DEFAULT + File.separator + fileName;

		uri = URI.create(url);
		remoteHost = uri.getHost();
		String localUrl = null;
		if (uri.getPort() != -1) {
			localUrl = url.replace(remoteHost + ":" + uri.getPort(),
					LOCAL_IP_ADDRESS + ":" + localPort);
		} else {
			localUrl = url.replace(remoteHost, LOCAL_IP_ADDRESS + ":"
					+ localPort);
		}
		return localUrl;
	}

	public void startProxy() throws IOException {
		if (localServer == null) {
			throw new IOException("Cannot listen on port " + localPort);
		}
		// A single thread serves the connections one after another, forever, so a second client
		// waits until the current one finishes.
		new Thread() {
			public void run() {

				Socket localSocket = null;
				OutputStream out = null;

				Socket remoteSocket = null;
				InputStream remoteIn = null;
				FileInputStream fis = null;
				FileOutputStream cacheFos = null;

				File cacheFile = null;
				SharedPreferences sharedPreferences = null;
				while (true) {
					try {
						Log.e("proxy", "xxx wait accept");
						localSocket = localServer.accept();
						Log.e("proxy", "xxx accept");

						String localRequest = getProxyRequest(localSocket);

						// This first remote request is read only until a full response header
						// arrives, so the header can reach the client before any body bytes.
						remoteSocket = getRemoteSocket(localRequest);
						remoteIn = remoteSocket.getInputStream();
						byte[] buffer = new byte[1024];
						List<byte[]> response = null;
						int count = -1;
						while ((count = remoteIn.read(buffer)) != -1
								&& response == null) {
							response = getResponse(Config.HTTP_RESPONSE_BEGIN, Config.HTTP_HEADER_END, buffer,
									count);
						}
						// If the stream ends without a header, the partial header bytes are
						// dropped and the finally block closes the sockets before the next accept.
						if (response == null) {
							clearHttpHeader();
							continue;
						}
						out = localSocket.getOutputStream();
						out.write(response.get(0));
						out.flush();
						cacheFile = new File(filePath);
						sharedPreferences = context.getSharedPreferences(
								Config.NAME_SP_DEFAULT, Context.MODE_PRIVATE);
						// A cache file that exists without this flag is treated as a partial
						// download.
						boolean cacheComplete = sharedPreferences.getBoolean(
								fileName, false);
						if (cacheComplete && cacheFile.exists()) {
							Log.e("proxy", "xxx file exists");

							fis = new FileInputStream(cacheFile);
							byte[] fisBuffer = new byte[1024];
							int fisCount = -1;
							while ((fisCount = fis.read(fisBuffer)) != -1) {
								out.write(fisBuffer, 0, fisCount);
							}
							out.flush();
							fis.close();
							continue;
						} else {
							// size counts the cached bytes already sent and becomes the new range
							// start. Example: 5000 cached bytes turn "Range: bytes=0-" into
							// "Range: bytes=5000-".
							int size = 0;
							// 去本地读取缓存文件存在的部分
							if (cacheFile.exists()) {
								Log.e("proxy",
										"xxx file exists not complete..."
												+ fileName);
								// 存在部分缓存文件
								fis = new FileInputStream(
										cacheFile);
								byte[] fisBuffer = new byte[1024];
								int fisCount = -1;
								while ((fisCount = fis.read(fisBuffer)) != -1) {
									out.write(fisBuffer, 0, fisCount);
									size += fisCount;
								}
								out.flush();
								fis.close();
								// 去请求服务器请求指定范围的数据,先修改请求中的range范围
								localRequest = modifyRequestRange(localRequest,
										size);
							} else {
								Log.e("proxy", "xxx file not exists");
								File parentFile = new File(
										Config.CACHEDIR_DEFAULT);
								if (!parentFile.exists()) {
									parentFile.mkdirs();
								}
								// An empty file is created so the append stream below starts
								// writing at offset zero.
								cacheFile.createNewFile();
							}

							Log.e("Proxy", "xxx请求服务器..." + localRequest);
							// The header-only connection is closed and the request is sent again,
							// possibly with the shifted Range, to fetch the body.
							remoteSocket.close();
							remoteSocket = getRemoteSocket(localRequest);
							boolean isHeaderDeal = false;
							List<byte[]> responseHead = null;
							remoteIn = remoteSocket.getInputStream();
							buffer = new byte[1024];
							count = -1;

							// The stream opens in append mode so new bytes follow the partial
							// cache and the file stays in body order.
							cacheFos = new FileOutputStream(
									cacheFile, true);
							while ((count = remoteIn.read(buffer)) != -1) {
								if (responseHead != null) {
									// Any body bytes that arrived in the header's own chunk are
									// written once, before the chunk that is current now.
									if (!isHeaderDeal) {
										isHeaderDeal = true;
										// 头部之后可能没有实体部分
										if (responseHead.size() > 1) {
											out.write(responseHead.get(1));
											out.flush();
											cacheFos.write(responseHead.get(1));
										}
									}
									out.write(buffer, 0, count);
									cacheFos.write(buffer, 0, count);
								} else {
									// 此时的buffer中是包含http头部信息的，需要分离
									responseHead = getResponse(Config.HTTP_RESPONSE_BEGIN,
											Config.HTTP_HEADER_END, buffer, count);
								}
							}
							// The body may have come in the same chunk as the header.
							if (!isHeaderDeal && responseHead != null && responseHead.size() > 1) {
								out.write(responseHead.get(1));
								cacheFos.write(responseHead.get(1));
							}

							out.flush();
							cacheFos.flush();
							cacheFos.close();

							// The file is marked complete only after the remote stream reaches its
							// end.
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean(fileName, true);
							editor.commit();

							Log.e("Proxy", "xxx文件缓存完成");
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Per-connection streams and sockets are closed here on success, after
						// `continue` and after IOException, and then the loop goes on.
						try {
							if (fis != null) fis.close();
							if (cacheFos != null) cacheFos.close();
							if (remoteSocket != null) remoteSocket.close();
							if (localSocket != null) localSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Chunks are appended until the text holds both "GET" and the header-end marker. If the stream
	 * ends first, the text read so far returns without any rewriting.
	 */
	private String getProxyRequest(Socket sc) {
		String request = "";
		if (sc != null) {
			try {
				InputStream in = sc.getInputStream();
				byte[] buf = new byte[1024];
				int n;
				while (true) {
					if ((n = in.read(buf)) == -1) {
						return request;
					}
					String requestPart = new String(buf, 0, n);
					request += requestPart;
					if (request.contains("GET")
							&& request.contains(Config.HTTP_HEADER_END)) {
						break;
					}
				}
				Log.e("Proxy", "xxx本地请求..." + request);
				request = request.replace(LOCAL_IP_ADDRESS, remoteHost);
				if (uri.getPort() == -1) {
					request = request.replace(":" + localPort, "");
				} else {
					request = request.replace(":" + localPort,
							":" + uri.getPort());
				}

				// The range line goes just before the header-end marker, so every forwarded
				// request carries a Range that modifyRequestRange can later shift.
				if (!request.contains("Range: bytes=")) {
					String range = "Range: bytes=0-";
					request = request.replace(Config.HTTP_HEADER_END, "\r\n" + range
							+ Config.HTTP_HEADER_END);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return request;
	}

	/**
	 * The connection uses the URI's port, or 80 when the URI has none, and the whole request is
	 * written at once. On IOException, the socket object is still returned.
	 */
	private Socket getRemoteSocket(String request) {
		Socket remoteSocket = null;
		if (uri.getPort() != -1) {
			remoteAddress = new InetSocketAddress(remoteHost, uri.getPort());
		} else {
			remoteAddress = new InetSocketAddress(remoteHost, HTTP_PORT);
		}
		try {
			remoteSocket = new Socket();
			remoteSocket.connect(remoteAddress);
			OutputStream out = remoteSocket.getOutputStream();
			out.write(request.getBytes());
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return remoteSocket;
	}

	/**
	 * 修改request的range请求
	 */
	private String modifyRequestRange(String request, int start) {
		// The old start value is taken from between "Range: bytes=" and "-" and replaced with
		// start. Example: "Range: bytes=0-" with start 5000 becomes "Range: bytes=5000-".
		String rangeStr = CommonUtil.getSubString(request, "Range: bytes=", "-");
		String line = rangeStr + "-";
		return request.replace("Range: bytes=" + line, "Range: bytes=" + start + "-");
	}

	/**
	 * 将请求的response的header和实体部分分开，分别放入list返回，若一次请求中未能获得全部response
	 * header，缓存之前请求的部分，再次接收到信息时进行header的判断和分割
	 * 
	 * @param headerBegin
	 *            response header的起始标记
	 * @param headerEnd
	 *            response header的结束标记加上后也属于header的一部分
	 * @param buffer
	 *            所获得的数据
	 * @param length
	 *            有效数据长度
	 * @return list的第一位为http response头部，list的第二位为http response实体
	 */
	private List<byte[]> getResponse(String headerBegin, String headerEnd, byte[] buffer,
			int length) {
		List<byte[]> result = null;

		// When the new chunk would not fit, the bytes collected so far are discarded, so only this
		// chunk stays buffered.
		if (headerBufferLength + length >= headerBuffer.length) {
			clearHttpHeader();
		}

		// 将buffer的内容填充到header的尾部
		System.arraycopy(buffer, 0, headerBuffer, headerBufferLength, length);
		headerBufferLength += length;

		String response = new String(headerBuffer);
		// The header runs from the first headerBegin to the end of the first headerEnd after it.
		// Example: 1024 buffered bytes with a 300-byte header at offset 0 yield a 300-byte header
		// and a 724-byte remainder.
		if (response.contains(headerBegin) && response.contains(headerEnd)) {
			// 取出header的结束标记的末尾位置
			int startIndex = response.indexOf(headerBegin, 0);
			int endIndex = response.indexOf(headerEnd, startIndex);
			byte[] header = new byte[endIndex + headerEnd.length() - startIndex];
			System.arraycopy(headerBuffer, startIndex, header, 0, header.length);
			result = new ArrayList<byte[]>();
			result.add(header);
			if (headerBufferLength > header.length) {

				byte[] other = new byte[headerBufferLength - header.length];
				System.arraycopy(headerBuffer, header.length, other, 0,
						other.length);
				result.add(other);
			}
			// Resetting the buffer once a header is found lets the next response start with an
			// empty buffer.
			clearHttpHeader();
		}

		return result;

	}

	private void clearHttpHeader() {
		headerBuffer = new byte[HEADER_BUFFER_LENGTH_MAX];
		headerBufferLength = 0;
	}
	
	/**
	 * This returns the absolute cache path only when the completion flag is set and the file
	 * exists, otherwise null. It does not depend on getLocalURL.
	 */
	public String getCache(String url){
		String cacheFilePath = null;
		String fileName = CommonUtil.getValidFileName(url);
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				Config.NAME_SP_DEFAULT, Context.MODE_PRIVATE);
		boolean cacheComplete = sharedPreferences.getBoolean(
				fileName, false);
		if(cacheComplete){
			File file = new File(Config.CACHEDIR_DEFAULT + File.separator + fileName);
			if(file.exists()){
				cacheFilePath = file.getAbsolutePath();
			}
		}
		return cacheFilePath;
	}

}
