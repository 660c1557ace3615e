/*
 * Runs a SQL query against a data source named by JNDI and saves the result as a delimited text
 * document in the content store, as a process smart service. Input values arrive through the
 * annotated setters and are held in fields that run reads. run first checks the target: either a
 * document to overwrite, or a folder plus a name; for an overwrite it also checks that the
 * extension matches. It then opens a connection and has DBUtils turn the query result into
 * delimited text, with an optional header and the chosen line ending. Finally it closes the
 * connection, passes the text to DocUtils to create or overwrite the document, and exposes the
 * resulting id through getOutput_document.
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

@PaletteInfo(paletteCategory = "Appian Smart Services", palette = "Document Generation")
public class ExportSqlToFlatFile_v2 extends AppianSmartService {

    private static final Logger LOG = Logger.getLogger(ExportSqlToFlatFile_v2.class);

    private String jndiName;
    private String sql;
    private String document_name_to_create;
    private Long document_save_directory;
    private Boolean include_header_row;
    private String delimiter;
    private String extension;
    /**
     * A null or 0 id both mean no overwrite, so a folder and a document name are then required.
     */
    private Long document_to_overwrite;
    /**
     * Set only when registration succeeds; it keeps its earlier value, null at first, if any step
     * throws.
     */
    private Long output_document;
    private String end_of_line;
    private Context ctx;
    private ContentService cs;

    /**
     * run uses both collaborators: cs to read the existing document's version and to register the
     * output, and ctx to resolve the JNDI data source.
     */
    public ExportSqlToFlatFile_v2(ContentService cs, Context ctx) {
        this.cs = cs;
        this.ctx = ctx;
    }

    /**
     * The steps run in order: check the target, export, then register. A target error stops the
     * run before any database connection is opened.
     */
    @Override
    public void run() throws SmartServiceException {
        /*
         * Either a document to overwrite, or a folder together with a document name, must be given. When
         * overwriting, the existing document's extension is checked against the requested one.
         */
        if (document_to_overwrite == null || document_to_overwrite.intValue() == 0) {
            if (document_save_directory == null) {
                /*
                 * Neither a folder nor a document to overwrite was given, so the document cannot be saved.
                 */
                String msg = "Attempt to export to a CSV with an invalid folder or document id.  " +
                        "Either the 'Folder' or 'Document_To_Override' parameters are required. ";
                throw new SmartServiceException.Builder(getClass(),
                        new Exception(msg)).build();
            } else if (document_name_to_create == null || "".equals(document_name_to_create)) {
                /*
                 * A folder was given without a valid document name, so the document cannot be saved.
                 */
                String msg = "Attempt to export to a CSV with an invalid document name.  " +
                        "When the 'Folder' parameter is specified, the 'Document_Name' parameter is required. ";
                throw new SmartServiceException.Builder(getClass(),
                        new Exception(msg)).build();
            }
        } else {
            if (document_to_overwrite != null) {
                /*
                 * A document to overwrite was given: check that the requested extension matches the existing one.
                 * A mismatch stops the run; any other failure here is only logged.
                 */
                try {
                    String existingExtension = ((Document) cs.getVersion(document_to_overwrite,
                            ContentConstants.VERSION_CURRENT)).getExtension();
                    // The comparison also handles a null requested extension, which matches only a
                    // null existing one. For example, requested "csv" against an existing "txt"
                    // throws.
                    if (this.extension == null ? existingExtension != null
                            : !this.extension.equals(existingExtension)) {
                        String msg = "Attempt to export to an existing file with a different extension. ";
                        throw new SmartServiceException.Builder(getClass(),
                                new Exception(msg)).build();
                    }
                } catch (SmartServiceException e) {
                    // The mismatch is rethrown here so that the broader catch below cannot log it
                    // and let the run continue.
                    throw e;
                } catch (Exception e) {
                    LOG.error(e, e);
                }
            }
        }
        StringBuffer contents = null;
        Connection conn = null;
        try {
            // Any lookup or connection failure is logged and rethrown as a SmartServiceException,
            // so no query is attempted without a connection.
            conn = DBUtils.getConnection(jndiName, ctx);
        } catch (Exception e) {
            LOG.error(e, e);
            throw new SmartServiceException.Builder(getClass(), e).build();
        }

        try {
            // The text is built fully in memory, and the delimiter, header flag and line ending
            // are passed through unchanged.
            contents = DBUtils.exportData(conn, sql, delimiter,
                    include_header_row, end_of_line);
        } catch (Exception e) {
            LOG.error(e, e);
            throw new SmartServiceException.Builder(getClass(), e).build();
        } finally {
            try {
                // Closing in finally releases the connection whether the export succeeds or
                // throws. A close failure is only logged, so it does not replace the export's own
                // exception.
                conn.close();
            } catch (SQLException e) {
                LOG.error(e, e);
            }
        }

        /* Register the Document */
        try {
            // The overwrite id, folder and name are all passed through; the checks at the start of
            // run ensure that either the overwrite id or the folder and name are usable.
            output_document = DocUtils.registerDocument(cs, document_to_overwrite,
                    document_save_directory, document_name_to_create,
                    extension, contents.toString());
        } catch (Exception e) {
            LOG.error(e, e);
            throw new SmartServiceException.Builder(getClass(), e).build();
        }
    }

    /**
     * No design-time checks are done; the target parameters are checked in run instead.
     */
    @Override
    public void onSave(MessageContainer messages) {
    }

    @Override
    public void validate(MessageContainer messages) {
    }

    @Input(required = Required.ALWAYS)
    @Name("jndiName")
    public void setJndiName(String value) {
        this.jndiName = value;
    }

    @Input(required = Required.ALWAYS)
    @Name("sql")
    public void setSql(String value) {
        this.sql = value;
    }

    @Input(required = Required.OPTIONAL)
    @Name("document_name_to_create")
    public void setDocument_name_to_create(String value) {
        this.document_name_to_create = value;
    }

    @Input(required = Required.OPTIONAL)
    @Name("document_save_directory")
    @FolderDataType()
    public void setDocument_save_directory(Long value) {
        this.document_save_directory = value;
    }

    @Input(required = Required.ALWAYS)
    @Name("delimiter")
    public void setDelimiter(String value) {
        this.delimiter = value;
    }

    @Input(required = Required.ALWAYS)
    @Name("extension")
    public void setExtension(String value) {
        this.extension = value;
    }

    @Input(required = Required.ALWAYS)
    @Name("end_of_line")
    public void setEndOfLine(String value) {
        this.end_of_line = value;
    }

    @Input(required = Required.OPTIONAL)
    @Name("include_header_row")
    public void setInclude_header_row(Boolean value) {
        this.include_header_row = value;
    }

    @Input(required = Required.OPTIONAL)
    @Name("document_to_overwrite")
    @DocumentDataType()
    public void setDocument_to_overwrite(Long document_id) {
        this.document_to_overwrite = document_id;
    }

    /**
     * Returns the id stored by run after registration, or null if registration never completed.
     */
    @Name("output_document")
    @DocumentDataType()
    public Long getOutput_document() {
        return output_document;
    }
}
