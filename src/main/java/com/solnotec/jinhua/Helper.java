/*
 * Static helpers for the Cocos2d-x activity: device and app information, network type, local IP
 * address, ping, multipart file upload, location updates, store and browser links, splash and
 * progress dialogs, and two stored strings for room id and type. Asynchronous results go back
 * through executeScriptHandler, which base64-encodes a string and calls a Lua function by id on
 * the GL thread. Nearly every method reads the static activity, so setContext must run first. UI
 * work is posted with runOnUiThread, and blocking work such as ping and upload runs on new
 * threads.
 */
package com.solnotec.jinhua;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

public class Helper {
	/**
	 * Null until setContext runs; methods called before that fail when they use it.
	 */
	private static Cocos2dxActivity context;
	/**
	 * Non-null only while the splash dialog is showing; showSplashScreen checks it so it never
	 * opens a second splash.
	 */
	public static Dialog _mSplashDialog;
	/**
	 * The current progress dialog, read and written only inside UI-thread runnables so show and
	 * hide don't race.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * getRegId turns null into an empty string, so callers never receive null.
	 */
	public static String gcm_reg_id = null;
	/**
	 * The last position sent to the script, overwritten by each location update.
	 */
	private static double latitude = 0;
	private static double longitude = 0;
	/**
	 * The one listener registered with the location manager; getLocation unregisters it before
	 * installing a new one.
	 */
	private static LocationListener locationListener = null;

	public static void setContext(Cocos2dxActivity _context) {

		context = _context;

		// Syncing only when not yet initialized avoids repeating the id lookup on every setContext
		// call.
		if (OpenUDID_manager.isInitialized() == false) {
			OpenUDID_manager.sync(context);
		}

		// Passes the same activity on to the other bridges, so calling this method sets them up as
		// well.
		ImagePickerBridge.setContext(_context);
		ShareSDKBridge.setContext(_context);
	}

	/**
	 * Result codes sent to cb: "0" when ping exits with status 0, "2" for any other exit status,
	 * "1" when the process can't be started or read, "3" if the wait is interrupted. The work runs
	 * on its own thread because waitFor blocks.
	 */
	public static void ping(final String ip, final int cb) {
		/** Ping操作 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// -c 3 sends three echo requests and -w 100 gives ping an overall deadline in
					// seconds.
					Process p = Runtime.getRuntime().exec(new String[] { "ping", "-c", "3", "-w", "100", ip });// ping3次
					// 读取ping的内容，可不加。
					InputStream input = p.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(input));
					StringBuffer stringBuffer = new StringBuffer();
					String content = "";
					// The output is read to the end before waitFor, so the child never blocks
					// writing to a full pipe.
					while ((content = in.readLine()) != null) {
						stringBuffer.append(content);
					}
					in.close();
					Log.i("TTT", "result content : " + stringBuffer.toString());
					// ping的状态
					int status = p.waitFor();
					p.destroy();
					if (status == 0) {
						executeScriptHandler(cb, "0",true);
					} else {
						executeScriptHandler(cb, "2",true);
					}
				} catch (IOException e) {
					executeScriptHandler(cb, "1",true);
				} catch (InterruptedException e) {
					executeScriptHandler(cb, "3",true);
				}
			}
		}).start();
	}
	
	/**
	 * Cocos2dxActivity.doResume runs after a 100 ms delay on a Timer thread, not at once on the
	 * caller's thread.
	 */
	public static void doResume() {
		final TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				Cocos2dxActivity.doResume();
			}
		};
		final Timer timer = new Timer();
		timer.schedule(timerTask, 100L);
	}

	public static String getRegId() {
		return gcm_reg_id != null ? gcm_reg_id : "";
	}

	/**
	 * Returns versionCode as a decimal string, or "0" if the package lookup fails.
	 */
	public static String getVersionCode() {
		String versionCode = "0";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionCode;
	}

	public static String getStoragePath() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        File sdDir = Environment.getExternalStorageDirectory();
	        return sdDir.getAbsolutePath();
	    }else{
	    	return "";
	    }
	}
	
	/**
	 * Falls back to "2.0.0" if the lookup fails; a null versionName becomes the string "null"
	 * through the + "" concatenation.
	 */
	public static String getVersionName() {
		String versionName = "2.0.0";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName + "";
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionName;
	}

	/**
	 * Any failure reading the string resource leaves the built-in default name.
	 */
	public static String getAppName() {
		String appName = "Teen Patti";
		try {
			appName = context.getString(R.string.app_name);
		} catch (Exception ex) {

		}
		return appName;
	}

	/**
	 * A null or blank OpenUDID falls back to getDeviceId, which itself can fall back to a
	 * timestamp.
	 */
	public static String getOpenUDID() {
		String uid = OpenUDID_manager.getOpenUDID();
		if (uid == null || uid.trim().length() == 0) {
			uid = getDeviceId();
		}

		return uid;
	}

	/**
	 * The float is truncated to whole milliseconds, for example 200.9 becomes a 200 ms vibration.
	 */
	public static void vibrator(float t) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate((int) t);
	}

	/**
	 * With no device id the current time in milliseconds is returned, so this fallback differs on
	 * each call.
	 */
	public static String getDeviceId() {
		String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (deviceId == null || deviceId.trim().length() == 0) {
			deviceId = String.valueOf(System.currentTimeMillis());
		}

		return deviceId;
	}

	/**
	 * Used for both the connect and the read timeout of the upload connection.
	 */
	private final static int TIME_OUT = 60 * 1000;
	private final static String CHARSET = "utf-8";

	/**
	 * Starts gotoUploadFile on a new thread. Exceptions that escape it, such as runtime errors,
	 * are only printed, so the script gets no callback for them.
	 */
	public static void uploadFile(final String _RequestURL, final String _filePath, final String _fieldName,
			final int _callbackId) {
		Thread uploadThread = new Thread() {
			@Override
			public void run() {
				try {
					gotoUploadFile(_RequestURL, _filePath, _fieldName, _callbackId);
				} catch (final Exception e) {
					System.out.println("<-------Exception------->");
					e.printStackTrace();
				}
			}
		};
		uploadThread.start();
	}

	public static String getIP() { // Local IP address, IPv4 preferred
		String ip_v4 = "";
		String ip_v6 = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Loopback addresses are skipped. The first IPv4 address found is returned at
					// once; otherwise the first IPv6 address seen is kept and returned after the
					// loops, or "" if there is none.
					if (!inetAddress.isLoopbackAddress()) {
						if ((inetAddress instanceof Inet4Address) && ip_v4.equals("")) {
							return inetAddress.getHostAddress();
						}

						if (ip_v6.equals("")) {
							ip_v6 = inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
			// A failure listing interfaces gives an empty string, not an exception.
			ip_v6 = "";
		}

		return ip_v6;
	}

	/**
	 * Ends the whole process from the UI thread; no activity lifecycle callbacks run afterwards.
	 */
	public static void exitApp(final boolean isDirectly) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
	}

	/**
	 * Must be called on the UI thread, since it creates a dialog and a Handler bound to the
	 * current looper. The splash hides itself after 10000 ms unless hideSplashScreen runs sooner,
	 * and any exception is swallowed.
	 */
	protected static void showSplashScreen() {

		try {
			if (Helper._mSplashDialog == null) {
				Dialog mSplashDialog = new Dialog(context, R.style.SplashScreen);
				mSplashDialog.setContentView(R.layout.splashscreen);
				mSplashDialog.setCancelable(false);
				mSplashDialog.show();

				Helper._mSplashDialog = mSplashDialog;

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Helper.hideSplashScreen();
					}
				}, 10000);
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Safe to call repeatedly; clearing the field allows the splash to be shown again later.
	 */
	public static void hideSplashScreen() {

		try {
			if (Helper._mSplashDialog != null) {
				Helper._mSplashDialog.dismiss();
				Helper._mSplashDialog = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends one multipart/form-data POST with a single file part: "--B", part headers, a blank
	 * line, the file bytes, CRLF, then "--B--". The script receives JSON with success, code and,
	 * when the body parses as a JSON object, response; the Lua handler is released after this one
	 * call.
	 */
	@SuppressLint("DefaultLocale")
	protected static void gotoUploadFile(String _RequestURL, final String _filePath, String _fieldName,
			int _callbackId) {
		// A fresh random boundary per request, so it is unlikely to occur inside the file bytes.
		String BOUNDARY = UUID.randomUUID().toString();
		/** 内容分割符 */
		String PREFIX = "--";
		/** 换行 */
		String LINE_END = "\r\n";

		try {

			String CONTENT_TYPE = "multipart/form-data";
			URL url = new URL(_RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
			// With a null path no body is written and no callback is sent, so the handler is
			// neither called nor released.
			if (_filePath != null) {

				// 把文件已流文件的方式 推入到url中
				OutputStream outputStream = conn.getOutputStream();
				DataOutputStream dos = new DataOutputStream(outputStream);
				StringBuffer sb = new StringBuffer();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"" + _fieldName + "\"; filename=\"" + _filePath + "\""
						+ LINE_END);
				sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
				sb.append(LINE_END);
				// The header text is encoded with the platform default charset, not with the
				// CHARSET value declared in the header.
				dos.write(sb.toString().getBytes());
				InputStream is = new FileInputStream(_filePath);
				try {
					byte[] bytes = new byte[1024];
					int len = 0;
					while ((len = is.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
				} finally {
					is.close();
				}
				dos.write(LINE_END.getBytes());

				// The closing delimiter is the boundary with "--" on both sides, ending the
				// multipart body.
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
				dos.write(end_data);
				dos.flush();
				dos.close();
				/**
				 * 获取响应码 200=成功 当响应成功，获取响应的流
				 */

				int code = conn.getResponseCode();

				// The response body is read only for code 200. For other codes response stays
				// empty, parsing it throws, and the script gets, for example,
				// {"success":false,"code":500} without a response key.
				boolean success = false;
				String response = "";
				if (code == 200) {
					success = true;
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = null;
					while ((line = br.readLine()) != null) {
						response += line;
					}
					br.close();
					Log.e("result--->", response);
				}
				conn.disconnect();

				JSONObject resultJson = new JSONObject();
				try {
					resultJson.put("success", success);
					resultJson.put("code", code);
					JSONObject responseJson = new JSONObject(response);
					resultJson.put("response", responseJson);
					Log.v("", resultJson.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// isRetain false releases the Lua function after this single result.
				executeScriptHandler(_callbackId, resultJson.toString(),false);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Malformed URL or I/O failure sends an empty string and still releases the handler.
			executeScriptHandler(_callbackId, "",false);
		} catch (IOException e) {
			e.printStackTrace();
			executeScriptHandler(_callbackId, "",false);
		}
	}

	/**
	 * Returns 0 when there is no active network or it is unavailable, 2 when the mobile network is
	 * connected, 1 when Wi-Fi is connected, and 0 otherwise. Mobile is checked first, so it wins
	 * if both report connected.
	 */
	public final static int getNetworkInfo() {
		/** 检查网络可用，返回网络类型 */
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			boolean available = networkInfo.isAvailable();
			if (available == false) {
				return 0; // no network
			}

			// A device without a mobile radio has no mobile network info.
			NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileInfo != null && NetworkInfo.State.CONNECTED == mobileInfo.getState()) {
				return 2; // 2g/3g network
			}

			NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (NetworkInfo.State.CONNECTED == wifi) {
				return 1; // wifi
			}
		}

		return 0;
	}

	/**
	 * The data is base64-encoded with NO_WRAP, so it arrives as one line with no line breaks; for
	 * example "1" becomes "MQ==". Id 0 means no handler and nothing is called. When isRetain is
	 * false, the Lua function is released after this call, so the id can't be used again.
	 */
	public static void executeScriptHandler(final int scriptHandlerId, String data,final boolean isRetain) {
		final String base64Data = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
		// Lua functions must be called on the GL thread, so the call is posted there from whatever
		// thread produced the result.
		context.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (scriptHandlerId != 0) {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(scriptHandlerId, base64Data);
					if (isRetain == false) {
						Cocos2dxLuaJavaBridge.releaseLuaFunction(scriptHandlerId);	
					}
				}
			}
		});
	}

	/**
	 * Starts the view intent on the caller's thread; an ActivityNotFoundException is not caught
	 * here.
	 */
	public static void openURL(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(browserIntent);
	}

	/**
	 * The callback is retained because it can fire many times: once with the last known location,
	 * then on each update (every 5 s or 100 m). If no provider is enabled, nothing is sent. A later
	 * call's listener replaces the one before, so updates go to the latest callback only.
	 */
	public static void getLocation(final int callbackId) {
		// Registering from the UI thread means location callbacks are delivered on the main
		// looper.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocationManager mLocationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				criteria.setAltitudeRequired(false);
				criteria.setSpeedRequired(false);
				criteria.setCostAllowed(false);

				// 获取最佳服务对象
				String mBestProvider = mLocationManager.getBestProvider(criteria, true);

				System.out.println("Best provider-->" + mBestProvider);
				LocationListener mLocationListener = new LocationListener() {

					// 当坐标改变时触发此函数
					@Override
					public void onLocationChanged(Location location) {
						if (location != null) {
							latitude = location.getLatitude(); // 纬度
							longitude = location.getLongitude(); // 经度
							// Coordinates are sent as JSON strings, not numbers, for example
							// {"latitude":"31.2","longitude":"121.5"}.
							String data = "{\"latitude\":\"" + latitude + "\",\"longitude\":\"" + longitude + "\"}";
							executeScriptHandler(callbackId, data,true);
						}
					}

					@Override
					public void onProviderDisabled(String provider) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}
				};

				if (mBestProvider != null) {
					if (locationListener != null) {
						// The old listener is removed before the new one is stored, so only one
						// listener receives updates at a time.
						mLocationManager.removeUpdates(locationListener);
					}
					locationListener = mLocationListener;
					// 绑定监听：更新周期5秒，位置变化最小距离100米
					mLocationManager.requestLocationUpdates(mBestProvider, 5 * 1000, 100, mLocationListener);
					// The cached fix, if any, is sent at once so the script need not wait for the
					// first update.
					Location location = mLocationManager.getLastKnownLocation(mBestProvider);
					if (location != null) {
						latitude = location.getLatitude(); // 纬度
						longitude = location.getLongitude(); // 经度
						String data = "{\"latitude\":\"" + latitude + "\",\"longitude\":\"" + longitude + "\"}";
						executeScriptHandler(callbackId, data,true);
					}
				}
			}
		});
	}
	
	
	/**
	 * Tries the store app's market URI first and opens the web store page only when no activity
	 * handles that scheme.
	 */
	public static void goToStore() {
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String appPackageName = context.getPackageName();
		        try {
		        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ appPackageName)));
		        } catch (ActivityNotFoundException anfe) {
		        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				    
				}				
			}
		});	
	}
	

	/**
	 * Because this runnable already runs on the UI thread, hideActivityIndicator's nested
	 * runOnUiThread runs at once, so the old dialog is cancelled before the new one appears and at
	 * most one indicator exists.
	 */
	public static void showActivityIndicator(final String message) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Helper.hideActivityIndicator();

				ProgressDialog _progressDialog = new ProgressDialog(context);
				_progressDialog.setMessage(message);
				_progressDialog.setIndeterminate(true);
				_progressDialog.setCancelable(false);
				_progressDialog.show();
				progressDialog = _progressDialog;
			}
		});
	}

	/**
	 * Does nothing when no indicator is showing; clearing the field lets the next show start
	 * fresh.
	 */
	public static void hideActivityIndicator() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog = null;
				}
			}
		});
	}
	
	
	/**
	 * A stored string that getRoomid returns as "" while it is null.
	 */
	private static String roomid = null;

	public static String getRoomid() {
		return roomid != null ? roomid : "";
	}
	public static void setRoomid(String roomid) {
		Helper.roomid = roomid;
	}
	
	/**
	 * Another stored string, returned by getTtype as "" while it is null.
	 */
	private static String ttype = null;

	public static String getTtype() {
		return ttype != null ? ttype : "";
	}
	public static void setTtype(String ttype) {
		Helper.ttype = ttype;
	}
	
	
	/**
	 * Opens the system data roaming settings screen directly from the caller's thread.
	 */
	public static void openInternet() {
		context.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
	}

	
}
