/*
 * Links an Android application to a native layer and an event system, acting as the one registered
 * set of activity-lifecycle and component callbacks. Initialize must run first: it registers those
 * callbacks, reports each stored preference key and its type to native code, measures device type
 * and orientation, and then calls native Initialize. The lifecycle callbacks ignore activities
 * whose local class name is not whitelisted. They track the current activity and use three flags
 * to tell real focus changes from configuration-change recreation before emitting system events.
 * The other methods add preference-backed user data, file I/O, a move-file picker whose result
 * comes back through onActivityResult, GDPR status and a consent dialog, and a debug overlay.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum, so Instance is the one shared object, and it is the object Initialize
 * registers for both kinds of callback.
 */
public enum PlatformHelper implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    Instance;

    /**
     * Passed to startActivityForResult in MoveFileDialog and matched in onActivityResult, so
     * results with any other code are ignored.
     */
    public static final int IVORY_MOVE_FILE_DIALOG_REQUEST_CODE = 17057;
    private static final String LOG_TAG = "IvorySDK";

    /**
     * Path of the file waiting to be moved. MoveFileDialog sets it, and HandleActivityWriteIntent
     * reads it and resets it to "". A second MoveFileDialog call before the first result arrives
     * overwrites it.
     */
    public static String IVORY_MOVING_FILE_PATH = "";

    /**
     * Passed to native code as an ordinal by GetDeviceType (Unknown 0, Phone 1, Tablet 2), so
     * reordering the constants changes the numbers native code receives.
     */
    public enum DeviceType
    {
        Unknown,
        Phone,
        Tablet
    }
    /**
     * Passed as an ordinal by GetDeviceOrientationType (Unknown 0, Portrait 1, Landscape 2); keep
     * the order.
     */
    public enum DeviceOrientationType
    {
        Unknown,
        Portrait,
        Landscape
    }
    /**
     * GetLogLevel indexes values() with the native integer, so native code must return 0 to 3 in
     * this order.
     */
    public enum LogLevel
    {
        None,
        Error,
        Warning,
        All
    }
    /**
     * Written to and read from native code as ordinals 0 to 4, so the order must match on both
     * sides.
     */
    public enum SubjectToGDPRStatus
    {
        Uninitialized,
        Initializing,
        InitializationError,
        NotSubjectToGDPR,
        SubjectToGDPR
    }

    /**
     * Listeners are called only for whitelisted activities, after this class has updated its own
     * activity state, and before the matching window event is emitted.
     */
    public interface IvoryActivityLifecycleListener
    {
        void OnActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState);
        void OnActivityStarted(@NonNull Activity activity);
        void OnActivityResumed(@NonNull Activity activity);
        void OnActivityPaused(@NonNull Activity activity);
        void OnActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState);
        void OnActivityStopped(@NonNull Activity activity);
        void OnActivityDestroyed(@NonNull Activity activity);
    }

    /**
     * Set once in Initialize from the screen diagonal; never changed afterwards.
     */
    private DeviceType _deviceType = DeviceType.Unknown;
    /**
     * Set in Initialize from display rotation, then updated by onConfigurationChanged, which
     * compares against it to decide whether an orientation event is due.
     */
    private DeviceOrientationType _deviceOrientationType = DeviceOrientationType.Unknown;
    /**
     * Null until the first Initialize call. Its being non-null is what stops a later Initialize
     * call from registering the callbacks a second time.
     */
    private Application _application = null;
    private Activity _activity = null;
    /**
     * Local class names of the activities to track; null until Initialize, and read by every
     * lifecycle callback.
     */
    private List<String> _activityWhitelist = null;
    /**
     * Whitelisted activities in creation order, with no duplicates. An activity is removed when
     * destroyed, and the last entry is GetActivity's fallback.
     */
    private ArrayList<Activity> _activities = new ArrayList<>();
    /**
     * Called in the order they were added; duplicates are refused by
     * AddIvoryActivityLifecycleListener.
     */
    private ArrayList<IvoryActivityLifecycleListener> _ivoryActivityLifecycleListeners = new ArrayList<>();
    /**
     * Set when the current activity stops without a configuration change. Cleared when it starts
     * again, which emits StartedFromBackground. It also suppresses StartedFromLaunch and the
     * trim-memory WillLoseFocus.
     */
    private boolean _applicationIsInBackground = false;
    /**
     * Set when an orientation change cannot be reported yet, because there is no current activity
     * or the activity will be recreated. onActivityResumed consumes it and emits
     * OrientationChanged after the next layout.
     */
    private boolean _orientationWillChange = false;
    /**
     * Set when the current activity is paused, saved, stopped or destroyed while changing
     * configurations. It stays set across the destroy and re-create so the replacement gets no
     * launch, WillGainFocus or GainedFocus events, and onActivityResumed clears it.
     */
    private boolean _activityWillRecreate = false;

    /**
     * Implemented in native code through JNI, so names and parameter types must stay in step with
     * the native library.
     */
    private native void Initialize(@NonNull Application application);
    private native void AddUserData(@NonNull String name, @NonNull String type);
    private native void SetSubjectToGDPRStatusNative(int status);
    private native int GetSubjectToGDPRStatusNative();
    private native int GetLogLevelNative();

    /**
     * Functions defined on the native side
     */
    public native void HandleBroadcastWithArguments(@NonNull String broadcast_name, @NonNull String arguments);
    public native void LogNative(@NonNull String value);
    public native void LogWarningNative(@NonNull String value);
    public native void LogErrorNative(@NonNull String value);
    public native void StartGDPRConsentProcess(@NonNull CompletionListener completionListener);

    /**
     * Callback handed to the native StartGDPRConsentProcess.
     */
    public interface CompletionListener
    {
        void invoke();
    }

    /**
     * The whitelist is replaced on every call, but registration, user-data reporting, device
     * measurement and native Initialize run only on the first call; a later call with a different
     * Application keeps the first one.
     */
    void Initialize(@NonNull Application app, @NonNull List<String> activityWhitelist)
    {
        _activityWhitelist = activityWhitelist;

        if(_application == null)
        {
            _application = app;

            // Registration only delivers future events, so activities created before this call
            // never enter _activities and are never tracked.
            _application.registerComponentCallbacks(this);
            _application.registerActivityLifecycleCallbacks(this);
            // Each stored key is reported with its type name, matched by exact class. Values of
            // any other type, such as string sets, are skipped. Doubles saved by SetUserData are
            // stored as long bits, so they are reported as "Long".
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
            Map<String, ?> userData = preferences.getAll();
            for (Map.Entry<String, ?> entry : userData.entrySet())
            {
                if(entry != null)
                {
                    if (entry.getValue() != null)
                    {
                        if(entry.getValue().getClass().equals(Boolean.class)) AddUserData(entry.getKey(), "Boolean");
                        else if(entry.getValue().getClass().equals(Integer.class)) AddUserData(entry.getKey(), "Integer");
                        else if(entry.getValue().getClass().equals(Long.class)) AddUserData(entry.getKey(), "Long");
                        else if(entry.getValue().getClass().equals(Float.class)) AddUserData(entry.getKey(), "Float");
                        else if(entry.getValue().getClass().equals(Double.class)) AddUserData(entry.getKey(), "Double");
                        else if(entry.getValue().getClass().equals(String.class)) AddUserData(entry.getKey(), "String");
                    }
                }
            }
            WindowManager windowManager = (WindowManager)_application.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null)
            {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);

                // Pixel counts divided by dots per inch give inches, and 7 inches or more counts
                // as a tablet. For example, 1080x2340 at 400 dpi gives 2.7 by 5.85, about 6.44
                // inches, so Phone; 1600x2560 at 320 dpi gives 5 by 8, about 9.43 inches, so
                // Tablet.
                float yInches= metrics.heightPixels/metrics.ydpi;
                float xInches= metrics.widthPixels/metrics.xdpi;
                float diagonalInches = (float)Math.sqrt((xInches*xInches + yInches*yInches));
                if (diagonalInches >= 7.0f)
                {
                    _deviceType = DeviceType.Tablet;
                }
                else
                {
                    _deviceType = DeviceType.Phone;
                }

                // Rotations 0 and 180 map to Portrait and rotations 90 and 270 map to Landscape.
                // They are measured from the display's natural rotation, not from its actual width
                // and height.
                switch(windowManager.getDefaultDisplay().getRotation())
                {
                    case Surface.ROTATION_0:
                        _deviceOrientationType = DeviceOrientationType.Portrait;
                        break;

                    case Surface.ROTATION_90:
                        _deviceOrientationType = DeviceOrientationType.Landscape;
                        break;

                    case Surface.ROTATION_180:
                        _deviceOrientationType = DeviceOrientationType.Portrait;
                        break;

                    case Surface.ROTATION_270:
                        _deviceOrientationType = DeviceOrientationType.Landscape;
                        break;

                    default:
                        _deviceOrientationType = DeviceOrientationType.Unknown;
                        break;
                }
            }

            // Runs last, after every AddUserData call and after the device fields are set.
            Initialize(_application);
        }
    }

    @NonNull
    public Application GetApplication()
    {
        // Null if Initialize has not yet run.
        return _application;
    }

    /**
     * Prefers the current activity, then falls back to the most recently created whitelisted
     * activity still alive, and returns null when neither exists.
     */
    @Nullable
    public Activity GetActivity()
    {
        if(_activity != null)
        {
            return _activity;
        }

        if(!_activities.isEmpty())
        {
            return _activities.get(_activities.size() - 1);
        }

        return null;
    }

    /**
     * getLocalClassName is the class name relative to the application package, so an activity in
     * subpackage ui must be listed as "ui.Name". Only an exact match passes.
     */
    private boolean IsActivityWhitelisted(@NonNull Activity activity)
    {
        return _activityWhitelist.contains(activity.getLocalClassName());
    }

    @NonNull
    public ArrayList<Activity> GetActivities()
    {
        return _activities;
    }

    /**
     * contains uses equals, so adding the same listener twice leaves one entry.
     */
    public void AddIvoryActivityLifecycleListener(IvoryActivityLifecycleListener ivoryActivityLifecycleListener)
    {
        if(!_ivoryActivityLifecycleListeners.contains(ivoryActivityLifecycleListener))
        {
            _ivoryActivityLifecycleListeners.add(ivoryActivityLifecycleListener);
        }
    }

    public void RemoveIvoryActivityLifecycleListener(IvoryActivityLifecycleListener ivoryActivityLifecycleListener)
    {
        _ivoryActivityLifecycleListeners.remove(ivoryActivityLifecycleListener);
    }

    public int GetDeviceType()
    {
        return _deviceType.ordinal();
    }

    /**
     * Returns 0 when there is no current activity. Otherwise it returns the packed OpenGL ES
     * version, with the major number in the high 16 bits, so 0x30002 means 3.2. A reported 0 is
     * replaced by 0x10000, which is 1.0.
     */
    public int GetReqGlEsVersion()
    {
        if(_activity == null)
        {
            return 0;
        }

        ActivityManager activityManager = (ActivityManager)_activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        return configurationInfo.reqGlEsVersion != 0x0000 ? configurationInfo.reqGlEsVersion : 0x1 << 16;
    }

    public int GetDeviceOrientationType()
    {
        return _deviceOrientationType.ordinal();
    }

    @NonNull
    public String GetDeviceLanguageCode()
    {
        // Returns the default locale's language code, such as "en".
        return Locale.getDefault().getLanguage();
    }

    public void OpenURL(@NonNull String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The Application context has no task of its own, so starting from it needs NEW_TASK;
        // MULTIPLE_TASK and NEW_DOCUMENT give the viewer a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        _application.startActivity(intent);

        // Emitted only after startActivity returns. If no app can handle the URL, startActivity
        // throws ActivityNotFoundException and the event is not sent.
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_URL_Opened);
    }

    public void CopyToClipboard(@NonNull String data)
    {
        ClipboardManager clipboard = (ClipboardManager)_application.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("IvorySDK Clipboard", data);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Reads application meta-data through the available activity and returns "" when there is no
     * activity, no meta-data, no such key, or a failed lookup. Non-string values go through
     * toString, so an integer 5 becomes "5".
     */
    public String GetManifestValue(@NonNull String name)
    {
        Activity activity = GetActivity();
        String value = "";

        if(activity != null)
        {
            try
            {
                ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Object valueObject = applicationInfo.metaData != null ? applicationInfo.metaData.get(name) : null;

                if(valueObject != null)
                {
                    value = valueObject.toString();
                }
            }
            catch(PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background. Keys
     * written by these setters are the ones reported to native code on the next Initialize.
     */
    public void SetUserData(@NonNull String name, boolean value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putBoolean(name, value).apply();
    }

    public void SetUserData(@NonNull String name, int value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putInt(name, value).apply();
    }

    public void SetUserData(@NonNull String name, long value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(name, value).apply();
    }

    public void SetUserData(@NonNull String name, float value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putFloat(name, value).apply();
    }

    /**
     * SharedPreferences has no double type, so the value is stored as its raw IEEE bits in a long;
     * for example, 1.5 becomes 0x3FF8000000000000. Only GetUserData(name, double) turns it back
     * into a double.
     */
    public void SetUserData(@NonNull String name, double value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(name, Double.doubleToRawLongBits(value)).apply();
    }

    public void SetUserData(@NonNull String name, @NonNull String value)
    {
        PreferenceManager.getDefaultSharedPreferences(_application).edit().putString(name, value).apply();
    }

    /**
     * Each getter returns the default when the key is missing, and also when the key holds another
     * type, which makes the library throw ClassCastException. A key saved with SetUserData(name,
     * 3) and read as a boolean therefore gives defaultValue.
     */
    public boolean GetUserData(@NonNull String name, boolean defaultValue)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if(sharedPreferences != null)
		{
            try
            {
                return sharedPreferences.getBoolean(name, defaultValue);
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
		}
		else
		{
			return defaultValue;
		}
    }

    public int GetUserData(@NonNull String name, int defaultValue)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if(sharedPreferences != null)
        {
			try
			{
				return sharedPreferences.getInt(name, defaultValue);
			}
			catch (ClassCastException e)
			{
				return defaultValue;
			}
        }
        else
        {
            return defaultValue;
        }
    }

    public long GetUserData(@NonNull String name, long defaultValue)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if(sharedPreferences != null)
        {
            try
            {
				return sharedPreferences.getLong(name, defaultValue);
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
        }
        else
        {
            return defaultValue;
        }
    }

    public float GetUserData(@NonNull String name, float defaultValue)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if(sharedPreferences != null)
		{
			try
			{
		    	return sharedPreferences.getFloat(name, defaultValue);
			}
			catch (ClassCastException e)
			{
				return defaultValue;
			}
        }
		else
        {
            return defaultValue;
        }
    }

    public double GetUserData(@NonNull String name, double defaultValue)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if(sharedPreferences != null)
        {
            try
            {
                // The default is encoded as bits too, so a missing key gives back the same
                // default. A key saved as a plain long is reinterpreted, so 1L reads back as
                // 4.9E-324.
                return Double.longBitsToDouble(sharedPreferences.getLong(name, Double.doubleToRawLongBits(defaultValue)));
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
        }
        else
        {
            return defaultValue;
        }
    }

    public String GetUserData(@NonNull String name, @NonNull String defaultValue)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if(sharedPreferences != null)
        {
            try
            {
                return sharedPreferences.getString(name, defaultValue);
            }
            catch (ClassCastException e)
            {
                return defaultValue;
            }
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Returns the app's internal files directory with a trailing separator; it reads _activity, so
     * a current activity must exist.
     */
    public String GetApplicationRootDirectory()
    {
        return _activity.getFilesDir() + File.separator;
    }

    /**
     * Any exception while checking is logged through native code and treated as "does not exist".
     */
    public boolean FileExists(@NonNull String absoluteFilePath)
    {
        try
        {
            return new File(absoluteFilePath).exists();
        }
        catch (Exception e)
        {
            LogErrorNative(e.getMessage());
        }
        return false;
    }

    /**
     * A missing file is a no-op, and the boolean result of delete is ignored, so a failed delete
     * goes unnoticed.
     */
    public void DeleteFile(@NonNull String absoluteFilePath)
    {
        try
        {
			if(FileExists(absoluteFilePath))
			{
				File file = new File(absoluteFilePath);
				file.delete();
			}
        }
        catch (Exception e)
        {
            LogErrorNative(e.getMessage());
        }
    }
	
	/**
	 * Copies the file in 1024-byte chunks into memory. It returns null on any failure, such as a
	 * missing file, and logs the message; try-with-resources closes the stream.
	 */
	public byte[] LoadBinaryFile(@NonNull String name)
	{
		try (FileInputStream stream = new FileInputStream(new File(name)))
		{
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length;
			while((length = stream.read(buffer)) != -1)
			{
				byteBuffer.write(buffer, 0, length);
			}
			return byteBuffer.toByteArray();
		}
		catch (Exception e)
		{
			LogErrorNative("Exception when reading binary file:\n" + e.getMessage());
		}

		return null;
	}

    /**
     * Decodes the bytes as UTF-8. It returns "" on failure, so an unreadable file and an empty
     * file look the same to the caller.
     */
    public String LoadTextFile(@NonNull String name)
    {
        try (FileInputStream stream = new FileInputStream(new File(name)))
        {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
			int length;
            while((length = stream.read(buffer)) != -1)
            {
                byteBuffer.write(buffer, 0, length);
            }
            return byteBuffer.toString("UTF-8");
        }
        catch (Exception e)
        {
            LogErrorNative("Exception when reading text file:\n" + e.getMessage());
        }

        return "";
    }
	
	/**
	 * Does nothing but log when there is no current activity, even though only the path is used.
	 * It creates missing parent directories first.
	 */
	public void SaveBinaryFile(@NonNull String absoluteFilePath, @NonNull byte[] data)
	{
		if(_activity != null)
		{
			try
			{
				File file = new File(absoluteFilePath);
				File parent = file.getParentFile();
				parent.mkdirs();
				
				// Opening the stream truncates an existing file, so the data replaces any earlier
				// content.
				FileOutputStream stream = new FileOutputStream(file);
				try
				{
					stream.write(data);
				}
				catch(Exception e)
				{
					LogErrorNative("SaveTextFile failed: " + e.toString());
				}
				finally
				{
					// Closing in finally releases the file even when write throws.
					stream.close();
				}
			}
			catch(IOException e)
			{
				LogErrorNative("SaveTextFile failed: " + e.toString());
			}
		}
		else
		{
			LogErrorNative("SaveTextFile failed. _activity is null");
		}
	}

	public void SaveTextFile(@NonNull String absoluteFilePath, @NonNull String data)
	{
		// getBytes uses the platform default charset, which on Android is UTF-8, matching
		// LoadTextFile.
		SaveBinaryFile(absoluteFilePath, data.getBytes());
	}

	/**
	 * Does nothing if there is no live activity or the file does not exist. Otherwise it records
	 * the path and opens the system create-document picker, with the file's name as the suggested
	 * title. The choice only reaches this class if the activity passes its result to
	 * onActivityResult.
	 */
	public void MoveFileDialog(@NonNull String absoluteFilePath)
    {
        Activity activity = PlatformHelper.Instance.GetActivity();
        if(activity != null && !activity.isFinishing())
        {
            File file = new File(absoluteFilePath);
            if(file.exists())
            {
                PlatformHelper.IVORY_MOVING_FILE_PATH = absoluteFilePath;
                Intent data = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                data.addCategory(Intent.CATEGORY_OPENABLE);
                data.setType("*/*");
                data.putExtra(Intent.EXTRA_TITLE, file.getName());
                activity.startActivityForResult(data, IVORY_MOVE_FILE_DIALOG_REQUEST_CODE);
            }
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if(requestCode == IVORY_MOVE_FILE_DIALOG_REQUEST_CODE)
        {
            HandleActivityWriteIntent(activity, resultCode, data);
        }
    }

    /**
     * On OK with data and an activity, it copies the file's bytes to the chosen Uri, deletes the
     * source and emits Successful. An IOException emits Failed with the error text, and any other
     * result emits Cancelled. If the source cannot be read, no event is emitted, and the path is
     * cleared in every case.
     */
    private void HandleActivityWriteIntent(Activity activity, int resultCode, Intent data)
    {
        JSONObject args = new JSONObject();
        if (resultCode == Activity.RESULT_OK && data != null && activity != null)
        {
            byte[] byteDataToWrite = LoadBinaryFile(IVORY_MOVING_FILE_PATH);
            if(byteDataToWrite != null)
            {
                try
                {
                    // Writes through the content resolver because the picker returns a content
                    // Uri, not a file path; a null stream is turned into an IOException so it
                    // takes the failure path.
                    OutputStream fileOutputStream = activity.getContentResolver().openOutputStream(data.getData());

                    if (fileOutputStream == null)
                    {
                        throw new IOException("No output stream for " + data.getData());
                    }

                    try
                    {
                        fileOutputStream.write(byteDataToWrite);
                    }
                    finally
                    {
                        fileOutputStream.close();
                    }

                    // The source is deleted only after the write and close succeed, so a failed
                    // copy leaves the original in place.
                    File file = new File(IVORY_MOVING_FILE_PATH);
                    if (file.exists())
                    {
                        file.delete();
                    }

                    try
                    {
                        args.put("absolute_path", IVORY_MOVING_FILE_PATH);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogSuccessful, args.toString());
                }
                catch (IOException e)
                {
                    LogErrorNative(e.getMessage());
                    try
                    {
                        args.put("absolute_path", IVORY_MOVING_FILE_PATH);
                        args.put("error", e.getMessage());
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogFailed, args.toString());
                }
            }
        }
        else
        {
            try
            {
                args.put("absolute_path", IVORY_MOVING_FILE_PATH);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_FILE_MoveDialogCancelled, args.toString());
        }

        // Reset in all outcomes so the next MoveFileDialog starts clean.
        PlatformHelper.IVORY_MOVING_FILE_PATH = "";
    }

    private void Log(@NonNull String message)
    {
        Log.i(LOG_TAG, message);
    }

    private void LogWarning(@NonNull String message)
    {
        Log.w(LOG_TAG, message);
    }

    private void LogError(@NonNull String message)
    {
        Log.e(LOG_TAG, message);
    }

    /**
     * Returns false and does nothing before Initialize. Otherwise it marks the status Initializing
     * and starts an asynchronous consent-info request. Both callbacks set SubjectToGDPR or
     * NotSubjectToGDPR from the EEA-or-unknown check, so even a failed request ends in one of
     * those two values, and both emit StatusInitialized. True means the request was started, not
     * finished.
     */
    public boolean InitializeSubjectToGDPRStatus(@NonNull String publisherId)
    {
        if(_application != null)
        {
            String[] publisherIds = {publisherId};
            SetSubjectToGDPRStatusNative(SubjectToGDPRStatus.Initializing.ordinal());
            ConsentInformation consentInformation = ConsentInformation.getInstance(_application);
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
            {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus)
                {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(_application);
                    SetSubjectToGDPRStatusNative(consentInformation.isRequestLocationInEeaOrUnknown() ? SubjectToGDPRStatus.SubjectToGDPR.ordinal() : SubjectToGDPRStatus.NotSubjectToGDPR.ordinal());

                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized);
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription)
                {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(_application);
                    SetSubjectToGDPRStatusNative(consentInformation.isRequestLocationInEeaOrUnknown() ? SubjectToGDPRStatus.SubjectToGDPR.ordinal() : SubjectToGDPRStatus.NotSubjectToGDPR.ordinal());

                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized);
                }
            });
			return true;
        }
		return false;
    }

    /**
     * Adds the debug fragment over the content view under back-stack name "IvoryDebug", which
     * HideIvoryDebug pops.
     */
    public void ShowIvoryDebug()
    {
        if(_activity != null)
        {
            FragmentActivity fragmentActivity = (FragmentActivity)_activity;
            if(fragmentActivity != null)
            {
                fragmentActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new IvoryDebugFragment(), "IvoryDebugFragment").addToBackStack("IvoryDebug").commit();
            }
        }
    }

    public void HideIvoryDebug()
    {
        FragmentActivity fragmentActivity = (FragmentActivity)_activity;
        if(fragmentActivity != null)
        {
            // POP_BACK_STACK_INCLUSIVE also pops the "IvoryDebug" entry itself, removing the
            // fragment added by ShowIvoryDebug.
            fragmentActivity.getSupportFragmentManager().popBackStack("IvoryDebug", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The rectangle is applied on the UI thread, and nothing happens when there is no debug
     * fragment or no current activity.
     */
    public void SetIvoryDebugRect(final float x, final float y, final float w, final float h)
    {
        if(IvoryDebugFragment.instance != null)
        {
            RunOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    IvoryDebugFragment.instance.SetGLSurfaceViewRect(x, y, w, h);
                }
            });
        }
    }

    /**
     * Lists each whitelist entry under a collapsible header in the debug view.
     */
    public void RenderDebug()
    {
        if(Ivory_Java.Instance.Debug.CollapsingHeader("Activity White List"))
        {
            for(int i = 0; i < _activityWhitelist.size(); i++)
            {
                Ivory_Java.Instance.Debug.ImGuiText(_activityWhitelist.get(i));
            }
        }
    }

    /**
     * Drops the runnable silently when there is no current activity.
     */
    public void RunOnUiThread(Runnable runnable)
    {
        if (_activity != null && runnable != null)
        {
            _activity.runOnUiThread(runnable);
        }
    }

    /**
     * Maps the native integer onto LogLevel by ordinal, so it must be 0 to 3.
     */
    public LogLevel GetLogLevel()
    {
        return LogLevel.values()[GetLogLevelNative()];
    }

	public SubjectToGDPRStatus GetSubjectToGDPRStatus()
    {
        // Maps the native integer onto SubjectToGDPRStatus by ordinal, so it must be 0 to 4.
        return SubjectToGDPRStatus.values()[GetSubjectToGDPRStatusNative()];
    }

    /**
     * Reads the flag that the consent dialog's agree button stores, and returns false if the user
     * has never agreed.
     */
    public boolean HasGDPRConsent()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_application);
        if(sharedPreferences != null)
        {
            return sharedPreferences.getBoolean("has_gdpr_consent", false);
        }
        else
        {
            return false;
        }
    }

    /**
     * Needs a live activity. If the localized message contains "%s", the first placeholder becomes
     * a terms link and the second a privacy link. The dialog cannot be cancelled, so the agree
     * button is the only way out; it stores has_gdpr_consent as true and emits ConsentGiven.
     */
    public void ShowGDPRConsentDialog()
    {
        Activity activity = PlatformHelper.Instance.GetActivity();
        if(activity != null && !activity.isFinishing())
        {
            String dialogTitle = Ivory_Java.Instance.Localizations.GetLocalizedText("gdpr_title");
            String dialogMessage = Ivory_Java.Instance.Localizations.GetLocalizedText("gdpr_message");
            String dialogPositiveButton = Ivory_Java.Instance.Localizations.GetLocalizedText("gdpr_agree");

            if(dialogMessage.contains("%s"))
            {
                String tos = Ivory_Java.Instance.Localizations.GetLocalizedText("gdpr_tos");
                String tosURL = Ivory_Java.Instance.Localizations.GetLocalizedText("gdpr_tos_url");

                String pp = Ivory_Java.Instance.Localizations.GetLocalizedText("gdpr_pp");
                String ppURL = Ivory_Java.Instance.Localizations.GetLocalizedText("gdpr_pp_url");

                // For example, text "Terms" with URL u becomes <a href="u">Terms</a>, and that
                // HTML fills a "%s" in the message.
                String tosHTML = String.format("<a href=\"%s\">%s</a>", tosURL, tos);
                String ppHTML = String.format("<a href=\"%s\">%s</a>", ppURL, pp);

                dialogMessage = String.format(dialogMessage, tosHTML, ppHTML);
            }

            // Html.fromHtml turns the anchors into link spans. API 24 and above need the mode
            // argument, and older versions only have the one-argument form.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(dialogTitle).setMessage((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(dialogMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(dialogMessage)).setPositiveButton(dialogPositiveButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    PlatformHelper.Instance.SetUserData("has_gdpr_consent", true);
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_GDPR_ConsentGiven);
                }
            }).setCancelable(false);

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The message TextView exists only after show, and LinkMovementMethod is what
                    // makes the link spans respond to taps.
                    AlertDialog dialog = builder.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    if (textView != null)
                    {
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        // UI_HIDDEN means the app's UI has left the screen. WillLoseFocus is sent only when the
        // app is not already in the background and the current activity is not being recreated by
        // a configuration change.
        if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && !_applicationIsInBackground && _activity != null && !_activity.isChangingConfigurations())
        {
            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);
        }
    }

    @Override
    public void onLowMemory()
    {
        
    }

    /**
     * When the new orientation differs from the stored one, it emits WillChange and updates the
     * stored value. If the activity declares that it handles orientation changes,
     * OrientationChanged follows on the next layout. Otherwise _orientationWillChange is set so
     * onActivityResumed emits it.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        switch(newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                if(_deviceOrientationType != DeviceOrientationType.Landscape)
                {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
                    _deviceOrientationType = DeviceOrientationType.Landscape;

                    if(_activity != null)
                    {
                        try
                        {
                            ActivityInfo activityInfo = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA);

                            // configChanges is the activity's declared bitmask, and a set
                            // CONFIG_ORIENTATION bit means the activity stays alive and gets only
                            // a new layout.
                            if((activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0)
                            {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                {
                                    @Override
                                    public void onGlobalLayout()
                                    {
                                        // The listener removes itself first so OrientationChanged
                                        // is sent once, not on every later layout.
                                        _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                            else
                            {
                                _orientationWillChange = true;
                            }
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        _orientationWillChange = true;
                    }
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if(_deviceOrientationType != DeviceOrientationType.Portrait)
                {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
                    _deviceOrientationType = DeviceOrientationType.Portrait;

                    if(_activity != null)
                    {
                        try
                        {
                            ActivityInfo activityInfo = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA);

                            if((activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0)
                            {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                {
                                    @Override
                                    public void onGlobalLayout()
                                    {
                                        _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                            else
                            {
                                _orientationWillChange = true;
                            }
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        _orientationWillChange = true;
                    }
                }
                break;
            // Configurations that are neither landscape nor portrait, such as undefined or square,
            // are stored as Unknown.
            default:
                if(_deviceOrientationType != DeviceOrientationType.Unknown)
                {
                    Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
                    _deviceOrientationType = DeviceOrientationType.Unknown;

                    if(_activity != null)
                    {
                        try
                        {
                            ActivityInfo activityInfo = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA);

                            if((activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0)
                            {
                                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                {
                                    @Override
                                    public void onGlobalLayout()
                                    {
                                        _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                                    }
                                });
                            }
                            else
                            {
                                _orientationWillChange = true;
                            }
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        _orientationWillChange = true;
                    }
                }
                break;
        }
    }

    /**
     * The first whitelisted activity seen while there is no current activity becomes current.
     * StartedFromLaunch is emitted only when this is neither a return from the background nor a
     * configuration-change replacement.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
    {
        if(!IsActivityWhitelisted(activity))
        {
            return;
        }

        if(!_activities.contains(activity))
        {
            _activities.add(activity);
        }

        if(_activity == null)
        {
            if(!_applicationIsInBackground && !_activityWillRecreate)
            {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromLaunch);
            }

            _activity = activity;
        }

        for(IvoryActivityLifecycleListener ivoryActivityLifecycleListener : _ivoryActivityLifecycleListeners)
        {
            ivoryActivityLifecycleListener.OnActivityCreated(activity, savedInstanceState);
        }

        // Payload is the local class name, for example {"name":"MainActivity"}; the same shape is
        // used by every window event below.
        JSONObject args = new JSONObject();
        try
        {
            args.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Created, args.toString());
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity)
    {
        if(!IsActivityWhitelisted(activity))
        {
            return;
        }

        // Focus events are emitted only for the current activity, not for its replacement after a
        // configuration change. Coming back from the background emits StartedFromBackground before
        // WillGainFocus.
        if(_activity == activity && !_activityWillRecreate)
        {
            if(_applicationIsInBackground)
            {
                _applicationIsInBackground = false;
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_StartedFromBackground);
            }

            Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillGainFocus);
        }

        for(IvoryActivityLifecycleListener ivoryActivityLifecycleListener : _ivoryActivityLifecycleListeners)
        {
            ivoryActivityLifecycleListener.OnActivityStarted(activity);
        }

        JSONObject args = new JSONObject();
        try
        {
            args.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillShow, args.toString());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity)
    {
        if(!IsActivityWhitelisted(activity))
        {
            return;
        }

        // A whitelisted activity that resumes while another is current becomes current, with no
        // focus event for this resume.
        if(_activity == activity)
        {
            // Consumes the recreation flag. After a rotation that recreates the activity, the new
            // instance gets no launch, WillGainFocus or GainedFocus events, and normal focus
            // events resume with its next pause and resume.
            if(_activityWillRecreate)
            {
                _activityWillRecreate = false;
            }
            else
            {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_GainedFocus);
            }

            // The orientation change deferred from onConfigurationChanged is reported here, once
            // the recreated activity has laid out.
            if(_orientationWillChange)
            {
                _orientationWillChange = false;

                _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        _activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_DEVICE_OrientationChanged);
                    }
                });
            }
        }
        else
        {
            _activity = activity;
        }

        for(IvoryActivityLifecycleListener ivoryActivityLifecycleListener : _ivoryActivityLifecycleListeners)
        {
            ivoryActivityLifecycleListener.OnActivityResumed(activity);
        }

        JSONObject args = new JSONObject();
        try
        {
            args.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Shown, args.toString());
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity)
    {
        if(!IsActivityWhitelisted(activity))
        {
            return;
        }

        // Pausing sends no focus event; it only records that the current activity is about to be
        // recreated.
        if(_activity == activity && _activity.isChangingConfigurations())
        {
            _activityWillRecreate = true;
        }

        for(IvoryActivityLifecycleListener ivoryActivityLifecycleListener : _ivoryActivityLifecycleListeners)
        {
            ivoryActivityLifecycleListener.OnActivityPaused(activity);
        }

        JSONObject args = new JSONObject();
        try
        {
            args.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_WillHide, args.toString());
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
    {
        if(!IsActivityWhitelisted(activity))
        {
            return;
        }

        // Emits WillLoseFocus when the current activity saves state for a reason other than
        // recreation; this callback emits no window event.
        if(_activity == activity)
        {
            if(_activity.isChangingConfigurations())
            {
                _activityWillRecreate = true;
            }
            else
            {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);
            }
        }

        for(IvoryActivityLifecycleListener ivoryActivityLifecycleListener : _ivoryActivityLifecycleListeners)
        {
            ivoryActivityLifecycleListener.OnActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity)
    {
        if(!IsActivityWhitelisted(activity))
        {
            return;
        }

        // A stop without a configuration change is treated as going to the background, which sets
        // the flag that onActivityStarted later clears.
        if(_activity == activity)
        {
            if(_activity.isChangingConfigurations())
            {
                _activityWillRecreate = true;
            }
            else
            {
                Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_APPLICATION_LostFocus);

                _applicationIsInBackground = true;
            }
        }

        for(IvoryActivityLifecycleListener ivoryActivityLifecycleListener : _ivoryActivityLifecycleListeners)
        {
            ivoryActivityLifecycleListener.OnActivityStopped(activity);
        }

        JSONObject args = new JSONObject();
        try
        {
            args.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Hidden, args.toString());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity)
    {
        if(!IsActivityWhitelisted(activity))
        {
            return;
        }

        // Removed before _activity is cleared, so GetActivity then falls back to the last
        // remaining tracked activity.
        _activities.remove(activity);

        if(_activity == activity)
        {
            // The flag is kept through the destroy so the replacement activity created next does
            // not emit StartedFromLaunch.
            if(_activity.isChangingConfigurations())
            {
                _activityWillRecreate = true;
            }

            _activity = null;
        }

        for(IvoryActivityLifecycleListener ivoryActivityLifecycleListener : _ivoryActivityLifecycleListeners)
        {
            ivoryActivityLifecycleListener.OnActivityDestroyed(activity);
        }

        JSONObject args = new JSONObject();
        try
        {
            args.put("name", activity.getLocalClassName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Ivory_Java.Instance.Events.SystemEmit(Ivory_Java.SystemEvents.PLATFORM_WINDOW_Destroyed, args.toString());
    }
}
