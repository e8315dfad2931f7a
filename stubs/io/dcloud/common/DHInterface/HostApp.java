// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.util.Xml;

import io.dcloud.common.a.HostCore;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

/**
 * The running app: its windows by id, its system event listeners, its host core, and its
 * features, created once per service from assets/data/features.xml.
 */
public class HostApp implements IApp {
	public static HostApp current;

	public final String id;
	public final HostCore core = new HostCore();
	final Activity activity;
	private final Map<String, HostWebview> windows = new LinkedHashMap<String, HostWebview>();
	private final Map<String, StandardFeature> features = new HashMap<String, StandardFeature>();
	private Map<String, String> registry;
	private final Map<ISysEventListener.SysEventType, List<ISysEventListener>> listeners =
			new EnumMap<ISysEventListener.SysEventType, List<ISysEventListener>>(ISysEventListener.SysEventType.class);

	public HostApp(String id, Activity activity) {
		this.id = id;
		this.activity = activity;
		current = this;
	}

	public HostWebview openWindow(String windowId) {
		HostWebview webview = new HostWebview(windowId, this, activity,
				"file://" + activity.getFilesDir() + "/apps/" + id + "/www/" + windowId + ".html");
		windows.put(windowId, webview);
		return webview;
	}

	public HostWebview obtainWindow(String windowId) {
		return windows.get(windowId);
	}

	/** Tells the window's frame-view listeners that it closes. */
	public void closeWindow(String windowId) {
		HostWebview webview = windows.remove(windowId);
		if (webview != null) {
			webview.frame.close();
		}
	}

	/** A bridge call: Service.action(args) from the page of the given window. */
	public String exec(IWebview webview, String service, String action, JSONArray args) throws Exception {
		StandardFeature feature = feature(service);
		if (feature == null) {
			throw new IllegalArgumentException("no feature registered as " + service);
		}
		Method method = feature.getClass().getMethod(action, IWebview.class, JSONArray.class);
		try {
			Object result = method.invoke(feature, webview, args);
			return result instanceof String ? (String) result : null;
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	public synchronized StandardFeature feature(String service) throws Exception {
		if (!features.containsKey(service)) {
			String className = registry().get(service);
			StandardFeature feature = null;
			if (className != null) {
				feature = (StandardFeature) Class.forName(className).getDeclaredConstructor().newInstance();
				feature.mApplicationContext = activity.getApplicationContext();
			}
			features.put(service, feature);
		}
		return features.get(service);
	}

	/** Service name to class, read from the assets once. */
	private Map<String, String> registry() throws Exception {
		if (registry != null) {
			return registry;
		}
		Map<String, String> map = new HashMap<String, String>();
		InputStream in = activity.getAssets().open("data/features.xml");
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "utf-8");
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
					map.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
				}
			}
		} finally {
			in.close();
		}
		registry = map;
		return map;
	}

	/** Hands the event to each listener of its type, over a copy: listeners may unregister meanwhile. */
	public void dispatch(ISysEventListener.SysEventType type, Object args) {
		List<ISysEventListener> list;
		synchronized (listeners) {
			list = listeners.containsKey(type) ? new ArrayList<ISysEventListener>(listeners.get(type)) : new ArrayList<ISysEventListener>();
		}
		for (ISysEventListener listener : list) {
			listener.onExecute(type, args);
		}
	}

	public void dispose() {
		for (StandardFeature feature : features.values()) {
			if (feature != null) {
				feature.dispose(id);
			}
		}
	}

	public void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type) {
		synchronized (listeners) {
			if (!listeners.containsKey(type)) {
				listeners.put(type, new ArrayList<ISysEventListener>());
			}
			listeners.get(type).add(listener);
		}
	}

	public void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type) {
		synchronized (listeners) {
			if (listeners.containsKey(type)) {
				listeners.get(type).remove(listener);
			}
		}
	}

	public String checkPrivateDirAndCopy2Temp(String path) {
		return path;
	}

	/** Resolves a path against the page's URL; an absolute path stays as it is. */
	public String convert2AbsFullPath(String fullUrl, String path) {
		if (path.startsWith("/")) {
			return path;
		}
		return URI.create(fullUrl).resolve(path).getPath();
	}
}
