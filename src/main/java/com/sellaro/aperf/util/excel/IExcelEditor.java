package com.sellaro.aperf.util.excel;

/**
 * An interface with enforced format() and update() methods for an {@link ExcelWindow}
 */
public interface IExcelEditor {
	/**
	 * Format all excel fields
	 * @param editor the window to format
	 */
	void format(ExcelWindow editor);
	/**
	 * Update data
	 * @param editor the window to update
	 */
	void update(ExcelWindow editor);
}
