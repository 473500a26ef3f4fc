/*
 * A serializable holder of five string fields: name, value, type, path and remark. It has setters
 * for all of them and getters for all but value. There are no defaults or checks, so unset fields
 * stay null.
 */
package com.taltavik.athome.avs.util;

import java.io.Serializable;

public class InfoBean implements Serializable {
	private String name;
	private String value;
	private String type;
	private String path;
	private String remark;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
