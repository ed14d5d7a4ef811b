/*
 * Mutable custom-index detail column with an identifier and a display name, both null until set;
 * ExcelColumn reads only the name.
 */
package kd.macc.iba.compose.service.dto;

/**
 * 自定义指标明细列
 */
public class IndexSourceColumn {
	/**
	 * 列标识
	 */
	private String number;

	/**
	 * 列名称
	 */
	private String name;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
