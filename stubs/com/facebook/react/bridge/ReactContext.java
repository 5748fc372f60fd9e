/* Stand-in for React Native's host (its bridge is native code that cannot load on a JVM): only what this app calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The running React instance: its native modules, the current activity and JavaScript's event listeners. */
public class ReactContext extends ContextWrapper {
    /** The JavaScript side's device event listeners, each hearing every event in order. */
    public final List<RCTDeviceEventEmitter> jsEventListeners = new ArrayList<>();
    private final Map<String, ReactContextBaseJavaModule> nativeModules = new LinkedHashMap<>();
    private final List<ActivityEventListener> activityEventListeners = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : new ArrayList<>(activityEventListeners)) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addNativeModule(ReactContextBaseJavaModule module) {
        nativeModules.put(module.getName(), module);
    }

    public ReactContextBaseJavaModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    /**
     * Whatever type is asked for, this stub returns an emitter that passes each event to every
     * listener in jsEventListeners, looping over a copy so a listener may add or remove listeners;
     * React Native instead returns the JavaScript module for the given interface.
     */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> type) {
        RCTDeviceEventEmitter emitter = (eventName, data) -> {
            for (RCTDeviceEventEmitter listener : new ArrayList<>(jsEventListeners)) {
                listener.emit(eventName, data);
            }
        };
        return (T) emitter;
    }

    /**
     * A call from JavaScript as the bridge makes it: the module's @ReactMethod of that name, with
     * the JSON arguments turned into the method's types (a JSON object into a ReadableMap).
     */
    public void callNativeMethod(String moduleName, String methodName, JSONArray args) throws Exception {
        ReactContextBaseJavaModule module = nativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length != args.length()) {
                    throw new IllegalArgumentException(moduleName + "." + methodName + " takes " + types.length + " arguments");
                }
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object arg = args.isNull(i) ? null : args.get(i);
                    values[i] = arg instanceof JSONObject ? toMap((JSONObject) arg) : arg;
                }
                try {
                    method.invoke(module, values);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
    }

    private static WritableNativeMap toMap(JSONObject json) throws JSONException {
        WritableNativeMap map = new WritableNativeMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toMap((JSONObject) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else {
                // Numbers become their string form and a JSON null becomes a null string, whereas
                // React Native's maps keep numbers as numbers and give null its own type.
                map.putString(key, json.isNull(key) ? null : String.valueOf(value));
            }
        }
        return map;
    }
}
