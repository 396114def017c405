/*
 * Stores and reloads objects as text files, one file per object id, by reading and writing their
 * public fields through reflection. getObjectAsString writes the class name, then a "name:value"
 * line per public non-static, non-final field, with strings and collections written as a length or
 * count header followed by their contents, and ends with "EOO]". The static loadObject reads that
 * same layout back into a new instance. getInstance caches one helper per system type and context,
 * and the system id picks a prefix, extension and count file from parallel arrays. Loaded objects
 * go to the IObjectManager, so setObjectManager must run before loadObject(long), doReset or
 * getObjects.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ObjectFileHelper extends FileHelper implements IObjectStorageHelper
	{
	/**
	 * Shared by every context; keyed by the Integer uid built in getInstance.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	/**
	 * SYSTEM_EXTENSION, SYSTEM_PREFIX and SYSTEM_COUNTFILE are parallel arrays indexed by system
	 * id, so valid ids are 0 to 2; for example system 1 with object id 42 uses the file
	 * "html42.gen".
	 */
	private static String[] SYSTEM_EXTENSION = {".fts",
			".gen", ".cf"};
	private static String[] SYSTEM_PREFIX = {"",
			"html", "tsCf"};
	public static String[] SYSTEM_COUNTFILE = {"FTSCount",
			"HtmlCount", "TsCfCount"};

	/**
	 * Private so that instances come only from getInstance; the superclass receives this system's
	 * extension and prefix.
	 */
	private ObjectFileHelper(BugManager bm, int systemId)
		{
		super(bm, SYSTEM_EXTENSION[systemId], SYSTEM_PREFIX[systemId]);
		mSystemId = systemId;
		}

	/**
	 * The key is systemId * 10000 + contextId, so system 2 in context 5 maps to 20005.
	 */
	public static ObjectFileHelper getInstance(BugManager bm, int systemId)
		{
		// one instance per system type and context
		int uid = systemId * 10000 + bm.mContextId;
		if (mInstanceTable.get(uid)==null)
			{
			ObjectFileHelper ret = new ObjectFileHelper(bm, systemId);
			mInstanceTable.put(uid, ret);
			}
		ObjectFileHelper ret = (ObjectFileHelper)mInstanceTable.get(uid);
		// The cached helper's BugManager is replaced on every call, so later stores and loads use
		// the most recent caller's directory and context.
		ret.mBugManager = bm;
		return ret;
		}

	/**
	 * The boolean argument is ignored; the object is loaded by id and registered with the object
	 * manager.
	 */
	public void doLoad(long id, boolean b) throws SelroriaDataAccessException, IOException
		{
		loadObject(id);
		}

	public int getNextId() throws Exception, SelroriaDataAccessException
		{
		// Reports the call through ExceptionHandler instead of throwing, then returns -99.
		ExceptionHandler.handleException(new Exception("ObjectFileHelper.getNextId()???"));
		return -99;
		}

	public void storeObject(Object obj) throws SelroriaDataAccessException
		{
		storeObject(obj, mBugManager.mBugDir);
		}

	/**
	 * The object must have a public mId field, because getField finds only public members; its
	 * value becomes the file name. Any failure is logged and then rethrown as a
	 * SelroriaDataAccessException with a generic message.
	 */
	public void storeObject(Object obj, String dir) throws SelroriaDataAccessException
		{ 
		try
			{
			String str = ObjectFileHelper.getObjectAsString(obj);
			Class cls = obj.getClass();
			Field idField = cls.getField("mId");
			Object id = idField.get(obj);

			byte[] byteArray = AttachmentDescriptor.getByteArray(str, true,
					',');
			storeFile(dir, ObjectFileHelper.SYSTEM_PREFIX[mSystemId] + id
					+ SYSTEM_EXTENSION[mSystemId], byteArray);
			} catch (Exception ex)
			{
			ExceptionHandler.handleException(ex);
			throw new SelroriaDataAccessException("Store: Object Data Access Exception");
			}
		}

	private Object loadObject(String filename)
		{
		Object ret = null;
		try
			{
			// Reads the first line with a plain reader, then reopens the file so the second reader
			// starts from the beginning; a leading ',' turns on the charset check. An empty or
			// missing first line throws inside the try, so the method logs and returns null.
			boolean checkCharset = false;
			BufferedReader br = getBufferedReader(filename);
			String firstLine = br.readLine();
			br.close();
			if (firstLine.charAt(0) == ',')
				{
				checkCharset = true;
				}
			br = getBufferedReader(filename, checkCharset, true);

			// The current BugManager's context id is stamped onto the loaded object.
			ret = loadObject(br, mBugManager.mContextId);
			br.close();
			} catch (Exception ex)
			{
			System.err.println("Error loading file: " + filename);
			ex.printStackTrace();
			}
		return ret;
		}

	/**
	 * Reads one object in the layout written by getObjectAsString; nested objects in a Vector
	 * recurse into this method on the same reader.
	 */
	public static Object loadObject(BufferedReader br, int contextId)
			throws Exception
		{
		String className = br.readLine();
		Class cls = ZipReader.getInstance().loadClass(className);
		// The named class must have an accessible no-argument constructor.
		Object ret = cls.newInstance();
		String line = null;

		while ((line = br.readLine()) != null)
			{
			if (line.length() == 0)
				continue;

			// Stopping at the marker rather than at end of file lets a nested call consume only
			// its own object's lines.
			if (line.equals("EOO]")) break;

			String fieldName = "";
			String rest = "";
			Field fld = null;
			try
				{
				// The field name is the text before the first ':' and the value is the text after
				// it; a line without ':' makes substring throw, and that line is skipped.
				fieldName = line.substring(0, line.indexOf(':'));

				// map old field names to current ones
				if (fieldName.equals("mDefaultRtf"))
					fieldName = "mDefaultAsRtf";

				if (fieldName.equals("mNotifySelectedUser")) fieldName = "mNotifySelected";

				rest = line.substring(line.indexOf(':') + 1);
				fld = cls.getField(fieldName);
				} catch (Exception ex)
				{
				ExceptionHandler.handleException(ex);
				fld = null;
				}

			// Lines naming unknown or non-public fields are skipped instead of aborting the whole
			// load.
			if (fld == null) continue;
			if (fld.getType().equals(Date.class))
				{
				// Dates are stored as epoch milliseconds.
				Date dt = new Date(new Long(rest).longValue());
				fld.set(ret, dt);
				}
			else
				if (fld.getType().equals(String.class))
					{
					// The value on the name line is ignored; the text is read from the following
					// lines, which the writer fills with a length line and then the text.
					String str = BugFileHelper.readVarString(br, null);
					fld.set(ret, str);
					}
				else
					if (fld.getType().equals(int.class))
						{
						fld.setInt(ret, Integer.parseInt(rest));
						}
					else
						if (fld.getType().equals(boolean.class))
							{
							fld.setBoolean(ret, Boolean.valueOf(rest).booleanValue());
							}
						else
							if (fld.getType().equals(Integer.class))
								{
								fld.set(ret, new Integer(rest));
								}
							else
								if (fld.getType().equals(Vector.class))
									{
									// The header value is "count:elementClass", so
									// "mItems:3:java.lang.String" reads three lines as strings;
									// any other element class is read as that many nested objects.
									Vector v = new Vector();
									String sz = rest.substring(0, rest
											.indexOf(':'));
									String elementClassName = rest
											.substring(rest.indexOf(':') + 1);
									int vSize = Integer.parseInt(sz);
									for (int c = 0; c < vSize; c++)
										{
										if (elementClassName
												.equals("java.lang.String"))
											v.addElement(br.readLine());
										else v
												.addElement(ObjectFileHelper
														.loadObject(br,
																contextId));
										}
									fld.set(ret, v);
									}
								else
									if (fld.getType().equals(Hashtable.class))
										{
										// Only String and Integer keys are rebuilt, each entry
										// read as a key string and then a value string; for any
										// other key class the loop reads nothing and the table
										// stays empty.
										DropdownHashtable h = new DropdownHashtable();
										String sz = rest.substring(0, rest
												.indexOf(':'));
										String keyClassName = rest
												.substring(rest.indexOf(':') + 1);
										int vSize = Integer.parseInt(sz);
										for (int c = 0; c < vSize; c++)
											{
											if (keyClassName.equals("java.lang.String") || keyClassName.equals("java.lang.Integer"))
												{
												String key = BugFileHelper.readVarString(br, null);
												String val = BugFileHelper.readVarString(br, null);
												if (keyClassName.equals("java.lang.Integer"))
													h.put(new Integer(key), val);
												else h.put(key, val);
												}
											}
										fld.set(ret, h);
										}
									else
										{
										// Fields of any other type keep their constructor value.
										System.err
												.println("Unknown type for fld: "
														+ fld.getName() + " "
														+ fld.getType());
										}
			} // while
		// getField throws when no public mContextId exists, so every loaded class needs that
		// field; the writer omits it, so it always comes from the caller.
		Field fld = cls.getField("mContextId");
		if (fld != null) fld.set(ret, new Integer(contextId));
		return ret;
		}

	/**
	 * Renames the object's file to id + ".old" in the bug directory, replacing an existing one, so
	 * "html42.gen" becomes "42.old".
	 */
	public void archiveObject(long id) throws Exception
		{
		try
			{
			File f = new File(mBugManager.mBugDir, SYSTEM_PREFIX[mSystemId] + id + SYSTEM_EXTENSION[mSystemId]);
			File fnew = new File(mBugManager.mBugDir, id + ".old");
			if (fnew.exists()) fnew.delete();
			f.renameTo(fnew);
			} catch (Exception e)
			{
			ExceptionHandler.handleException(e);
			throw new Exception("Error deleting object.  See Admin Menu->Exception Log for details.");
			}
		}

	public void doReset()
		{
		mObjectManager.reset(mSystemId);
		}

	public static String getObjectAsString(Object obj) throws Exception
		{
		Class cls = obj.getClass();
		Field[] flds = cls.getFields();
		String str = cls.getName() + "\n";
		for (int c = 0; c < flds.length; c++)
			{
			Field fld = flds[c];
			String fldName = fld.getName();
			Object fieldVal = fld.get(obj);
			// Null fields are not written, so on reload they keep their constructor value.
			if (fieldVal == null) continue;
			int fieldMods = fld.getModifiers();
			// mContextId is omitted because the loader sets it from the caller's context.
			if (Modifier.isFinal(fieldMods) || Modifier.isStatic(fieldMods)) continue;
			if (fldName.equals("mContextId")) continue;
			if (fld.getType().equals(Date.class))
				{
				Date dt = (Date) fieldVal;
				str += fldName + ":" + dt.getTime() + "\n";
				}
			else
				if (fieldVal instanceof Number)
					{
					str += fldName + ":" + fieldVal + "\n";
					}
				else
					if (fld.getType().equals(boolean.class))
						{
						str += fldName + ":" + fieldVal + "\n";
						}
					else
						if (fld.getType().equals(String.class))
							{
							String stringVal = (String) fieldVal;
							// Strings take three lines: "name:", the length, then the text.
							str += fldName + ":\n" + stringVal.length() + "\n";
							str += stringVal + "\n";
							}
						else
							if (fld.getType().equals(Vector.class))
								{
								Vector v = (Vector) fieldVal;
								// Empty vectors are not written at all; the first element's class
								// decides how every element is written.
								if (v != null && v.size() > 0)
									{
									String elementClass = v.elementAt(0).getClass().getName();
									str += fldName + ":" + v.size() + ":"
											+ elementClass + "\n";
									for (int d = 0; d < v.size(); d++)
										{
										if (elementClass
												.equals("java.lang.String")) str += v
												.elementAt(d)
												+ "\n";
										else str += getObjectAsString((v
												.elementAt(d)));
										}
									}
								}
							else
								// Vector
								if (fld.getType().equals(Hashtable.class))
									{
									Hashtable h = (Hashtable) fieldVal;
									if (h != null && h.size() > 0)
										{
										// The first key's class labels the header; each key and
										// value is written as its length on one line followed by
										// its text.
										String elementClass = h
												.keys().nextElement().getClass().getName();
										str += fldName + ":" + h.size() + ":"
												+ elementClass + "\n";

										Enumeration e = h.keys();
										while (e.hasMoreElements())
											{
											Object key = e.nextElement();
											Object value = h.get(key);
											String stringVal = key.toString();
											str += (stringVal.length() + "\n");
											str += stringVal;
											stringVal = value.toString();
											str += (stringVal.length() + "\n");
											str += stringVal;
											}
										}
									}
								else
									{
									// Fields of other types are left out of the output.
									System.err.println("Warning: unknown type: "
											+ fldName + " " + fld.getType());
									}
			} // for
		str += "EOO]\n";
		return str;
		}

	public void setObjectManager(IObjectManager im)
		{
		mObjectManager = im;
		}

	public Object loadObject(long id) throws SelroriaDataAccessException
		{
		// The file name is prefix + id + extension; a failed load yields null, which is still
		// passed to addObject.
		Object obj = loadObject(SYSTEM_PREFIX[mSystemId] + id + SYSTEM_EXTENSION[mSystemId]);
		mObjectManager.addObject(obj);
		return obj;
		}

	public Vector getObjects() throws Exception, SelroriaDataAccessException
		{
		return mObjectManager.getObjects(mSystemId);
		}

	public void deleteObject(long id) throws Exception
		{
		deleteFile(SYSTEM_PREFIX[mSystemId] + id + SYSTEM_EXTENSION[mSystemId]);
		}

	/**
	 * Removes this system's data files and then its count file.
	 */
	public void deleteObjectData() throws Exception
		{
		deleteExtensionData();
		File f = new File(mBugManager.mBugDir, SYSTEM_COUNTFILE[mSystemId]);
		f.delete();
		}

	/**
	 * Stays -1 until the constructor sets it.
	 */
	private int mSystemId = -1;
	public IObjectManager mObjectManager = null;
	}
