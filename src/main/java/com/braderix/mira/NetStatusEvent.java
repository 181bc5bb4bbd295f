/*
 * Holds a status event as a map with level, code and description entries, and copies those entries
 * into fields. One constructor reads them from a supplied map and the other builds the map from
 * three strings, so info(key) works the same either way.
 */
package com.braderix.mira;

import java.util.HashMap;
import java.util.Map;

/**
 * NetStatusEvent
 */
public class NetStatusEvent {
	
	private String _level;
	private String _code;
	private String _description;
	
	@SuppressWarnings("rawtypes")
	private Map _info;
	
	/**
	 * info must be a Map whose three entries, where present, are Strings, or the casts throw; a
	 * null info leaves every field null.
	 */
	public NetStatusEvent(Object info) {
		_info = (Map)info;
		if ( _info!=null ) {
			_level = (String)_info.get("level");
			_code = (String)_info.get("code"); 
			_description = (String)_info.get("description");
		}
	}
	
	public NetStatusEvent(String level, String code, String description)
	{
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("level", level);
		info.put("code", code);
		info.put("description", description);
		_level = level;
		_code = code;
		_description = description;
		_info = info;
	}
	
	/**
	 * 事件级别
	 * @return String
	 */
	public String level() { return _level; }
	
	/**
	 * 事件代码
	 * @return String
	 */
	public String code() { return _code; }
	
	/**
	 * 描述
	 * @return String
	 */
	public String description() { return _description; }
	
	@SuppressWarnings("unchecked")
	public Object info(String key) {
		Object v = null;
		if ( _info!=null ) v = _info.get(key);
		return v;
	}
}
