package com.torneno.analytics.excel_export;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

public class ExportHelper {

	/**
	 * The cell at an A1-style reference, in any case ("a1", "C5"), made with its row when missing.
	 */
	public static Cell getCell(Sheet sheet, String ref) {
		// Upper-casing lets lower-case references parse: "c3" gives row 2, column 2.
		CellReference cr = new CellReference(ref.toUpperCase());
		return getCell(sheet, cr.getRow(), cr.getCol());
	}

	/**
	 * The cell at a 0-based row and column, made with its row when missing.
	 */
	public static Cell getCell(Sheet sheet, int row, int col) {
		// Reading a cell through this method also creates any missing row and cell, so it grows
		// the sheet.
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		Cell cell = r.getCell(col);
		if (cell == null) {
			cell = r.createCell(col);
		}
		return cell;
	}
}
