/* Stand-in for the suite's API. */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The content repository over a folder on disk (setting content.dir, default "content"): a folder is a
 * directory "<id>-<name>", a document a file "<id>-<name>.<extension>" inside its folder's directory.
 * A document keeps its id across versions: a new version replaces the file's content.
 */
public class ContentService {

	private File root() {
		File root = new File(System.getProperty("content.dir", "content"));
		root.mkdirs();
		return root;
	}

	private List<File> all() {
		List<File> files = new ArrayList<File>();
		for (File folder : root().listFiles()) {
			files.add(folder);
			if (folder.isDirectory()) {
				files.addAll(Arrays.asList(folder.listFiles()));
			}
		}
		return files;
	}

	private static long idOf(File f) {
		return Long.parseLong(f.getName().substring(0, f.getName().indexOf('-')));
	}

	private File find(Long id) throws InvalidContentException {
		for (File f : all()) {
			if (id != null && idOf(f) == id) {
				return f;
			}
		}
		throw new InvalidContentException("No content with id " + id);
	}

	private static Content toContent(File f) {
		String name = f.getName().substring(f.getName().indexOf('-') + 1);
		Content c;
		if (f.isDirectory()) {
			c = new Content();
		} else {
			Document d = new Document();
			d.setExtension(name.substring(name.lastIndexOf('.') + 1));
			d.setSize((int) f.length());
			d.setInternalFilename(f.getPath());
			d.setParent(idOf(f.getParentFile()));
			name = name.substring(0, name.lastIndexOf('.'));
			c = d;
		}
		c.setId(idOf(f));
		c.setName(name);
		return c;
	}

	public Content getVersion(Long id, Integer version) throws InvalidContentException {
		return toContent(find(id));
	}

	public String getInternalFilename(Long contentId) throws InvalidContentException {
		return find(contentId).getPath();
	}

	public Document[] download(Long id, Integer version, boolean checkout) throws InvalidContentException {
		return new Document[] { (Document) getVersion(id, version) };
	}

	public Content[] getChildren(Long folder, ContentFilter filter, int startIndex) throws InvalidContentException {
		List<Content> children = new ArrayList<Content>();
		for (File f : find(folder).listFiles()) {
			Content c = toContent(f);
			if (c.getName().equals(filter.getName())
					&& Arrays.asList(filter.getExtension()).contains(((Document) c).getExtension())) {
				children.add(c);
			}
		}
		return children.toArray(new Content[children.size()]);
	}

	/** Creates a folder, or an empty document in its parent folder, and returns its new id. */
	public Long create(Content c, Integer unique) throws InvalidContentException, IOException {
		long id = 0;
		for (File f : all()) {
			id = Math.max(id, idOf(f));
		}
		id++;
		if (c instanceof Document) {
			File file = new File(find(c.getParent()), id + "-" + c.getName() + "." + ((Document) c).getExtension());
			file.createNewFile();
		} else {
			new File(root(), id + "-" + c.getName()).mkdir();
		}
		return id;
	}

	/** A new version of the document under the same id: empty until its content is written. */
	public Long createVersion(Content c, Integer unique) throws InvalidContentException, IOException {
		new FileOutputStream(find(c.getId())).close();
		return c.getId();
	}

	/** The size is the file's own, so there is nothing else to keep. */
	public void updateFields(Content c, Integer[] columns, Integer unique) throws InvalidContentException {
		find(c.getId());
	}
}
