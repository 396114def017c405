package selroria.fts;

import com.other.BugStruct;
import com.other.Group;
import com.other.ModifyBug;
import com.other.Request;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Top-level node of the test spec. Children are module ids kept as decimal strings, and a project
 * never has a parent.
 */
public class Project implements TestSpecObject, Cloneable {
   public int mId = -1;
   public int mContextId = -1;
   public String mProjectName;
   public String mCreatedBy;
   public String mLastModifiedBy;
   public Date mCreateDate = null;
   public Date mLastModifiedDate = null;
   public Vector mModules;
   public Vector mHistory = new Vector();
   public Hashtable mUserFields = new Hashtable();
   
   public Project() {    
      mModules = new Vector();
   }     //    Project()
   
   
   public void addModule(Module mod) {
      // Keys are Strings, so contains and removeElement match only the string form. For module 17
      // that is "17", and an Integer 17 would never match.
      String key = (new StringBuffer()).append("").append(mod.mId).toString();
      if (!mModules.contains(key)) {    //don't add it more than once....
         mModules.addElement(key);
      }
   }     //    addModule()

   
   public void removeModule(int modId) {
      String key = (new StringBuffer()).append("").append(modId).toString();
      mModules.removeElement(key);
   }     //    removeModule()

   public Vector getModules() {
      return mModules;
   }
         
   /**
    * proj holds the new values. Its create date and creator become this project's last-modified
    * pair. The first update also sets the originator, and proj itself is appended to mHistory.
    */
   public void update(Request request, Project proj) {
      mProjectName = proj.mProjectName;
      mLastModifiedBy = proj.mCreatedBy;
      mLastModifiedDate = proj.mCreateDate;
       
      if (mCreateDate == null) {    //if this is the first history record being saved then we need to create the originator!!!
         mCreateDate = proj.mCreateDate;
         mCreatedBy = proj.mCreatedBy;    
      }

      CustomField.updateCustomFields(request, mUserFields, proj.mUserFields);
      mHistory.addElement(proj);
   }     //    update()
   
   public String toString() {
      return (new StringBuffer()).append("<SUB sFTSProject>: ").append(mProjectName).toString();
   }     //    toString()

   public String getLabelShort() {
      return "<SUB sFTSProject>: " + ModifyBug.escapeHTML(mProjectName, null, mContextId, true);
   }     //    getLabelShort()

   // A group restricts test spec access through its TestSpecProjectList (project names); a group
   // with an empty list, or a user without groups, sees every project.
   public boolean groupHasAccess(Vector groups) {
      if (groups == null || groups.isEmpty()) {
         return true;
      }
      for (int c = 0; c < groups.size(); c++) {
         Group g = (Group) groups.elementAt(c);
         if (g.mTestSpecProjectList == null || g.mTestSpecProjectList.isEmpty() || g.mTestSpecProjectList.contains(mProjectName)) {
            return true;
         }
      }
      return false;
   }     //    groupHasAccess()
  
   public Object getCustomField(CustomField cf) {
      if (mUserFields == null) {
         return null;
      }    
      
      // Custom field values are keyed by Integer id, so a String key would find nothing.
      return mUserFields.get(new Integer(cf.mId));
   }     //    getCustomField()

   public Object getCustomField(int id) {
      if (mUserFields == null) {
         return null;
      }    
      
      return mUserFields.get(new Integer(id));
   }     //    getCustomField()


   public void setCustomField(CustomField cf, String val) {
      BugStruct.setUserField(mUserFields, cf, val);
   }     //    setCustomField()

   
   public Vector getHistory() {
      return mHistory;
   }     //   getHistory() 


   public Hashtable getCustomFields() {
      return mUserFields;
   }     //   getCustomFields() 

   // Implementation for TestSpecObject
   public Date getModified() {
      // For TestSpecObject the modified date and user are the creation fields, not
      // mLastModifiedDate or mLastModifiedBy.
      return mCreateDate;
   }     //    getModified()

   // Implementation for TestSpecObject
   public String getModifiedBy() {
      return mCreatedBy;
   }     //    getModifiedBy()

   // Implementation for TestSpecObject
   public String getDefaultField(Integer field) {
      if (ProjectList.PROJECTNAME.equals(field)) {
         return mProjectName;
		}
      return null;
   }     //    getDefaultField()

   // Implementation for TestSpecObject
   public String getType() {
      return "project";
   }     //    getType()

   // Implementation for TestSpecObject
   public int getId() {
      return mId;
   }     //    getId()
                     
   // Implementation for TestSpecObject
   public void detachChild(String id, String key) {
      // key is ignored. id must be the decimal string form used in mModules.
      mModules.removeElement(id);    
   }     //    detachChild()

   // Implementation for TestSpecObject
   public void addChild(String id, String key) {
      if (!mModules.contains(id)) { 
         mModules.addElement(id);    
      }
   }     //    addChild()

   // Implementation for TestSpecObject
   public void setParentId(int parentId) {
   
   }     //    setParentId()

   // Implementation for TestSpecObject
   public int getParentId() {
      // Projects are roots, so -1 means no parent and setParentId has no effect.
      return -1;
   }     //    getParentId()

   // Implementation for TestSpecObject
   public void setId(long id) {
      // The long id is narrowed to int.
      mId = (int) id;
   }     //    setId()

   // Implementation for TestSpecObject
   public Vector getChildIds(String type) {
      // Only "module" children exist; any other type gives null.
      if (type.equals("module")) {      
         return mModules;
      }
      return null;
   }     //    getChildIds()

   // Implementation for TestSpecObject
   public TestSpecObject getCopy() throws Exception {
      return (TestSpecObject) clone();
   }     //    getCopy()
   
   // Implementation for Cloneable
   public Object clone() throws CloneNotSupportedException {
      // The Vectors and the Hashtable are copied shallowly. Adding or removing children on the
      // copy leaves the original alone, but the elements are shared.
      Project copy = (Project)super.clone();
    
      if (mModules != null) {
         copy.mModules = (Vector)mModules.clone();
      }

      if (mHistory != null) {
         copy.mHistory = (Vector)mHistory.clone();
      }

      if (mUserFields != null) {
         copy.mUserFields = (Hashtable)mUserFields.clone();
      }
      
      return copy;
   }     //    clone()


   // Implementation for TestSpecObject
   public void clearChildren() {
       // Replaced rather than cleared, so a Vector obtained earlier from getModules keeps its old
       // contents.
       mModules = new Vector();
   }     //    clearChildren()

}     //    Class Project
