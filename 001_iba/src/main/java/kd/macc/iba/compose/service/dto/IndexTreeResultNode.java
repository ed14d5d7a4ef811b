/*
 * Value of one node in an index lineage tree: its identity, whether it is a base index, its
 * evaluation type, the original value and a list of comparison values. Each value is a ValueItem
 * that holds already formatted text plus a unit and an optional color, so the node carries display
 * strings rather than numbers. Objects are plain mutable beans, filled either by the full
 * constructor or by setters after the no-arg one.
 */
package kd.macc.iba.compose.service.dto;

import java.util.List;

/**
 * 指标血缘节点的指标值
 */
public class IndexTreeResultNode {
	private String id; // 指标ID
	private String name; // 指标名称
	private boolean baseIndex; // 是否基础指标
	private String commentType; // 评价类型
	private ValueItem original; // 原值
	private List<ValueItem> other; // 同比、环比

	/**
	 * Leaves every reference field null and baseIndex false until the setters run.
	 */
	public IndexTreeResultNode() {
		super();
	}

	public IndexTreeResultNode(String id, String name, boolean baseIndex, String commentType, ValueItem original,
			List<ValueItem> other) {
		super();
		this.id = id;
		this.name = name;
		this.baseIndex = baseIndex;
		this.commentType = commentType;
		this.original = original;
		this.other = other;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isBaseIndex() {
		return baseIndex;
	}

	public void setBaseIndex(boolean baseIndex) {
		this.baseIndex = baseIndex;
	}

	public String getCommentType() {
		return commentType;
	}

	public void setCommentType(String commentType) {
		this.commentType = commentType;
	}

	public ValueItem getOriginal() {
		return original;
	}

	public void setOriginal(ValueItem original) {
		this.original = original;
	}

	public List<ValueItem> getOther() {
		return other;
	}

	public void setOther(List<ValueItem> other) {
		this.other = other;
	}

	/**
	 * One displayed value; value is kept as text, so this class does no number formatting or
	 * rounding of its own.
	 */
	public static class ValueItem {
		private String name; // 值名称：原值、同比、环比
		private String value; // 格式化后的值
		private String unit; // 单位
		private String color; // 颜色：warning、safe

		public ValueItem() {
			super();
		}

		/**
		 * Leaves color null; use the four-argument constructor when the value should carry a
		 * color.
		 */
		public ValueItem(String name, String value, String unit) {
			super();
			this.name = name;
			this.value = value;
			this.unit = unit;
		}

		public ValueItem(String name, String value, String unit, String color) {
			super();
			this.name = name;
			this.value = value;
			this.unit = unit;
			this.color = color;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getUnit() {
			return unit;
		}

		public void setUnit(String unit) {
			this.unit = unit;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}
	}
}
