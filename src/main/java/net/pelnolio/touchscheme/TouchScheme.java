/*
 * Routes a URL to a static handler in TouchSchemeProcess. The URL's protocol is looked up in
 * Plugins to get a method name, and the query string is parsed into a name-to-value map. That
 * method is then found by reflection and invoked with the map. Per-plugin activity and property
 * tables are shared static maps, each created empty on its first lookup.
 */
package net.pelnolio.touchscheme;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class TouchScheme {
	/**
	 * Maps a URL protocol to the name of a one-Map-argument method in TouchSchemeProcess; only
	 * "album" is registered.
	 */
	static final HashMap<String, String>Plugins = new HashMap<String, String>(){
		private static final long serialVersionUID = 1L;
		{put("album","album_process");}
	};
	static final HashMap<String, HashMap<String, ?>> property = new  HashMap<String, HashMap<String, ?>> ();
	static final HashMap<String, HashMap<String, Activity>> activity = new  HashMap<String, HashMap<String, Activity>> ();

	public final static Activity getPluginActivity(String plugin,String activity_name){
		if(TouchScheme.activity.get(plugin)==null){
			TouchScheme.activity.put(plugin, new HashMap<String, Activity>());
		}
		return TouchScheme.activity.get(plugin).get(activity_name);
	}

	public final static Object getPluginProperty(String plugin,String property_name){
		if(TouchScheme.property.get(plugin)==null){
			TouchScheme.property.put(plugin, new HashMap<String, Object>());
		}
		return TouchScheme.property.get(plugin).get(property_name);
	}

	/**
	 * Rebuilds the URL as http with the same host, port and file (path plus query), dropping the
	 * fragment; null stays null, and a failed rebuild returns null.
	 */
	public final static URL getCurrentURL(URL url){
		if(url!=null){
			String str_url = null;
			// getPort is -1 when no port is written, so the port appears only if given explicitly.
			if(url.getPort()>0){
				str_url = "http://"+url.getHost()+":"+url.getPort()+url.getFile();
			}else{
				str_url = "http://"+url.getHost()+url.getFile();				
			}
			URL curl = null;
			try {
				curl = new URL(str_url);
			} catch (Exception e) {
			}
			url = curl;
		}
		return url;
	}

	// Invokes the TouchSchemeProcess method registered for the plugin via reflection
	public final static Object executePluginFunction(String plugin,Map<String, ?> attr){
		Object result = null;
		try{
			Class<?> processClass = TouchSchemeProcess.class;
			Class<?>[] parameterTypes = {Map.class};
			// An unregistered plugin yields a null method name, so this throws, the error is
			// logged and null is returned.
			Method plugin_method = processClass.getDeclaredMethod(Plugins.get(plugin),parameterTypes);
			// The null target works because the handler is static.
			result = plugin_method.invoke(null, attr);
		}catch(Exception e){
			Log.e("TouchScheme","executePluginFunction error = "+e.toString());
		}
		return result;
	}

	public final static Object executePluginFunctionFromURL(URL url){
		String plugin = getPluginName(url);
		if(plugin==null) return null;
		HashMap<String,String>queryinfo = ParseURLQuery(url);
		if(queryinfo==null) return null;
		Object result = executePluginFunction(plugin,queryinfo);
		return result;
	}

	/**
	 * Repeated names keep their last value; a URL that cannot become a URI gives null.
	 */
	private final static HashMap<String,String> ParseURLQuery(URL url){
		HashMap<String,String>queryinfo = new HashMap<String, String>();
		try {
			List<NameValuePair>query = URLEncodedUtils.parse(url.toURI(),"UTF8");
			for(NameValuePair q : query){
				queryinfo.put(q.getName(), q.getValue());
			}
			return queryinfo;
		} catch (Exception e) {
		}
		return null;		
	}

	public final static String getPluginName(URL url){
		String scheme = null;
		if(url!=null){
			scheme = url.getProtocol();
			if(Plugins.get(scheme)==null){
				scheme = null;
			}
		}
		return scheme;
	}
}
