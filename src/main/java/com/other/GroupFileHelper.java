/*
 * Stores each group except the master group as a "G<id>.grp" file and loads those files back into
 * BugManager. There is one helper per context id, kept in a static table. doLoad checks each
 * loaded group against the config's group table. It trashes the master group's file, files for
 * groups that are no longer configured, and duplicates that share a name.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

public class GroupFileHelper extends FileHelper implements IGroupStorageHelper
{
	private static Hashtable mInstanceTable = new Hashtable();
	
	private GroupFileHelper(BugManager bm)
	{
		super(bm, ".grp");
	}
	
	/**
	 * Creates the helper for a context on the first call and reuses it afterwards, each time
	 * rebinding it to the BugManager passed in.
	 */
	public static GroupFileHelper getInstance(BugManager bm)
	{
		Integer i = new Integer(bm.mContextId);
		if(mInstanceTable.get(i) == null)
		{
			GroupFileHelper instance = new GroupFileHelper(bm);
			mInstanceTable.put(i, instance);
		}
		
		GroupFileHelper ret = (GroupFileHelper)mInstanceTable.get(i);
		ret.mBugManager = bm;
		return ret;
	}
	
	public void doReset()
	{
		mBugManager.resetGroupList();
	}

	public void doLoad(long id, boolean fromTemplate) throws SelroriaDataAccessException
	{
		Group group = loadGroup(id);
		
		ConfigInfo ci = ContextManager.getConfigInfo(mBugManager.mContextId);
		Hashtable gHash = ci.getHashtable (ConfigInfo.GROUPS);
		
		// The master group is not kept on disk, because storeGroup only registers it in memory, so
		// a file with its name is deleted.
		if(group.mGroupName.equals(Group.MASTERGROUP))
		{
			try
			{
				deleteGroup(group.mGroupId);
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
		else if(gHash.get(group.mGroupName) == null)
		{
			System.out.println("Track : "+group.mContextId + " Removing Deleted Group File : " +group.mGroupId+" - Name : "+ group.mGroupName);
			try
			{
				// An empty GROUPS table removes no files here.
				if(gHash.size() != 0)
					trashGroup(group.mContextId, group.mGroupId);
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
		else
		{
			Group existingGroup = mBugManager.getGroup(group.mGroupName);
			// Nothing happens when BugManager already holds this group under the same id.
			if(existingGroup == null || existingGroup.mGroupId != group.mGroupId)
			{
				if(existingGroup != null) {
					String incorrectOrder = "";
					Group duplicate = existingGroup;
					// The lower id wins. For example, if the registered group has id 7 and the
					// file has id 3, G7.grp is trashed and group 3 is added.
					if(existingGroup.mGroupId > group.mGroupId) {
						duplicate = group;
						group = existingGroup;
						incorrectOrder = " (incorrect order)";
					}
					try
					{
						System.out.println("Track : "+duplicate.mContextId + " Removing Duplicate Group File : " +duplicate.mGroupId+" - Name : "+ duplicate.mGroupName+incorrectOrder);
						trashGroup(duplicate.mContextId, duplicate.mGroupId);
					}
					catch(Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
				}
				mBugManager.addGroup(group);
			}
		}
	}
	
	public Group loadGroup(long id) throws SelroriaDataAccessException
	{
		try
		{
			BufferedReader br;
			boolean checkCharset = false;
			
			// Get first line of file.
			br = getBufferedReader("G"+id+mExtension);
			// This first read only tests the leading character; the file is then opened again for
			// decoding.
			String firstLine = br.readLine();
			br.close();
			
			// A leading 'c' means the charset has to be checked.
			if (firstLine.charAt(0) == 'c') checkCharset = true;
			br = getBufferedReader("G"+id+".grp", checkCharset, false);
			
			Group group = new Group();
			// Set before decoding, because a filter in the file is built with this context id.
			group.mContextId = mBugManager.mContextId;
			
			group.decodeGroupInfo(br);
			
			br.close();
			
			return group;
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Load " + id + ": Group Data Access Exception");
		}
	}

	public void storeGroup(Group group) throws SelroriaDataAccessException
	{
		storeGroup(group, null);
	}
	public void storeGroup(Group group, String bugDir) throws SelroriaDataAccessException
	{	
		if(group.mGroupName.equals(Group.MASTERGROUP))
		{
			mBugManager.addGroup(group);
		}
		else
		{
			try
			{
				// A negative id, such as that of a new group, is replaced by the next value of the
				// GCount counter.
				if(group.mGroupId < 0)
				{
					long groupId = mBugManager.getGenericId("GCount");
					group.mGroupId = (int)groupId;
				}
				String filename = "G"+group.mGroupId+".grp";
				
				String dir = mBugManager.getBugDirectory();
				if(bugDir != null)
					dir = bugDir;				

				// 'c' is the character that loadGroup tests for at the start of a file.
				byte[] byteArray = AttachmentDescriptor.getByteArray(group.encodeGroupInfo(), true, 'c');
				storeFile(dir, filename, byteArray);
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException (e);
				throw new SelroriaDataAccessException("Store " + group.mGroupId + ": Group Data Access Exception");
			}
		}
	}
	
	public void trashGroup(int contextId, long id) throws Exception
	{
		String filename = "G"+id+".grp";
		trashFile(contextId, filename);
	}
	
	public void deleteGroup(long id) throws Exception
	{
		String filename = "G"+id+".grp";
		trashFile(mContextId, filename);		
	}
	
	public void deleteGroupData() throws Exception
	{
		deleteExtensionData();
		// Also removes the GCount file that storeGroup draws new ids from.
		File gf = new File(mBugManager.mBugDir, "GCount");
		gf.delete();		
	}
	
}
