/*
 * Binds a native license library and wraps it in static methods that share static state. init
 * finds a storage directory, gathers formatted SD card serials and hands them to nativeInit until
 * one is accepted; it reports the outcome as a Message on the caller's Handler. A successful init
 * sets mInited, which every later public call checks; without it they log and return a failure
 * value. Activation and right queries try the id loaded now, and on failure with several ids they
 * re-run nativeInit per id, record the working one in mCurrentIndex, then re-init with it. A
 * successful init blocks later init calls until cleanup.
 */
package com.ellaza.license;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/**
 * @brief Manage the license of program, provide the interface to do with
 *        require the activation code.
 * @Details If program doesn't need authorization. The below processing can be
 *          ignored
 */
public class License {
	static {
		// Runs when the class is first used; every native method below needs this library, and if
		// it cannot be loaded the class fails to initialize.
		System.loadLibrary("license");
	}

	/**
	 * Values passed to nativeInit as its type argument; init picks one from LicenseConfig.SDCARD.
	 */
	private class Type {
		public static final int SDCard = 0;
		public static final int MAC = 1;
	}

	// The Error code of activation which is returned by Native
	public class Error {
		/**
		 * errorCodeToString turns each of these into text; the right queries start from general,
		 * so an uninitialized call reports it.
		 */
		public static final int none = 0;
		public static final int general = 100;
		public static final int deviceAuthError = 104;
		public static final int licenseFileError = 111;
		public static final int deviceIdReadError = 112;
	}

	/**
	 * Placed in Message.what by init to tell the Handler how initialization ended.
	 */
	public class Initialize {
		public static final int succ = 0;
		public static final int deviceIdFailed = 1;
		public static final int otherFailed = 2;
		public static final int noAvailableDataPath = 3;
	}

	private static final String TAG = "[License]";
	/**
	 * Padding template: init extends a serial shorter than this with the remaining tail of the
	 * constant, so the fixed 6-2-rest split below never runs past the end.
	 */
	private static final String EMPTY_SDCARDID = "00000000000000";
	/**
	 * Set only when nativeInit succeeds inside init and cleared by cleanup.
	 */
	private static boolean mInited = false;
	/**
	 * Formatted SD card ids in card order, skipping cards whose serial could not be read, so a
	 * position here need not equal the card index.
	 */
	private static ArrayList<String> mDeviceId = new ArrayList<String>();
	/**
	 * Position in mDeviceId of the id the native side last accepted; retry loops restore native
	 * state to this entry.
	 */
	private static int mCurrentIndex = 0;
	/**
	 * Directories searched in order by setAppPath; the first that holds mTargetFileName becomes
	 * mAppPath.
	 */
	private static ArrayList<String> mAvailableAppDataPaths = new ArrayList<String>();
	private static int mCurrentDataPathIndex = 0;
	private static String mTargetFileName = null;
	private static String mAppPath = null;
	private static int mType = Type.SDCard;
	private static String mModel = null;
	private static Object mSynchObject = new Object();
	private static volatile boolean mNeedWait = true;

	/**
	 * Reads the first line of the sysfs serial file for mmcblk<index>, upper-cases it with the
	 * default locale and drops a leading "0X"; for example "0x1a2b" becomes "1A2B". Returns null
	 * when the file is absent or cannot be read.
	 */
	private static String getSDCardID(int index) {
		String uniqueID = null;
		String path = "/sys/block/mmcblk" + index + "/device/serial";

		File file = new File(path);
		if (file.exists()) {
			BufferedReader brReader = null;
			try {
				brReader = new BufferedReader(new FileReader(path));
				uniqueID = brReader.readLine();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != brReader) {
					try {
						brReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (null != uniqueID) {
			uniqueID = uniqueID.toUpperCase(Locale.getDefault());
			// Upper-casing happens first, so both "0x" and "0X" prefixes are removed by this one
			// test.
			if (uniqueID.startsWith("0X")) {
				uniqueID = uniqueID.substring("0X".length());
			}
		}

		return uniqueID;
	}

	/**
	 * Scans the output of /proc/cpuinfo for the first line containing "Serial" and keeps the
	 * trimmed text after its colon. When nothing is found, or the placeholder value is read, it
	 * asks the system property ro.serialno through reflection; a failure there returns null.
	 */
	private static String getCPUSerial() {
		String cpuSerial = null;

		try {
			Process process = Runtime.getRuntime().exec(
					"cat /proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			int maxReadLines = 100;
			// Starts at 1 and stops below maxReadLines, so at most 99 lines are read; end of
			// output also stops the loop.
			for (int i = 1; i < maxReadLines; ++i) {
				String str = input.readLine();
				Log.d(TAG, str);
				if (str != null) {
					if (str.indexOf("Serial") > -1) {
						cpuSerial = str.substring(
								str.indexOf(":") + 1, str.length()).trim();
						break;
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cpuSerial == null || cpuSerial.equals("0000000000000000")) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method m = c.getMethod("get", new Class[] { String.class });

				// The hidden SystemProperties.get is static, so the receiver passed to invoke is
				// ignored.
				cpuSerial = (String) m.invoke(c, new Object[] { "ro.serialno" });
			} catch (Exception e) {
				e.printStackTrace();
				cpuSerial = null;
			}
		}

		return cpuSerial;
	}

	/**
	 * Counts mmcblk devices from index 0 that expose a serial file and stops at the first gap;
	 * with mmcblk0 and mmcblk2 present but not mmcblk1 the result is 1.
	 */
	private static int getSDCardsNumber() {
		int sdCardNumber = 0;

		while (true) {
			String path = "/sys/block/mmcblk" + sdCardNumber + "/device/serial";
			File file = new File(path);
			if (file.exists()) {
				++sdCardNumber;
			} else {
				break;
			}
		}

		return sdCardNumber;
	}

	private static void loadConfiguration() {
		Log.w(TAG, "The configuration LicenseConfig.USE_CONFIG_FILE is false!");
	}

	/**
	 * Keeps mCurrentDataPathIndex in step with the loop, so on a match it points at that directory
	 * and mAppPath is set from it. With no match it returns false, resets the index to 0 and
	 * leaves mAppPath as it was.
	 */
	private static boolean setAppPath() {
		boolean set = false;

		loadConfiguration();

		mCurrentDataPathIndex = 0;
		StringBuilder stringBuilder = new StringBuilder();
		for (String appDataPath : mAvailableAppDataPaths) {
			stringBuilder.setLength(0);
			stringBuilder.append(appDataPath).append("/").append(mTargetFileName);

			File file = new File(stringBuilder.toString());
			if (file.exists() && file.isFile()) {
				// The index was bumped once per miss, so this entry is the same one as
				// appDataPath.
				mAppPath = mAvailableAppDataPaths.get(mCurrentDataPathIndex);
				Log.d(TAG, "Current data path: " + mAppPath);

				set = true;
				break;
			} else {
				++mCurrentDataPathIndex;
				continue;
			}
		}

		if (false == set) {
			mCurrentDataPathIndex = 0;
		}

		return set;
	}

	public static String getAppPath() {
		return mAppPath;
	}

	/**
	 * Sends a non-empty SDK key to the native side before delegating to the app-name overload; for
	 * null or empty input no key is sent.
	 */
	public static void init(Context context, String path, String appName, String sdkKey, Handler handler) {
		String scKey = null;
		
		if (sdkKey != null && sdkKey != "" && !TextUtils.isEmpty(sdkKey)) {
			scKey = sdkKey;
			nativeSetSdkKey(scKey);
		}
		
		License.init(context, path, appName, handler);
	}
	
	/**
	 * Sends a non-empty app name to the native side, then continues with the path-and-handler
	 * init.
	 */
	public static void init(Context context, String path, String appName, Handler handler) {
		String name = null;
		
		if (appName != null && appName != "" && !TextUtils.isEmpty(appName)) {
			name = appName;
			nativeSetAppName(name);
		}
		
		License.init(context, path, handler);
	}
	
	/**
	 * Uses the external storage root as the data directory, so the setAppPath search is not used.
	 */
	public static void init(Context context, Handler handler) {
		License.init(context, Environment.getExternalStorageDirectory().getAbsolutePath(), handler);
	}
	
	public static void init(Context context, String path, Handler handler) {
		if (mInited != true) {
			// Obtained first so every exit path can fill and send the same message; handler must
			// be non-null.
			Message msg = handler.obtainMessage();

			mDeviceId.clear();
			// Model is cut to at most 19 characters before reaching nativeInit; a 25-character
			// model keeps its first 19.
			mModel = Build.MODEL;

			if (mModel.length() > 19) {
				mModel = mModel.substring(0, 19);
			}

			boolean success = true;

			// without an explicit path, look for one among the available data paths
			if (path == null) {
				success = setAppPath();
			} else {
				mAppPath = path;
			}

			if (mAppPath != null) {
				File targetPath = new File(mAppPath);
				// A directory that cannot be created or written is only logged; init goes on.
				if (!targetPath.exists()) {
					targetPath.mkdirs();
				}
				
				if (!targetPath.exists() || !targetPath.canWrite()) {
					Log.e(TAG, "Please make sure the directory: `" + mAppPath
							+ "` is existent and can be written!");
				}
			}
			Log.d(TAG, "AppPath: " + mAppPath);

			// Reached only when the search found no directory; native init is skipped and mInited
			// stays false, so init can be called again.
			if (!success) {
				msg.what = Initialize.noAvailableDataPath;
				msg.obj = new String("No AVAILABLE DATA PATH for current APP!");
				
				msg.sendToTarget();

				return;
			}
			// From here success means that nativeInit accepted an id.
			success = false;

			// collect the formatted SD card ids
			int sdCardNumber = getSDCardsNumber();

			if (sdCardNumber != 0) {
				StringBuilder idBuilder = new StringBuilder();

				for (int i = 0; i < sdCardNumber; ++i) {
					String uid = getSDCardID(i);
					if (uid != null) {
						idBuilder.setLength(0);
						int lenBefore = uid.length();
						// Example: serial "1A2B3C4D5E" has 10 characters, gains 4 from the
						// template to reach 14, and is emitted as "1A2B3C-4D-" followed by its
						// last 6 characters.
						if (lenBefore < EMPTY_SDCARDID.length()) {
							uid += EMPTY_SDCARDID.substring(lenBefore);
						}

						idBuilder.append(uid.substring(0, 6)).append("-");
						idBuilder.append(uid.substring(6, 8)).append("-");
						idBuilder.append(uid.substring(8));

						mDeviceId.add(idBuilder.toString());
						Log.d(TAG, "Formatted SDCARD ID: " + mDeviceId.get(mDeviceId.size() - 1));
					}
				}

				if (LicenseConfig.DEBUG) {
					Log.d(TAG, "SDCARD(S)");
					for (String id : mDeviceId) {
						Log.d(TAG, id);
					}
				}
			}

			// Chosen before any native call, since every nativeInit below and in the retry loops
			// reuses it.
			mType = LicenseConfig.SDCARD ? Type.SDCard : Type.MAC;
			// Preset failure text; if no id was collected the block below is skipped and this
			// message is sent as is, with mInited still false.
			msg.what = Initialize.deviceIdFailed;
			if (sdCardNumber == 0) {
				msg.obj = new String("SD Card NOT FOUND, please insert the SD Card");
			} else {
				msg.obj = new String(
						"Get SD Card (INDEX: 0) ID failed, please make sure SD Card is existent and available");
			}

			if (mDeviceId != null && mDeviceId.size() > 0) {
				int size = mDeviceId.size();
				// With several ids each is tried in order and the first accepted sets
				// mCurrentIndex; a single id gets one attempt at index 0.
				if (size != 1) {
					success = false;
					Log.d(TAG, "Devices' number: " + size);
					for (int i = 0; i < size; ++i) {
						success = nativeInit(mAppPath, mDeviceId.get(i), mType, mModel);
						if (false != success) {
							Log.d(TAG, "Successful to autoActivate id: "
									+ mDeviceId.get(i));
							mCurrentIndex = i;
							break;
						} else {
							Log.d(TAG, "Failed to autoActivate id: "
									+ mDeviceId.get(i));
						}
					}
				} else {
					Log.d(TAG, "Only one device id");
					success = nativeInit(mAppPath, mDeviceId.get(0),
							mType, mModel);
				}

				if (success) {
					mInited = true;

					// The NOTICE for activation
					msg.what = Initialize.succ;

					StringBuffer strBuf = new StringBuffer();

					strBuf.append("Successfully: ");
					strBuf.append("[Storage Directory: " + mAppPath + "]\n");
					strBuf.append("[SD Card Number: " + sdCardNumber + "]\n");
					// Each entry pairs the formatted id with a fresh raw read of that card's
					// serial.
					for (int i = 0; i < sdCardNumber; ++i) {
						strBuf.append("[SD Card (INDEX: " + i + ") Original ID: "
								+ mDeviceId.get(i) + "|" + getSDCardID(i) + "]\n");
						strBuf.append("[CID](" + i + ") - " + mDeviceId.get(i) + "\n");
					}

					msg.obj = new String(strBuf.toString());
				} else {
					Log.e(TAG, "Error on initializing the native encvironment!");

					msg.what = Initialize.otherFailed;
					msg.obj = new String("Native LICENSE MODULE initialize failed");
				}
			}

			msg.sendToTarget();
		} else {
			Log.e(TAG, "The LICENSE MODULE has been initialized somewhere!");
		}
	}

	/**
	 * Releases native state and clears mInited so init can run again; init itself clears
	 * mDeviceId.
	 */
	public static void cleanup() {
		if (mInited == true) {
			nativeCleanup();
			mInited = false;
		} else {
			Log.e(TAG, "[cleanup] -> Uninitialized!");
		}
	}

	/**
	 * Any value not among the Error constants yields "Unknown".
	 */
	public static String errorCodeToString(int ret) {
		StringBuffer strBuf = new StringBuffer();

		switch (ret) {

		case Error.general:
			strBuf.append("Other Errors");
			break;

		case Error.none:
			strBuf.append("NONE");
			break;

		case Error.deviceAuthError:
			strBuf.append("License does not match the DEVICE");
			break;

		case Error.licenseFileError:
			strBuf.append("LICENSE FILE missing or format error");
			break;

		case Error.deviceIdReadError:
			strBuf.append("Error on reading DEVICE ID");
			break;

		default:
			strBuf.append("Unknown");
			break;

		}

		return strBuf.toString();
	}

	// Check license, get the right of current product
	public static int getRight(LicenseRight lc) {
		// Stays general when uninitialized, so callers get a failure code without a native call.
		int nRet = Error.general;

		if (mInited == true) {
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "Before getRight");
			}

			nRet = nativeGetRight(lc);

			// Example: ids [A, B] with A current and failing; the loop re-inits with A, then B,
			// and if B yields none mCurrentIndex becomes 1. If every id fails, the last code is
			// returned.
			if (nRet != Error.none && mDeviceId.size() > 1) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mAppPath, mDeviceId.get(i), mType, mModel);
					nRet = nativeGetRight(lc);
					if (nRet == Error.none) {
						Log.d(TAG, "Successful to getRight id: "
								+ mDeviceId.get(i));
						mCurrentIndex = i;
						break;
					} else {
						Log.d(TAG, "Failed to getRight id: " + mDeviceId.get(i));
					}
				}
				// Without this the native side would stay on the last id tried after a full
				// failure; it restores the id at mCurrentIndex.
				nativeInit(mAppPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}

			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "After getRight");
			}
		} else {
			Log.e(TAG, "[getRight] -> Uninitialized!");
		}

		return nRet;
	}

	/**
	 * Same flow as getRight, using the new right query and its native call.
	 */
	public static int getRightNew(LicenseRightNew lcn) {
		int nRet = Error.general;

		if (mInited == true) {
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "Before getRigthNew");
			}

			nRet = nativeGetRightNew(lcn);

			if (nRet != Error.none && mDeviceId.size() > 1) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mAppPath, mDeviceId.get(i), mType, mModel);
					nRet = nativeGetRightNew(lcn);
					if (nRet == Error.none) {
						Log.d(TAG, "Successful to getRigthNew id: "
								+ mDeviceId.get(i));
						mCurrentIndex = i;
						break;
					} else {
						Log.d(TAG, "Failed to getRigthNew id: " + mDeviceId.get(i));
					}
				}
				nativeInit(mAppPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}

			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "After getRigthNew");
			}
		} else {
			Log.e(TAG, "[getRigthNew] -> Uninitialized!");
		}

		return nRet;
	}

	/**
	 * Returns the id held by the native side, turning the literal text "null" into a Java null;
	 * uninitialized calls return null.
	 */
	public static String getDeviceId() {
		String deviceId = null;

		if (mInited == true) {
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "Before getDeviceId");
			}

			deviceId = nativeGetDeviceId();

			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "After getDeviceId");
			}
			if (deviceId.equalsIgnoreCase("null")) {
				Log.w(TAG, "[getDeviceId] -> Device Id is NULL!");
				deviceId = null;
			}
		} else {
			Log.e(TAG, "[getDeviceId] -> Uninitialized!");
		}

		return deviceId;
	}

	/**
	 * Tries the code against the current id, then against each id in turn when several exist,
	 * keeping the first id that accepts it as current.
	 */
	public static boolean activate(String code) {
		boolean ret = false;

		if (mInited == true) {
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "Before activate");
			}

			ret = nativeActivate(code);

			if (!ret && mDeviceId.size() > 1) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mAppPath, mDeviceId.get(i), mType, mModel);
					ret = nativeActivate(code);
					if (ret) {
						Log.d(TAG, "[activate] Activate successfully, ID: "
								+ mDeviceId.get(i));
						mCurrentIndex = i;
						break;
					}
				}
				// Puts the native side back on the current id, whether the loop found a new one or
				// not.
				nativeInit(mAppPath, mDeviceId.get(mCurrentIndex), mType, mModel);

				if (!ret) {
					Log.d(TAG, "[activate] Activate failed");
					for (String deviceId : mDeviceId) {
						Log.d(TAG, deviceId);
					}
				}
			}

			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "After activate");
			}
		} else {
			Log.e(TAG, "[activate] -> Uninitialized!");
		}

		return ret;
	}

	/**
	 * Mirrors activate with the native new-activation call.
	 */
	public static boolean activateNew(String code) {
		boolean ret = false;

		if (mInited == true) {
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "Before activateNew");
			}

			ret = nativeActivateNew(code);

			if (!ret && mDeviceId.size() > 1) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mAppPath, mDeviceId.get(i), mType, mModel);
					ret = nativeActivateNew(code);
					if (ret) {
						Log.d(TAG, "[activateNew] Activate successfully, ID: "
								+ mDeviceId.get(i));
						mCurrentIndex = i;
						break;
					}
				}
				nativeInit(mAppPath, mDeviceId.get(mCurrentIndex), mType, mModel);

				if (!ret) {
					Log.d(TAG, "[activateNew] Activate failed");
					for (String deviceId : mDeviceId) {
						Log.d(TAG, deviceId);
					}
				}
			}

			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "After activateNew");
			}
		} else {
			Log.e(TAG, "[activateNew] -> Uninitialized!");
		}

		return ret;
	}

	/**
	 * Returns an empty array whether or not init has run; only the log line depends on mInited.
	 */
	public static String[] getAllDeviceIds() {		
		String[] strArr = new String[0];

		if (mInited != true) {
			Log.e(TAG, "[activate] -> Uninitialized!");
		}

		return strArr;
	}

	/**
	 * Fetches the activation code from the native side; the literal text "null" becomes a Java
	 * null.
	 */
	public static String getActivationCode() {
		String activationCode = null;

		if (mInited == true) {
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "Before getActivationCode");
			}

			activationCode = nativeGetActivationCode();
			if (activationCode.equalsIgnoreCase("null")) {
				Log.w(TAG, "[getActivationCode] -> The ActivationCode is NULL!");
				activationCode = null;
			} else {
				if (LicenseConfig.DEBUG) {
					Log.d(TAG, "After getActivationCode");
				}
			}		
		} else {
			Log.e(TAG, "[getActivationCode] -> Uninitialized!");
		}

		return activationCode;
	}

	/**
	 * Same as getActivationCode but through the native new-code call.
	 */
	public static String getActivationCodeNew() {
		String activationCodeNew = null;

		if (mInited == true) {
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "Before getActivationCodeNew");
			}

			activationCodeNew = nativeGetActivationCodeNew();
			if (activationCodeNew.equalsIgnoreCase("null")) {
				Log.w(TAG, "[getActivationCodeNew] -> The ActivationCode is NULL!");
				activationCodeNew = null;
			}

			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "After getActivationCodeNew");
			}
		} else {
			Log.e(TAG, "[getActivationCodeNew] -> Uninitialized!");
		}

		return activationCodeNew;
	}

	/**
	 * The first loop loads each id in turn just to log it, leaving the native side on the last id
	 * before the first nativeAutoActivate. The second loop is the real retry across all ids; the
	 * closing re-init restores the id at mCurrentIndex.
	 */
	public static boolean autoActivate() {
		boolean success = false;
		if (mInited == true) {
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "Before autoActivate");
			}
			for (int i = 0; i < mDeviceId.size(); ++i) {
				nativeInit(mAppPath, mDeviceId.get(i), mType, mModel);
				if (LicenseConfig.DEBUG) {
					Log.d(TAG, "DeviceId: " + getDeviceId());
				}				
			}
			success = nativeAutoActivate();
			if (!success && mDeviceId.size() > 1) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mAppPath, mDeviceId.get(i), mType, mModel);
					if (LicenseConfig.DEBUG) {
						Log.d(TAG, "DeviceId: " + getDeviceId());
					}
					success = nativeAutoActivate();
					if (success) {
						Log.d(TAG, "[autoActivate] Activate successfully, ID: "
								+ mDeviceId.get(i));
						mCurrentIndex = i;
						break;
					}
				}
				nativeInit(mAppPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}
			// On failure all collected ids are logged, even when only one exists.
			if (!success) {
				Log.d(TAG, "[autoActivate] Activate failed");
				for (String deviceId : mDeviceId) {
					Log.d(TAG, deviceId);
				}
			}
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "After autoActivate");
			}
		} else {
			Log.e(TAG, "[autoActivate] -> Uninitialized!");
		}

		return success;
	}

	/**
	 * Mirrors autoActivate step for step, using the native new auto-activation call.
	 */
	public static boolean autoActivateNew() {
		boolean ret = false;

		if (mInited == true) {
			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "Before autoActivateNew");
			}

			for (int i = 0; i < mDeviceId.size(); ++i) {
				nativeInit(mAppPath, mDeviceId.get(i), mType, mModel);
				if (LicenseConfig.DEBUG) {
					Log.d(TAG, "DeviceId: " + getDeviceId());
				}				
			}

			ret = nativeAutoActivateNew();
			if (!ret && mDeviceId.size() > 1) {
				for (int i = 0; i < mDeviceId.size(); ++i) {
					nativeInit(mAppPath, mDeviceId.get(i), mType, mModel);
					if (LicenseConfig.DEBUG) {
						Log.d(TAG, "DeviceId: " + getDeviceId());
					}
					ret = nativeAutoActivateNew();
					if (ret) {
						Log.d(TAG, "[autoActivateNew] Activate successfully, ID: "
								+ mDeviceId.get(i));
						mCurrentIndex = i;
						break;
					}
				}
				nativeInit(mAppPath, mDeviceId.get(mCurrentIndex), mType, mModel);
			}
			if (!ret) {
				Log.d(TAG, "[autoActivateNew] Activate failed");
				for (String deviceId : mDeviceId) {
					Log.d(TAG, deviceId);
				}
			}

			if (LicenseConfig.DEBUG) {
				Log.d(TAG, "After autoActivateNew");
			}
		} else {
			Log.e(TAG, "[autoActivateNew] -> Uninitialized!");
		}

		return ret;
	}

	private static native boolean nativeActivate(String code);

	private static native boolean nativeActivateNew(String code);

	private static native boolean nativeAutoActivate();

	private static native boolean nativeAutoActivateNew();

	private static native void nativeCleanup();

	private static native String nativeGetActivationCode();

	private static native String nativeGetActivationCodeNew();

	private static native String nativeGetDeviceId();

	private static native int nativeGetRight(LicenseRight right);

	private static native int nativeGetRightNew(LicenseRightNew rightNew);

	private static native boolean nativeInit(String appPath, String deviceId, int type, String model);

	private static native void nativeSetAppName(String appName);

	private static native void nativeSetSdkKey(String sdkKey);
}
