/*
 * Lists a context's suspended users and lets an admin restore one user, restore a user across
 * every accessible context, or delete one. Restoring moves the user's entry from the
 * SUSPENDED_USERS table to the USERS table in ConfigInfo, and moves any profile from the bug
 * manager's suspended profile list into its active profiles. Deleting removes the table entry and
 * deletes the stored user. Each change is written back with updateHashtable and logged through
 * AdminLogger. After any action, process sorts the suspended table and renders the existing rows,
 * each with a restore link, into the "existing" attribute.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Admin page for suspended users.
 */
public class AdminSuspendedUsers extends GenericAdmin implements Action,GenericAdminInterface {
  public static String NOPASSWORD = "XXXNOTSETXXX";

/**
 * The profile is read before the table entry is removed, and storage deletion runs only when a
 * profile existed, so an entry with no profile is just dropped from the table.
 */
public void deleteConfirmationCallback(Request r,String key) {
  BugManager bm = ContextManager.getBugManager(r);
  try {
    UserProfile up = (UserProfile)bm.getSuspendedUserProfileList().get(key);    
    ConfigInfo ci = ContextManager.getConfigInfo(r);
    String hashName = ConfigInfo.SUSPENDED_USERS;
    Hashtable susers = ci.getHashtable(hashName);          
    susers.remove(key);     
    ci.updateHashtable(ConfigInfo.SUSPENDED_USERS,susers);
    if (up != null) {
      bm.mUserStorageHelper.deleteUser(up.mUid);
    }
    AdminLogger.addMessage(r,"user","User ["+key+"] deleted");
  }
  catch (Exception e) {
    ExceptionHandler.addMessage("Problem suspending user ["+key+"]");
    ExceptionHandler.handleException(e);    
  }
}



  /**                
   * Editing action.                                
   */
  public void process(Request r) {
    // Check admin permissions.
    Vector adminGroups = AdminListFieldMenu.checkSpecialAdminPermission(r,"adminUserGroupPermission");
    // Access needs either the ADMIN flag in the long-term session or at least one group granted
    // adminUserGroupPermission; otherwise the error page is chosen and nothing else runs.
    if (r.mLongTerm.get("ADMIN")==null && adminGroups.isEmpty()) {
      r.mCurrent.put("page","com.other.error");
      r.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
      return;
    }
    AdminMenu.getAdminSelectMenu(r);
    String hashName = ConfigInfo.SUSPENDED_USERS; 
    String action = r.getAttribute("action");
    String key = safeAdminText(r.getAttribute("key"));
    
    if ("restore".equals(action)) {
      ConfigInfo ci = ContextManager.getConfigInfo(r);
      BugManager bm = ContextManager.getBugManager(r);
      Hashtable susers = ci.getHashtable(ConfigInfo.SUSPENDED_USERS);
      Hashtable users = ci.getHashtable(ConfigInfo.USERS);

      // Check limits.
      if(AdminUsers.userLimitHit(r,users.size(),bm.getBugList().size())) {
        // When userLimitHit reports the limit for the current user and bug counts, the request
        // goes to the handler chain and this restore stops without moving anything.
        HttpHandler.getInstance().processChain(r);
        return;
      }
        
      try {
        Hashtable suspendedProfiles = bm.getSuspendedUserProfileList();        
        UserProfile up = (UserProfile)suspendedProfiles.get(key);
        // A missing profile does not stop the config entry from moving below.
        suspendedProfiles.remove(key);        
        if (up != null) {
          bm.addUserProfile(up);
        }
        Object val = susers.get(key);
        users.put(key,val);
        // USERS is saved before the key leaves SUSPENDED_USERS, so if that write throws, the user
        // is still listed as suspended rather than lost from both tables.
        ci.updateHashtable(ConfigInfo.USERS,users);
        susers.remove(key);  
        ci.updateHashtable(ConfigInfo.SUSPENDED_USERS,susers);  
        AdminLogger.addMessage(r,"user","User ["+key+"] restored [C:"+ci.mContextId+"]");
      } catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }    
    }

    if ("restoreAll".equals(action)) {
      Vector contextList = ContextManager.getAccessibleContextList(r);
      String groupName = "";
      // Each context is handled on its own, and an exception in one is logged by the catch before
      // the loop goes on to the next.
      for(int d=0;d<contextList.size();d++) {
        try {
          int contextId = ((Integer)contextList.elementAt(d)).intValue();
          ConfigInfo nextCi = ContextManager.getConfigInfo(contextId);
          BugManager nextBm = ContextManager.getBugManager(contextId);
          Hashtable susers = nextCi.getHashtable(ConfigInfo.SUSPENDED_USERS);
          Hashtable users = nextCi.getHashtable(ConfigInfo.USERS);
          // Check limits.
          if(AdminUsers.userLimitHit(r,users.size(),nextBm.getBugList().size())) {
            // Unlike the single restore, there is no return here, so later contexts are still
            // tried.
            HttpHandler.getInstance().processChain(r);           
          }
          else {
            Hashtable suspendedProfiles = nextBm.getSuspendedUserProfileList();
            UserProfile nextUp = (UserProfile)suspendedProfiles.get(key);
            suspendedProfiles.remove(key);        
            // In this path the config tables change only when this context held a suspended
            // profile for the key; a missing config value leaves USERS as it was before it is
            // saved.
            if (nextUp != null) {
              nextBm.addUserProfile(nextUp);
              Object val = susers.get(key);
              if (val != null) {
                users.put(key,val);
              }
              nextCi.updateHashtable(ConfigInfo.USERS,users);
              susers.remove(key);  
              nextCi.updateHashtable(ConfigInfo.SUSPENDED_USERS,susers);  
              AdminLogger.addMessage(r,"user","User ["+key+"] restored [C:"+contextId+"]");
            }            
          }
        } catch (Exception ex) {
          ExceptionHandler.handleException(ex);
        }          
      }      
    }

    
    ConfigInfo ci = ContextManager.getConfigInfo(r);
    ContextManager.getBugManager(r);
    Hashtable susers = ci.getHashtable(hashName);

    handleSort(r,susers,hashName);



    // Rows come from ci.mSuspendedUserTagsDropdownHashtable rather than susers, each linked to the
    // restore action and labelled by the sRestore substitution.
    String existing = 
        generateExisting(ci.mSuspendedUserTagsDropdownHashtable,
                         hashName,
                         "com.other.AdminSuspendedUsers&action=restore","<SUB sRestore>");

    r.mCurrent.put("existing",existing.toString());
  }
  }
