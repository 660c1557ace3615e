/*
 * Serves an HTTP GET that runs a process analytics report for the caller and streams one page of
 * its results back as an .xls attachment. doGet reads the request parameters and builds a workbook
 * with its cell styles. It then loads the report definition, narrows it with setReportContext,
 * sets paging and fetches a result page with typed values. writeExcelWorkbook turns that page into
 * a bold header row and one row per result. The workbook, sheet, styles, report data and service
 * context live in instance fields that doGet fills before calling the helpers, so the helpers only
 * work in that order.
 */
package com.torneno.servlet.custom;

import com.torneno.analytics.excel_export.ExportHelper;
import com.torneno.process.expression.ExpressionEvaluationException;
import com.torneno.services.ASLIdentity;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.analytics2.ReportResultPage;
import com.torneno.suiteapi.type.TypedValue;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * One servlet instance serves every request, yet this request's workbook, report and context are
 * kept in fields, which is why doGet is synchronized: exports run one at a time per instance
 * instead of overwriting each other's state.
 */
public class ExportReportDataToExcelServletv2 extends HttpServlet {
	private static final Logger LOG = Logger.getLogger(ExportReportDataToExcelServletv2.class);

	/* Available request parameters */
	private static final String PARAM_REPORT_ID = "reportId";
	private static final String PARAM_FILENAME = "filename";
	/**
	 * Semicolon-separated numeric ids for process or process-model reports, or a single username
	 * for user-context reports; see setReportContext.
	 */
	private static final String PARAM_CONTEXT = "context";
	/**
	 * Both paging parameters are parsed as longs; a missing or unparsable value falls back to 0
	 * for startIndex and -1 for batchSize.
	 */
	private static final String PARAM_START_INDEX = "startIndex";
	private static final String PARAM_BATCH_SIZE = "batchSize";
	
	/* DateFormat style of the formatted dates and times */
	private final int DATE_FORMAT = DateFormat.MEDIUM;
	
	/**
	 * Report definition for the current request; writeExcelWorkbook reads its columns from this
	 * field rather than from a parameter, so doGet must set it first.
	 */
	private ReportData reportData;

	/**
	 * Rebuilt on every request; the sheet named ExportedData is the only sheet written.
	 */
	private HSSFWorkbook wb;
	private Sheet sheet;
	/**
	 * Created by initWorkbookFormatting for each new workbook, since POI cell styles belong to the
	 * workbook that made them.
	 */
	private CellStyle styleHeader;
	private CellStyle styleDate;
	private CellStyle styleDateTime;
	
	/** Service context of the caller **/
	private ServiceContext sc;

	/**
	 * The whole export, including the report query and writing the bytes, runs while holding this
	 * instance's lock.
	 */
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) {
		// get service context and locale for caller
		sc = WebServiceContextFactory.getServiceContext(request);
		// The locale picks the date pattern in initWorkbookFormatting and is also passed to the
		// date formatters.
		Locale currentLocale = sc.getLocale();
		
		/* Get ProcessAnalytics service */
		ProcessAnalyticsService processAnalyticsService = ServiceLocator.getProcessAnalyticsService2(sc);

		// reportId is required: a missing or non-numeric value makes parseLong throw here, outside
		// the try blocks below, so doGet exits before any response header is set.
		Long reportId = Long.parseLong(request.getParameter(PARAM_REPORT_ID));
		Long startIndex = new Long(0);
		// When batchSize is absent, -1 is handed to the report unchanged; its meaning is left to
		// the analytics service.
		Long batchSize = new Long(-1);
		// Any failure, including a null parameter, keeps the default; for example startIndex=abc
		// exports from index 0.
		try {
			startIndex = Long.parseLong(request.getParameter(PARAM_START_INDEX));
		} catch (Exception e) {
			// use default
			LOG.debug("Error parsing startIndex, using default");
		}
		try {
			batchSize = Long.parseLong(request.getParameter(PARAM_BATCH_SIZE));
		} catch (Exception e) {
			// use default
			LOG.debug("Error parsing batchSize, using default");
		}

		String filename = request.getParameter(PARAM_FILENAME);
		// isBlank treats null, empty and whitespace-only names alike, so a filename of spaces also
		// gets the default name.
		if(StringUtils.isBlank(filename)) {
			filename = "Appian_Data_Export";
		}

		// Left null when absent; setReportContext treats null as no override for id contexts and
		// as the caller for user contexts.
		String contextString = request.getParameter(PARAM_CONTEXT);

		try {
			// try-with-resources closes the servlet stream even when building the workbook fails;
			// the outer catch then only logs.
			try (ServletOutputStream outputStream = response.getOutputStream()) {
				/* Set the Content Type of the response */
				response.setContentType("application/vnd.ms-excel");
				// These headers still take effect because nothing is written to the stream until
				// wb.write at the end. Example: filename=sales gives attachment;
				// filename=sales.xls.
				response.setHeader("Content-Disposition", "attachment; filename=" + filename + ".xls");

				/* Initialize the workbook and grab the first sheet as our datasheet */
				wb = new HSSFWorkbook();
				sheet = wb.createSheet("ExportedData");
				
				// Must follow workbook creation because the styles and data formats are created
				// from wb.
				initWorkbookFormatting(currentLocale);
				
				/* Get report definition for context settings */
				ProcessReport report = processAnalyticsService.getProcessReport(reportId);
				// The report's data object is modified in place by the next steps and then handed
				// back to the service to run the query.
				reportData = report.getData();

				// The caller's identity is cast to ASLIdentity to get the username used when a
				// user-context report receives no explicit context.
				setReportContext(reportData, contextString, ((ASLIdentity) sc.getIdentity()).getIdentity());

				/* Set Batch Size and Start Index if included */
				reportData.setBatchSize(batchSize.intValue());
				// intValue narrows both longs to int before they reach the report.
				reportData.setStartIndex(startIndex.intValue());

				ReportResultPage reportResultPage = processAnalyticsService.getReportPageWithTypedValues(reportData);				
				
				// The header and data start at column A, so the returned count of shown columns is
				// exactly the range of column indexes to autosize.
				int numColumns = writeExcelWorkbook(reportResultPage);
				
				/* Loop through the header cells and autofit column width */
				for (int i = 0; i < numColumns; i++) {
					sheet.autoSizeColumn(i);
				}

				/* Write excel workbook to output stream and write */
				wb.write(outputStream);
			}

		} catch (Exception e) {
			// Only logs; no error status is set, and an exception before wb.write means no
			// workbook bytes are sent.
			LOG.error("Unexpected error writing data to excel file", e);
		}
	}

	/**
	 * Builds the three styles from the caller's locale; only an exact match with Locale.US gets
	 * month-first dates, so en_GB, en_CA or plain en get dd/mm/yyyy.
	 */
	private void initWorkbookFormatting(Locale locale) {
		String dateformat = "dd/mm/yyyy";

		/* Set dateformat for US users */
		if(locale.equals(Locale.US)) { 
			// In Excel format codes mm here means month, but after hh it means minutes, so US
			// date-times use mm/dd/yyyy hh:mm with a 24-hour clock.
			dateformat = "mm/dd/yyyy";
		}

		DataFormat dataFormat = wb.createDataFormat();
		styleDateTime = wb.createCellStyle();
		styleDateTime.setDataFormat(dataFormat.getFormat(dateformat + " hh:mm"));
		
		styleDate = wb.createCellStyle();
		styleDate.setDataFormat(dataFormat.getFormat(dateformat));
		
		styleHeader = wb.createCellStyle();
		Font font = wb.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		styleHeader.setFont(font);
		styleHeader.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
		// The fill colour only shows with a solid foreground pattern; without this line the header
		// cells stay unfilled.
		styleHeader.setFillPattern(CellStyle.SOLID_FOREGROUND);
	}

	/**
	 * Sets which objects the report runs against, by context type: 8 and 10 get one user, 4 gets
	 * process ids and 1 gets process model ids. For any other type, or with no context string for
	 * types 4 and 1, the context already in the report is kept.
	 */
	private void setReportContext(ReportData data, String contextString, String scUsername) {
		/* Check and set context for report */
		int ctxType = data.getContextType();	

		/* If the report is user context, use the id passed in as user id, or the logged in user if none is passed */
		if (ctxType==8 || ctxType==10) { 
			// Only null falls back to the caller; an empty context parameter is used as the
			// username as it is.
			String username = (contextString==null) ? scUsername : contextString;

			if (LOG.isDebugEnabled()) LOG.debug("Adding  User Context to Task Report: " + username);

			LocalObject usercontext = new LocalObject();
			usercontext.setType(ObjectTypeMapping.TYPE_USER);
			usercontext.setStringId(username);

			LocalObject[] ucarray = new LocalObject[1];
			ucarray[0] = usercontext;

			data.setContext(ucarray);

		} else if (contextString != null) { 
			/* Convert context string to longarray */
			String[] contextIDs = contextString.split(";");
			Long[] cidArray = new Long[contextIDs.length];

			for(int i=0; i < contextIDs.length; i++) {
				cidArray[i] = Long.parseLong(contextIDs[i]);
			}

			// Example: context=12;45 on a type 4 report gives two process objects with ids 12 and
			// 45. The ids are parsed for every type, including those with no branch below.
			int numIDs = cidArray.length;

			if (ctxType==4) {
				/* Context is process instance context */
				if (LOG.isDebugEnabled()) LOG.debug("Adding Custom Context to Process Report: " + numIDs + " IDs");

				LocalObject intContext;
				LocalObject[] pcarray = new LocalObject[numIDs];

				for (int i=0; i<numIDs; i++) {
					intContext = new LocalObject();
					intContext.setType(ObjectTypeMapping.TYPE_BPM_PROCESS);
					intContext.setId(cidArray[i]);

					pcarray[i] = intContext;
				}
				data.setContext(pcarray);

			} else if (ctxType==1) {
				/* Context is process model id context */
				if (LOG.isDebugEnabled()) LOG.debug("Adding Custom Context to Process Model Report: " + numIDs + " IDs");

				LocalObject intContext;
				LocalObject[] pmcarray = new LocalObject[numIDs];

				for (int i=0; i<numIDs; i++) {
					intContext = new LocalObject();
					intContext.setType(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL);
					intContext.setId(cidArray[i]);

					pmcarray[i] = intContext;
				}
				data.setContext(pmcarray);
			}
		}
	}

	/**
	 * Writes the header at A1 and one row per result beneath it, skipping columns whose show flag
	 * is false, and returns how many columns were shown. Values and type codes come from the page,
	 * keyed by each column's string id.
	 */
	private int writeExcelWorkbook(ReportResultPage resultPage) {
        int rowi = 0;
        int displayedColumnCount = 0;

        Column[] columns = reportData.getColumns();
        Map<String, Integer> columnTypes = resultPage.getColumnTypes();

        // ExportHelper.getCell is used both with the A1-style reference here and with the row and
        // column indexes below.
        Cell reportStart = ExportHelper.getCell(sheet,"a1");
        Cell current = reportStart; //a1 cell

        /* Parse the Column headers and add cellstyle to each one */
        for(Column c : columns){
            /* Test if "show" is true, (Column is showing) */
            if(c.getShow()) {
                displayedColumnCount++;

                current.setCellValue(c.getName());
                current.setCellStyle(styleHeader);

                /* Move to the next column over */
                Cell next = current.getRow().getCell((current.getColumnIndex()+1));

                /* If next is null, need to create the new column for the header */
                if(next == null){
                    next = current.getRow().createCell(current.getColumnIndex()+1);
                }
                current = next;
                
            }
        }

        /* Move to A2 cell */
        current = ExportHelper.getCell(sheet, (reportStart.getRowIndex()+1), reportStart.getColumnIndex());
        // Result i goes to row index i+1, right under the header; the first result lands in
        // spreadsheet row 2.
        rowi = current.getRowIndex();// a2 row
        int startCol = reportStart.getColumnIndex();

        for (int i=0; i<resultPage.getResults().length; i++){
        	
            /* Convert the row into a HashMap to easily access the results */
            HashMap rowData = (HashMap) resultPage.getResults()[i];

            // celli only advances for shown columns, so each value lands under its own header even
            // when hidden columns sit between them.
            int celli = startCol; //current cell index

            for(Column c : columns){
            	
                if (c.getShow()){ //Check if cell displayed, otherwise ignore
                    // The target cell is looked up from rowi and celli on every column; the
                    // neighbour step at the end of the loop does not decide where the next value
                    // goes.
                    current = ExportHelper.getCell(sheet, rowi, celli);

                    /* Grab the TypedValue out of the HashMap */
                    TypedValue val = (TypedValue) rowData.get(c.getStringId());

                    Integer type = columnTypes.get(c.getStringId());

	                // A null value, empty text or text that is blank after trimming gives an empty
	                // cell: a value of three spaces is written as an empty string. The switch
	                // below is reached only with a non-null value.
	                if(val != null && (!"".equals(val.toString()) && val.getValue() != null && 
							!"".equals(val.getValue()) && !"".equals(val.getValue().toString()) && !"".equals(val.getValue().toString().trim()) )) { //typedvalue not empty
                    
                        /* Try to set the value using the right ExcelFormatter function */
		                try {

		                    // Each case from 100 up except 101 calls the same formatter as the
		                    // case 100 lower but passes the value as an array; scalar cases wrap
		                    // their value in a one-element array so one formatter serves both.
		                    // Codes with no case, such as 1 or 6, go to default.
		                    switch(type) {									
		                    case 2:
		                        current.setCellValue(ExcelFormatter.formatDecimals(new Double[] { (Double) val.getValue() }, c.getFormatToken()));
		                        break;                            
		                        
		                    case 26:
		                        current.setCellValue(ExcelFormatter.formatBoolean(new Long[] { (Long) val.getValue() }));
		                        break;
		                        
		                    case 7:
		                        // Dates use the MEDIUM DateFormat style in the caller's locale;
		                        // the date-time cases also pass the caller's time zone.
		                        current.setCellValue(ExcelFormatter.formatDates(new String[] { val.getValue().toString() }, DATE_FORMAT, sc.getLocale()));
		                        break;
		                        
		                    case 3:	                   
		                        current.setCellValue(ExcelFormatter.formatString(new String[] { val.getValue().toString() }));
		                        break;  
		                        
		                    case 4:
		                        current.setCellValue(ExcelFormatter.retrieveUserNamesFormatted(new String[] { (String) val.getValue()}, sc));
		                        break;
		                        
		                    case 5:		       
		                        current.setCellValue(ExcelFormatter.retrieveGroupNames(new Long[] { (Long) val.getValue() }, sc));
		                        break;
		                        
		                    case 27:
		                    case 28:
		                        current.setCellValue(ExcelFormatter.retrieveLocalObjectFormatted(new LocalObject[] { (LocalObject) val.getValue() }, sc));
		                        break;
		                        
		                    case 12:
		                    case 13:
		                        current.setCellValue(ExcelFormatter.formatContentObject(new Long[] { (Long) val.getValue() }, sc));
		                        break;
		                        
		                    case 29:
		                        // The only formatter here given a single string rather than an
		                        // array.
		                        current.setCellValue(ExcelFormatter.formatDuration(val.getValue().toString(), sc, sc.getLocale()));
		                        break;
		                        
		                    case 9:
		                        current.setCellValue(ExcelFormatter.formatDateTimes(new String[] { val.getValue().toString() }, DATE_FORMAT, DATE_FORMAT, sc.getLocale(), sc.getTimeZone()));
		                        break;
		                        
		                    case 101:
		                        current.setCellValue(ExcelFormatter.formatIntegers((Long[]) val.getValue()));
		                        break;
		                        
		                    case 102:
		                        current.setCellValue(ExcelFormatter.formatDecimals((Double[]) val.getValue(), c.getFormatToken()));
		                        break;
		                        
		                    case 126:
		                        current.setCellValue(ExcelFormatter.formatBoolean((Long[]) val.getValue()));
		                        break;
		                        
		                    case 107:	                        
	                            ArrayList<String> dateList = new ArrayList<String>();

	                            // Null elements become empty strings so each date keeps its
	                            // position: [d1, null, d2] is formatted as three entries with the
	                            // middle one blank.
	                            for (Object date : (Object[]) val.getValue()){
	                                if(date != null){
	                                    dateList.add(date.toString());
	                                }else{
	                                    dateList.add("");
	                                }
	                            }
		                        current.setCellValue(ExcelFormatter.formatDates(dateList.toArray(new String[0]), DATE_FORMAT, sc.getLocale()));
		                        break;      
		                        
		                    case 103:		                        
		                        current.setCellValue(ExcelFormatter.formatString((String[]) val.getValue()));
		                        break;
		                        
		                    case 104:
		                        current.setCellValue(ExcelFormatter.retrieveUserNamesFormatted((String[]) val.getValue(), sc));
		                        break;
		                        
		                    case 105:
		                        current.setCellValue(ExcelFormatter.retrieveGroupNames((Long[])val.getValue(), sc));
		                        break;
		                        
		                    case 112:
		                    case 113:
		                        current.setCellValue(ExcelFormatter.formatContentObject((Long[]) val.getValue(), sc));
		                        break;
		                        
		                    case 127:
		                    case 128:
		                        current.setCellValue(ExcelFormatter.retrieveLocalObjectFormatted((LocalObject[]) val.getValue(), sc));
		                        break;
		                        
		                    case 109:
	                            ArrayList<String> dateTimeList = new ArrayList<String>();

	                            for (Object dateTime : (Object[]) val.getValue()) {
	                                if(dateTime != null){
	                                    dateTimeList.add(dateTime.toString());
	                                }else{
	                                    dateTimeList.add("");
	                                }
	                            }
		                        current.setCellValue(ExcelFormatter.formatDateTimes(dateTimeList.toArray(new String[0]), DATE_FORMAT, DATE_FORMAT, sc.getLocale(), sc.getTimeZone()));
		                        break;
		                        
		                    default:
		                    	if (LOG.isDebugEnabled()) {
			                    	LOG.debug("Type didn't match the listed types: " + type.intValue() + " Value is: " + val.getValue() + " Format is: " + c.getFormatToken());		                      		
		                    	}
		                        // Unknown codes are written as the value's toString; the debug log
		                        // records the code, value and format token.
		                        current.setCellValue(val.getValue().toString());
		                        break;
		                    }
	                    } catch (PrivilegeException | InvalidGroupException | InvalidContentException | InvalidVersionException | ParseException |  NumberFormatException | ExpressionEvaluationException e) {
	                        // Errors are caught per cell: the column name and the result's
	                        // zero-based index in this page are logged, this cell is left unset,
	                        // and the export moves on to the next column.
	                        LOG.error("Error in column " + c.getName() + " row " + i, e);
	                    }
	                } else {
	                    current.setCellValue("");	                           	                        
	                }

                    /* Move to the next column over */
                    Cell next = current.getRow().getCell((current.getColumnIndex()+1));

                    if(next == null) {
                        next = current.getRow().createCell(current.getColumnIndex()+1);
                    }
                    current = next;
                    // Keeps celli in step with the cell just created to the right.
                    celli++;                    
                }
            }
            rowi++;
        }
		
		// Counts shown columns, not rows; doGet autosizes columns 0 through this count minus one.
		return displayedColumnCount;
	}
}
