// Stand-in for the Facebook SDK 3 GraphUser: a Facebook person as a plain map of properties.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public GraphUser(String id, String name, String username, boolean installed) {
		properties.put("id", id);
		properties.put("name", name);
		properties.put("username", username);
		properties.put("installed", installed);
	}

	public String getId() {
		return (String) properties.get("id");
	}

	public String getName() {
		return (String) properties.get("name");
	}

	public String getUsername() {
		return (String) properties.get("username");
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
