/*
 * One exported Excel column header. Either constructor copies only the name of the given index
 * column, so later renames of that column do not reach it.
 */
package kd.macc.iba.compose.service.dto;

/**
 * 导出excel列
 */
public class ExcelColumn {
	/**
	 * 列名称（表头）
	 */
	private String name;

	public ExcelColumn(IndexDetailColumn indexDetailColumn) {
		this.name = indexDetailColumn.getName();
	}

	public ExcelColumn(IndexSourceColumn indexSourceColumn) {
		this.name = indexSourceColumn.getName();
	}

	public String getName() {
		return name;
	}
}
