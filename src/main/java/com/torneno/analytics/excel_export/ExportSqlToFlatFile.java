/*
 * Runs one SQL statement over a connection looked up by JNDI name and stores the delimited text
 * result as a document; the class is deprecated. `run` first checks the target: with no document
 * to overwrite, or an id of 0, a folder and a non-empty name are required. Otherwise the existing
 * document's extension must match `extension`. DBUtils then supplies the connection and builds the
 * text from the delimiter, header flag and line ending, and the connection is closed.
 * DocUtils.registerDocument stores the text, and its returned id becomes the output.
 */
package com.torneno.analytics.excel_export;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;

import org.apache.log4j.Logger;

@Deprecated
@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Generation")
public class ExportSqlToFlatFile extends AppianSmartService  {

	private final static Logger LOG = Logger.getLogger(ExportSqlToFlatFile.class);
	
	private String jndiName;
	
	private String sql;
	
	private String document_name_to_create;
	
	/** The document parent folder */
	private Long document_save_directory;
	
	private Boolean include_header_row;
	
	private String delimiter;
	
	private String extension;
	
	/** If the user wants to override a existing document */
	private Long document_to_overwrite;
	
	private Long output_document;
	
	/**
	 * Has no setter, so every line ends with "\n".
	 */
	private String end_of_line = "\n";
	
	private Context ctx;
	
	private ContentService cs;

	public ExportSqlToFlatFile(ContentService cs, Context ctx) {
		this.cs = cs;
		this.ctx = ctx;
	}

	public void run() throws SmartServiceException
	{
		// An id of 0 counts as no document, so the folder and name checks apply.
		if (document_to_overwrite==null || (document_to_overwrite!=null && document_to_overwrite.intValue()==0)){
			if (document_save_directory==null){
				String msg = "Attempt to export to a CSV with an invalid folder or document id.  Either the 'Folder' or 'Document_To_Override' parameters are required. ";
				throw new SmartServiceException.Builder(this.getClass(), new Exception(msg)).build();
			}
			if (document_name_to_create==null || "".equals(document_name_to_create)){
				String msg = "Attempt to export to a CSV with an invalid document name.  When the 'Folder' parameter is specified, the 'Document_Name' parameter is required. ";
				throw new SmartServiceException.Builder(this.getClass(), new Exception(msg)).build();
			}
		}
		else{
			if (document_to_overwrite!=null){
				try{
					Document doc = (Document) cs.getVersion(document_to_overwrite, ContentConstants.VERSION_CURRENT);
					// The comparison handles null: a null extension matches only a document whose
					// extension is null, and "csv" against "txt" fails.
					if (extension==null ? doc.getExtension()!=null : !extension.equals(doc.getExtension())){
						String msg = "Attempt to export to an existing file with a different extension. ";
						throw new SmartServiceException.Builder(this.getClass(), new Exception(msg)).build();
					}
				}
				catch (SmartServiceException e){
					// The extension mismatch is rethrown here so that the generic catch below does
					// not swallow it. Other failures while loading the document are only logged,
					// and the export continues.
					throw e;
				}
				catch (Exception e){
					LOG.error(e,e);
				}
			}
		}

		StringBuffer contents = null;
		
		// get a connection using the jndi name
		Connection conn = null;
		try{
			conn = DBUtils.getConnection(jndiName, ctx);
		}catch(Exception e){
			LOG.error(e,e);
			throw new SmartServiceException.Builder(this.getClass(), e).build();
		}
		
		try{
			contents = DBUtils.exportData(conn, sql, delimiter, include_header_row, end_of_line);
		}catch(Exception e){
			LOG.error(e,e);
			throw new SmartServiceException.Builder(this.getClass(), e).build();
		}		
		finally{
		   // The connection is closed whether or not the export succeeds. Errors on close are
		   // logged and not rethrown.
		   try{ conn.close(); }catch(SQLException sqle ){ LOG.error(sqle,sqle); }
		}
		
		// now register document back
		try{
			// output_document stays unset if registration throws, because the exception is wrapped
			// and rethrown.
			output_document = DocUtils.registerDocument(
					cs, 
					document_to_overwrite,
					document_save_directory, 
					document_name_to_create, 
					extension, 
					contents.toString());
		}catch(Exception e){
			LOG.error(e,e);
			throw new SmartServiceException.Builder(this.getClass(), e).build();
		}

	}

	@Override
	public void onSave(MessageContainer messages) {
	}

	
	@Override
	public void validate(MessageContainer messages) {
	}

	
	@Input(required = Required.ALWAYS)
	@Name("jndiName")
	public void setJndiName(String val) {
		jndiName = val;
	}
	

	@Input(required = Required.ALWAYS)
	@Name("sql")
	public void setSql(String val) {
		sql = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("document_name_to_create")
	public void setDocument_name_to_create(String val) {
		document_name_to_create = val;
	}
	
	/** The document parent folder */
	@Input(required = Required.OPTIONAL)
	@Name("document_save_directory")
	@FolderDataType()
	public void setDocument_save_directory(Long val) {
		document_save_directory = val;
	}
	
	@Input(required = Required.ALWAYS)
	@Name("delimiter")
	public void setDelimiter(String val) {
		delimiter = val;
	}
	
	@Input(required = Required.ALWAYS)
	@Name("extension")
	public void setExtension(String val) {
		extension = val;
	}
	
	@Input(required = Required.OPTIONAL)
	@Name("include_header_row")
	public void setInclude_header_row(Boolean val) {
		// Optional, so a null value is passed on to DBUtils.exportData unchanged.
		include_header_row = val;
	}
	
	@Input(required = Required.OPTIONAL)
	@Name("document_to_overwrite")
	@DocumentDataType
	public void setDocument_to_overwrite(Long val) {
		document_to_overwrite = val;
	}
	
	@Name("output_document")
	@DocumentDataType()
	public Long getOutput_document() {
		return output_document;
	}

}
