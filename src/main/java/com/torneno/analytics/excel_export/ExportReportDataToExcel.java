/*
 * Fills an .xlsx workbook and saves it as a document. The workbook is either a new one with one
 * sheet or is loaded from a template document. `run` first writes the Cell_Keys/Cell_Values pairs
 * into the chosen sheet. If a report id is given, it copies the loaded process report, applies the
 * context and equality filters, fetches every row, and writes the visible columns from a starting
 * cell down. `registerDocument` then yields a target document, either by versioning an existing
 * one or by creating a new one, and the workbook is written into its file. The framework calls the
 * setters before `run`, and `getDocument` exposes the saved id afterwards.
 */
package com.torneno.analytics.excel_export;

import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.GenericTypedVariable;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.analytics2.ReportResultPage;
import com.torneno.suiteapi.process.analytics2.SimpleColumnFilter;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Generation")
public class ExportReportDataToExcel extends AppianSmartService  {

	private final static Logger LOG = Logger.getLogger(ExportReportDataToExcel.class);
	
	/**
	 * Template document id. When null, run builds a fresh workbook whose single sheet is "Sheet1".
	 */
	private Long excel_template;

	/**
	 * Cell references, resolved through ExportHelper.getCell. They pair by index with cell_values
	 * and are applied only when both arrays are non-null and of equal length.
	 */
	private String[] cell_keys;

	private String[] cell_values;

	/**
	 * When set, registerDocument versions this document, and folder and new_document_name are not
	 * used to find the target.
	 */
	private Long document_to_override;

	private Long folder;

	private String new_document_name;

	/**
	 * Top-left cell of the report output. run replaces an empty value with "a1" and stores it back
	 * into this field.
	 */
	private String report_starting_cel;
	
	/**
	 * Process report id. It is exported only when it is non-null and its intValue is above zero.
	 */
	private Long report;

	/**
	 * Id of the written document, set only at the very end of a successful run.
	 */
	private Long document;
	
	private final SmartServiceContext smartServiceCtx;
	
	/**
	 * Report column names, paired by index with filterValues. Each pair becomes one EQUAL filter
	 * on the matching column.
	 */
	private String[] filterColumns;
	
	private TypedValue[] filterValues;
	
	/**
	 * Its value is read as a process model, process, user or group id, depending on the report's
	 * context type.
	 */
	private TypedValue reportContext;
	
	private boolean includeHeaderRow=true;
	
	/**
	 * Zero-based index of the sheet that receives both the cell replacements and the report.
	 */
	private Long sheetNumber = 0L;
	
	private ProcessAnalyticsService pas;
	private ContentService cs;


	public ExportReportDataToExcel(ContentService cs, ProcessAnalyticsService pas, SmartServiceContext smartServiceCtx) {
		this.smartServiceCtx = smartServiceCtx;
		this.cs = cs;
		this.pas = pas;
	}


	/**
	 * Steps run in a fixed order: load or create the workbook, write the cell replacements, build
	 * the date styles, write the report, then register the document and write the file into it.
	 * Every exception is caught at the end and rethrown as a SmartServiceException.
	 */
	public void run() throws SmartServiceException {
		
		Workbook wb;
		// get the locale from the context
		Locale currentLocale;
		// The user's locale takes precedence, and the primary locale is the fallback when no user
		// locale is set.
		if (smartServiceCtx.getUserLocale() != null) {
			currentLocale = smartServiceCtx.getUserLocale(); // the user's locale
		} else {
			currentLocale = smartServiceCtx.getPrimaryLocale(); // the primary locale
		}		 
		

		try {
			
	    	 //check if excel template is sent as parameter
    		 //if not, create an empty workbook
    		 //if the template is a document, cannot use it directly to write content, need to clone the document
    		if (excel_template == null){
    		 
    			 wb = new XSSFWorkbook();
    			 wb.createSheet("Sheet1");

			 } else {
	    		 // The template is read from the file behind its current version. The stream is
	    		 // closed once the workbook is in memory, and the output goes to a separate
	    		 // document.
	    		 Document xls = (Document) cs.getVersion(excel_template, ContentConstants.VERSION_CURRENT);
	    		 String documentPath = cs.getInternalFilename(xls.getCurrentContentId());
	    		 FileInputStream fis = new FileInputStream(documentPath);
	    		 try {
	    			 wb = WorkbookFactory.create(fis);
	    		 } finally {
	    			 fis.close();
	    		 }
			 }
	    		 

			Sheet sheet = wb.getSheetAt(sheetNumber.intValue());
			// replace cells
			if (cell_keys != null && cell_values != null && cell_keys.length==cell_values.length){
				for (int i=0;i<cell_keys.length;i++){
					Cell cell = ExportHelper.getCell(sheet,cell_keys[i]);
					cell.setCellValue(cell_values[i]);
				}
			}

			/*
			we create two types of styles, one date one date + time
			*/
			String dateformat = "d/m/yyyy"; /* default date format */
			// Locale.equals compares both language and country, so for example en_GB keeps the
			// d/m/yyyy default.
			if (currentLocale.equals(Locale.US)) { /* US date format */
				dateformat = "m/d/yyyy";
			}
			// Both styles are created once per run and shared by every date cell.
			DataFormat df = wb.createDataFormat();
			CellStyle cellStyleDateAndTime = wb.createCellStyle();
			cellStyleDateAndTime.setDataFormat(df.getFormat(dateformat + " h:mm")); 
			CellStyle cellStyleDate = wb.createCellStyle();
			cellStyleDate.setDataFormat(df.getFormat(dateformat)); 

			if (report != null && report.intValue() > 0){
				// load the report from ARF
				ProcessReport pr = loadReportFromArf(report);
				// The report is copied, so the context, filter and batch changes made below apply
				// only to this copy.
				ProcessReport reportCopy = pr.copy();
				ReportData reportData = reportCopy.getData();
				
				if(reportContext != null && reportContext.getValue()!=null){
					// apply the report context according to the report's context type
					LocalObject[] localObjects = new LocalObject[1];
					localObjects[0]= new LocalObject();
					
					// Types 1 and 2 take a process model id, 4 a process id, 5–8 and 10 a user's
					// string id, and 9 and 11 a group id. Any other type still sets a context
					// object that has no type or id. A non-numeric value makes Long.parseLong
					// throw, which fails the whole run.
					switch(reportData.getContextType()){
						case 1:
						case 2:
							localObjects[0].setType(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL);
							localObjects[0].setId(Long.parseLong(reportContext.getValue().toString()));
							break;
						case 4:
							localObjects[0].setType(ObjectTypeMapping.TYPE_BPM_PROCESS);
							localObjects[0].setId(Long.parseLong(reportContext.getValue().toString()));
							break;
						case 5:
						case 6:
						case 7:
						case 8:
						case 10:
							localObjects[0].setType(ObjectTypeMapping.TYPE_USER);
							String userId = reportContext.getValue().toString();
							localObjects[0].setStringId(userId);
							break;
						case 9:
						case 11:
							localObjects[0].setType(ObjectTypeMapping.TYPE_GROUP);
							localObjects[0].setId(Long.parseLong(reportContext.getValue().toString()));	
							break;
						default:
							break;
					}
					
					reportData.setContext(localObjects);
				}
				
				
				// New filters are appended to the report's existing base filters, which stay in
				// place.
				if (filterColumns != null && filterColumns.length > 0) {
					if(filterValues != null && filterValues.length == filterColumns.length){
						Filter[] filters = reportData.getBaseFilters();
						ArrayList<Filter> filtersList = new ArrayList<Filter>();
						filtersList.addAll(Arrays.asList(filters));
						
						for(int i=0; i<filterColumns.length; i++){
							SimpleColumnFilter filter = new SimpleColumnFilter();
							filter.setApply(true);
							Integer columnLocalId = null;
							// The first column whose name matches ignoring case wins; for example,
							// "status" matches a column named "Status".
							for(Column c : reportData.getColumns()){
								String name = c.getName();
								if (name.toLowerCase().equals(filterColumns[i].toLowerCase())){
									columnLocalId = c.getLocalId();
									break;
								}
							}
							if (columnLocalId != null) {
								filter.setColumnLocalId(columnLocalId);
								filter.setComparison(SimpleColumnFilter.ComparisonType.EQUAL.getIntValue());
								
								// The constant keeps the input value's instance type, so the
								// comparison uses the same type the caller supplied.
								GenericTypedVariable gtv = new GenericTypedVariable();
								gtv.setType(filterValues[i].getInstanceType());
								gtv.setValue(filterValues[i].getValue());
								filter.setConstant(gtv);
								
								filtersList.add(filter);
							} else {
								LOG.error("cannot find column for name " + filterColumns[i]);
							}
						}
						
						reportData.setBaseFilters(filtersList.toArray(new Filter[filtersList.size()]));
						
					} else {
						LOG.error("filter columns array and filter values arrays must be of the same length.");
					}
				}
				
				//Set the report batch size: -1 fetches all the rows
				Long batchSize = -1L;
				
				// fetch the report results
				reportData.setBatchSize(batchSize.intValue());
				// Together with the batch size of -1 set just above, this asks for every row from
				// the first one.
				reportData.setStartIndex(0);

				LOG.debug("Report data to execute : " + reportData);
				ReportResultPage reportResultPage = pas.getReportPageWithTypedValues(reportData);
	
				// This list also holds hidden columns. Both the header loop and the row loop skip
				// columns whose getShow() is false, which keeps the headers aligned with the data.
				Column[] columns = reportData.getColumns();
				
				// start row. if nothing then a1.
				report_starting_cel = StringUtils.isEmpty(report_starting_cel) ? "a1"
						: report_starting_cel;
				Cell reportStart = ExportHelper.getCell(sheet,report_starting_cel);
				
				Cell current = reportStart;
				if (includeHeaderRow){
					// print header
					for (Column c:columns){
						if (c.getShow()){
							current.setCellValue(c.getName());
							// The cursor moves one cell to the right and creates that cell if the
							// row does not have it yet.
							Cell next = current.getRow().getCell(current.getColumnIndex()+1);
							if (next==null)
							{
								next = current.getRow().createCell(current.getColumnIndex()+1);
							}
							current = next;
						}
					}
					// Data starts one row below the start cell, in the same column. Without a
					// header row, data starts at the start cell itself.
					current = ExportHelper.getCell(sheet,reportStart.getRowIndex()+1,reportStart.getColumnIndex());
				}

				// print rows
				int row = current.getRowIndex();
				int startCol = reportStart.getColumnIndex();
				for (int i=0;i<reportResultPage.getResults().length;i++){
					@SuppressWarnings("unchecked")
					HashMap<String,TypedValue> rowData = (HashMap<String,TypedValue>)reportResultPage.getResults()[i];
					int col = startCol;
					for (Column c:columns){
						if (c.getShow()){
							current = ExportHelper.getCell(sheet,row,col);
							TypedValue tv = rowData.get(c.getStringId());
							// Timestamp is tested before Date because Timestamp extends Date. In
							// the other order, timestamps would get the date-only style.
							if (tv.getValue() instanceof String){
								current.setCellValue((String)tv.getValue());
							}
							else if (tv.getValue() instanceof Timestamp){
								current.setCellValue((Timestamp)tv.getValue());
								current.setCellStyle(cellStyleDateAndTime);
							}
							else if (tv.getValue() instanceof Date){
								current.setCellValue((Date)tv.getValue());
								current.setCellStyle(cellStyleDate);
							}
							else if (tv.getValue() instanceof Number){
								// Numbers pass through toString and parseDouble; for example, Long
								// 42 becomes the numeric cell 42.0.
								current.setCellValue(Double.parseDouble(tv.getValue().toString()));
							}
							else if (tv.getValue() instanceof String[]){
								String[] values = (String[])tv.getValue();
								// A one-element array is written as its single element. Longer
								// arrays are joined, so {"a","b"} becomes "a, b".
								if (values.length==1){
									current.setCellValue(values[0]);
								}
								else{
									current.setCellValue(StringUtils.join(values,", "));
								}
							}
							else if (tv.getValue() instanceof Long[]){
								Long[] values = (Long[])tv.getValue();
								if (values.length==1){
									current.setCellValue(values[0]+"");
								}else{
									current.setCellValue(StringUtils.join(values,", "));
								}
							}
							else if (tv.getValue() instanceof LocalObject[]){
								LocalObject[] values = (LocalObject[])tv.getValue();
								if (values.length==1){
									// A single object is written as its numeric id when it has
									// one, and otherwise as its string id. Several objects are
									// joined using their toString.
									if (values[0].getId()==null)
										current.setCellValue(values[0].getStringId());
									else
										current.setCellValue(values[0].getId().longValue());
								}
								else{
									current.setCellValue(StringUtils.join(values,", "));
								}
							}
							else 	if(tv.getValue() == null)
									current.setCellValue("");
							else
								LOG.error("cannot print this type: " + tv.getValue().getClass().getName());
							// get next
							Cell next = current.getRow().getCell(current.getColumnIndex()+1);
							if (next==null)
							{
								next = current.getRow().createCell(current.getColumnIndex()+1);
							}
							current = next;
							col++;
						}
					}
					row++;
				}
			}
			
			// The document is registered first so that it has an internal file for the workbook to
			// be written to.
			Document d = registerDocument();

			File xlsFile = new File(d.getInternalFilename());
			FileOutputStream fos = new FileOutputStream(xlsFile);
	        wb.write(fos);
	        fos.close();
	        // The real byte size replaces the placeholder size and is saved through updateFields
	        // on the size column alone.
	        d.setSize((int)xlsFile.length());
	        cs.updateFields(d, new Integer[] { Document.COLUMN_SIZE }, ContentConstants.UNIQUE_NONE);
	        document = d.getId();
		}
		catch (Exception e) {
			LOG.error(e,e);
			// The user message uses the key "error.export.general" and takes the cause's message
			// as its argument.
			throw createException(e,"error.export.general",e.getMessage());
		}


	}

	private SmartServiceException createException(Throwable t, String key, Object... args) {
		return new SmartServiceException.Builder(this.getClass(), t).userMessage(key, args).build();
	}

	/**
	 * The target is chosen in order: first the explicit document_to_override, then the first
	 * document in folder with the same name and extension "xlsx", and otherwise a newly created
	 * document. A new version is made for an existing document. The current version is then
	 * downloaded, so the caller gets its internal filename.
	 */
	private Document registerDocument() throws Exception {

		String name = new_document_name;

		// Document properties
		String extension = "xlsx";

		ContentFilter cf = new ContentFilter(1);
		cf.setName(name);
		cf.setExtension(new String[] { extension });

		Long docId = null;

		// If existing document is specified, use it
		if (document_to_override!=null) {
			Document d = (Document)cs.getVersion(document_to_override, ContentConstants.VERSION_CURRENT);
			cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
			docId = d.getId();
		} else {
			// Otherwise, get the parent folder, and see if a document exists
			Content[] children = cs.getChildren(folder, cf, 0);

			// If existing document is found, version it
			if (children != null && children.length != 0) {

				Document d = (Document)children[0];
				cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
				docId = d.getId();
			} else {
				// Otherwise, no version of this file exists, so create a new file
				Document d = new Document();
				d.setName(name);
				d.setExtension(extension);
				d.setSize(1);		// Force to non-zero
	
				d.setParent(folder);
				d.setState(255);
	
				docId = cs.create(d, ContentConstants.UNIQUE_FOR_PARENT);
			}
		}

		if (docId!=null){
			// download returns an array, and its first element is the current version.
			return cs.download(docId, ContentConstants.VERSION_CURRENT, false)[0];
		}
		else
			return null;
	}



	//////////////////////////////////////////////
	////////loadReportFromArf
	//////

	private ProcessReport loadReportFromArf(Long reportId) throws Exception {
		return pas.getProcessReport(reportId);
	}

	@Override
	public void onSave(MessageContainer messages) {
	}

	@Override
	public void validate(MessageContainer messages) {
	}

	@Input(required=Required.OPTIONAL)
	@Name("Filter_Values")
	public void setFilterValues(TypedValue[] val) {
		this.filterValues = val;
	}
	
	@Input(required=Required.OPTIONAL)
	@Name("Filter_Columns")
	public void setFilterColumns(String[] val) {
		this.filterColumns = val;
	}
	
	@Input(required=Required.OPTIONAL)
	@Name("Excel_Base_Template")
	@DocumentDataType()
	public void setExcel_template(Long val) {
		this.excel_template = val;
	}

	@Input(required=Required.OPTIONAL)
	@Name("Cell_Keys")
	public void setCell_keys(String[] val) {
		this.cell_keys = val;
	}

	@Input(required=Required.OPTIONAL)
	@Name("Cell_Values")
	public void setCell_values(String[] val) {
		this.cell_values = val;
	}

	@Input(required=Required.OPTIONAL)
	@Name("Document_to_Overwrite")
	@DocumentDataType()
	public void setDocument_to_override(Long val) {
		this.document_to_override = val;
	}

	@Input(required=Required.OPTIONAL)
	@Name("New_Document_Folder")
	@FolderDataType()
	public void setFolder(Long val) {
		this.folder = val;
	}

	@Input(required=Required.OPTIONAL)
	@Name("New_Document_Name")
	public void setNew_document_name(String val) {
		this.new_document_name = val;
	}

	@Input(required=Required.OPTIONAL)
	@Name("Report_Starting_Cell")
	public void setReport_starting_cel(String val) {
		this.report_starting_cel = val;
	}
	
	@Input(required=Required.OPTIONAL)
	@Name("Report_Context")
	public void setReportContext(TypedValue val) {
		this.reportContext = val;
	}

	@Input(required=Required.OPTIONAL)
	@Name("Report")
	@DocumentDataType
	public void setReport(Long val) {
		this.report = val;
	}

	@Name("Output_Document")
	@DocumentDataType()
	public Long getDocument() {
		return this.document;
	}
	
	@Input(required=Required.ALWAYS)
	@Name("Include_Header_Row")
	public void setIncludeHeaderRow(Boolean val) {

		// A null input keeps the header row on.
		this.includeHeaderRow = (val==null) ? true : val;
	}
	
	@Input(required=Required.ALWAYS)
	@Name("sheetNumber")
	public void setSheetNumber(Long val) {
		this.sheetNumber = val;
	}
	

}
