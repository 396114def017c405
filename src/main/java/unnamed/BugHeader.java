/*
 * Holds one bug's child id, parent id, active state and a set of flag strings, and loads or saves
 * them as a line-based text file in the directory of bug manager 0. The reading constructor parses
 * the layout that save writes: fixed "mChildId: " and "mParentId: " prefixes, an optional
 * "mActive" line, and an "mFlags:" line followed by the flag names.
 */
package unnamed;

import com.other.BugManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class BugHeader {
	public int childId;
	public int parentId;
	public boolean active;

	public Hashtable flags;

	public BugHeader(String filename) throws IOException {
		Hashtable h;
		BufferedReader br = BugManager.getProperBufferedReader(new FileInputStream(new File(com.other.ContextManager.getBugManager(0)
				.getBugDirectory(), filename)));

		this.flags = h = new Hashtable();
		this.active = false;
		String i;
		boolean b = false;
		do {
			i = br.readLine();
			if (i != null) {
				if (b) {
					h.put(i, "1");
				} else if (i.indexOf("mChildId") == 0) {
					// The prefix "mChildId: " is 10 characters, so the number starts at index 10;
					// "mParentId: " below is 11.
					this.childId = Integer.parseInt(i.substring(10));
				} else if (i.indexOf("mParentId") == 0) {
					this.parentId = Integer.parseInt(i.substring(11));
				} else if (i.indexOf("mActive") == 0) {
					this.active = true;
				} else if (i.indexOf("mFlags") == 0) {
					b = true;
				}
			}
		} while (i != null);
		br.close();
	}

	public BugHeader(int newChildId, int newParentId) {
		this.childId = newChildId;
		this.parentId = newParentId;
		this.active = true;
		this.flags = new Hashtable();
	}

	public void save() throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(new File(com.other.ContextManager.getBugManager(0).getBugDirectory(),
				this.childId + ".hs")));
		bw.write("mChildId: " + this.childId + "\r\n");
		bw.write("mParentId: " + this.parentId + "\r\n");
		if (this.active) {
			bw.write("mActive: \r\n");
		}
		// This is written after the other fields because the reader treats every later line as a
		// flag.
		bw.write("mFlags:\r\n");
		Enumeration e = this.flags.keys();
		while (e.hasMoreElements()) {
			bw.write(e.nextElement() + "\r\n");
		}
		bw.close();
	}

	public BugHeader() {
		this(0, 0);
	}
}
