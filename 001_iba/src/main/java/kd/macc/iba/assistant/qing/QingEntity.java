/*
 * Mutable holder that pairs an analysis data table's identifier and its parent table name with the
 * filter conditions applied to it; each field is null until its setter runs.
 */
package kd.macc.iba.assistant.qing;

import java.util.List;

import kd.macc.iba.assistant.qing.filter.FilterItem;

/**
 * QINGCloud 实体（数据表）及其过滤条件
 */
public class QingEntity {

	/** 轻分析数据表唯一标识 */
	private String name;

	/** 来源单据关联数据表名 */
	private String parentName;

	/** 过滤条件 */
	private List<FilterItem> filters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it show in this entity.
	 */
	public List<FilterItem> getFilters() {
		return filters;
	}

	public void setFilters(List<FilterItem> filters) {
		this.filters = filters;
	}

}
