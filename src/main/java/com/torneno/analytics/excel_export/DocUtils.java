/*
 * Stores text as a document in the content service. It first picks the document to replace: the
 * given id when it is neither null nor 0, otherwise the first child of the folder with the same
 * name and extension. It then makes a new version of that document, or creates a new document when
 * none was found. Finally it writes the text as UTF-8 into the current version's internal file and
 * saves the file's measured byte size.
 */
package com.torneno.analytics.excel_export;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class DocUtils {

	/**
	 * Writes the contents into a new version of docToOverwrite when given (not 0), else of the same-named
	 * document in the folder, else into a new document there, and returns the document's id.
	 */
	public static Long registerDocument(ContentService cs, Long docToOverwrite, Long folder, String name,
			String extension, String contents) throws Exception {
		Long docId = null;
		if (docToOverwrite != null && docToOverwrite.longValue() != 0) {
			docId = docToOverwrite;
		} else {
			ContentFilter cf = new ContentFilter(1);
			cf.setName(name);
			cf.setExtension(new String[] { extension });
			// Only children[0] is used, so when several children match, the first one the service
			// returns is the one that gets versioned.
			Content[] children = cs.getChildren(folder, cf, 0);
			if (children != null && children.length != 0) {
				docId = children[0].getId();
			}
		}

		Document d;
		if (docId != null) {
			d = (Document) cs.getVersion(docId, ContentConstants.VERSION_CURRENT);
			cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
		} else {
			d = new Document();
			d.setName(name);
			d.setExtension(extension);
			// This size is provisional, set before the file exists; the real byte count is written
			// once the file is filled.
			d.setSize(1);		// Force to non-zero
			d.setParent(folder);
			d.setState(255);
			docId = cs.create(d, ContentConstants.UNIQUE_FOR_PARENT);
		}

		// Downloading the current version yields the internal filename, so the write has to come
		// after the version is made or the document is created.
		d = cs.download(docId, ContentConstants.VERSION_CURRENT, false)[0];
		File file = new File(d.getInternalFilename());
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			out.write(contents);
		} finally {
			out.close();
		}
		// file.length() counts bytes, not characters, so multi-byte UTF-8 text gives a size larger
		// than contents.length().
		d.setSize((int) file.length());
		cs.updateFields(d, new Integer[] { Document.COLUMN_SIZE }, ContentConstants.UNIQUE_NONE);
		return docId;
	}
}
