/*
 * Drives two list pickers built on ListBrowser and reports their results. getContactInfo shows the
 * contact names and, when a contact ID is wanted, a second list of that contact's details, sending
 * the outcome to native code through onContactInfo. getLocationFromUser walks directories from
 * FileIO listings, with browseFiles and changeDirectory calling each other for each move, and
 * returns the chosen path. Results pass through static vectors and path fields shared by all
 * calls.
 */
package com.braletec.android.rmengineport.mobileextension;

import com.braletec.android.rmengineport.basics.FileIO;

import java.util.Enumeration;
import java.util.Vector;

public class UserDialog {
    /**
     * Filled by the phone book manager and indexed by the item IDs given to ListBrowser, so a
     * selected item ID doubles as an index into them.
     */
    static Vector<String> contactNames = new Vector<String>();
    static Vector<String> contactNumbers = new Vector<String>();
    static Vector<String> contactAddresses = new Vector<String>();
    static Vector<String> contactIds = new Vector<String>();
    private static int resultOk = 0;
    private static int resultCancel = 1;
    private static int resultBack = 2;
    private static String relativePath = null;
    private static String currentPath = null;
    
    /**
     * Lists the details the phone book manager returns for the contact; with none only action 1 is
     * offered, otherwise actions 0 and 1. Item IDs are plain indexes into contactAddresses.
     */
    private static void showDetails(String title, String contactId, ListBrowser.ResultCallback onEnd) {
        int[] actions;

        int details = AndroidPhoneBookManager.getContactPhones(contactId, contactAddresses, contactIds);
        
        if (details==0)
            actions = new int[]{ 1};
        else
            actions = new int[]{ 0, 1};
        
        int[] itemIDs= new int[details];
        String[] itemProperties = new String[details];
        
        for (int i=0 ; i<details ; i++)
        {
            itemIDs[i] = i;
            itemProperties[i] = contactAddresses.elementAt(i);
        }
        ListBrowser.launch( title, itemIDs, itemProperties, actions, onEnd);
    }
   
    /**
     * Same layout as showDetails but over the full contact list.
     */
    private static void showNames(String title, ListBrowser.ResultCallback onEnd) {
        int[] actions;

        // Fill both contactNames & contactNumbers
        int contacts = AndroidPhoneBookManager.getContactList(contactNames, contactNumbers);

        if (contacts==0)
            actions = new int[]{ 1};
        else
            actions = new int[]{ 0, 1};
        
        int[] itemIDs= new int[contacts];
        String[] itemProperties = new String[contacts];
        
        for (int i=0 ; i<contacts ; i++)
        {
            itemIDs[i] = i;
            itemProperties[i] = contactNames.elementAt(i);
        }
        ListBrowser.launch( title, itemIDs, itemProperties, actions, onEnd);
    }
    
    /**
     * Returns 1 only if opening the first list throws, else 0; the choice itself arrives later
     * through onContactInfo. List result 0 means a choice, 1 is reported as resultBack (2) and any
     * other value as resultCancel (1). Without bReturnContactId a chosen name is sent with a null
     * detail; with it the detail list opens and the name is sent with the contactIds entry of the
     * chosen detail.
     */
    public static int getContactInfo(final int handle, String title, final boolean bReturnContactId ) {

        int errorCode = 0;
        try {
            if (title == null)
                title = "";
            final String contactTitle = title;
            showNames(title, new ListBrowser.ResultCallback() {
                @Override
                public void onChosen(int popResult, int selectedItem) {
                    if (popResult==0) {  // Chose
                          if (!bReturnContactId) {
                              onContactInfo( handle, resultOk, contactNames.elementAt(selectedItem), null);
                          } else
                              showDetails(contactTitle, contactNumbers.elementAt(selectedItem), new ListBrowser.ResultCallback() {
                                  @Override
                                  public void onChosen(int detailResult, int detailItem) {
                                      if (detailResult==0) {
                                          onContactInfo( handle, resultOk, contactNames.elementAt(selectedItem), contactIds.elementAt(detailItem) ); 
                                      } else onContactInfo(handle, (detailResult==1) ? resultBack : resultCancel, null, null);
                                }});
                    } else
                        onContactInfo(handle, (popResult==1) ? resultBack : resultCancel, null, null);
                    
                }
            });

        } catch (Exception e) {
            errorCode = 1;
        }
        return errorCode;
    }
    
    /**
     * One-way callback invoked when contact is selected
     */
    public static native void onContactInfo(int handle, int status, String name, String detail);

    /**
     * Blocks inside browseFiles until the user finishes. relativePath is set only when an item is
     * chosen, to its full path; without a choice the default path is returned. Returns null if
     * browsing throws.
     */
    public static String getLocationFromUser(String defaultPath) {
        try {
            currentPath = defaultPath;
            relativePath = null;
            browseFiles();
            if (relativePath == null)
                relativePath = defaultPath;
        } catch (Exception e) {
            return null;
        }
        // Ensures a leading slash, since paths built from the root listing have none; e.g.
        // docs/a.txt becomes /docs/a.txt.
        return relativePath.startsWith("/") ? relativePath : "/" + relativePath;
    }
    
    private static void browseFiles() {
        Enumeration<String> fileList;
        Vector<String> files = new Vector<String>();
        int[] itemsIntArray;
        // add the ".." entry to go up one level
        if (!"/".equals(currentPath)) {
            files.addElement("..");
        }
        fileList = FileIO.listDirectory(currentPath);
        while (fileList.hasMoreElements())
            files.addElement(fileList.nextElement());
        
        itemsIntArray = new int[files.size()];
        String items[] = new String[files.size()];
        for (int i = 0; i < files.size(); i++)
        {
            itemsIntArray[i] = i;
            items[i] = files.elementAt(i);
        }
        
        // res[0] is the chosen item's index and res[1] the action used, 3 or 0.
        int [] actionsArray = new int[] {3, 0};
        int [] res = ListBrowser.chooseItem(currentPath, itemsIntArray, items, actionsArray);
        // Action 3 on a directory (name ending in /) or on .. moves into it and browses from
        // there.
        if (res[1] == 3) {
            String itemThatFocused = items[res[0]];
            if( itemThatFocused.endsWith("/") || itemThatFocused.equals("..") ) {
            	changeDirectory(itemThatFocused);
            	return;
            }
        } else if( res[1] == 0 ) {
			// Action 0 records the full path, e.g. /data/ plus x.txt gives /data/x.txt; a
			// directory ends browsing at once, while any other entry keeps relativePath and lists
			// the folder again. Any other action ends browsing and leaves relativePath as it is.
			relativePath = (currentPath.equals("/") ? "" : currentPath) + items[res[0]];
			if( ! relativePath.equals("..") && relativePath.endsWith("/") )
				return;
		} else {
			return;
		}
		// An empty argument keeps a non-root path and shows the same listing again.
		changeDirectory("");
    }
    
    /* currentpath - if end with "/" it is a directory */
    private static void changeDirectory(String arg) {
        // At the root .. ends browsing; any other name replaces the path, so paths entered from
        // the root have no leading slash.
        if (currentPath.equals("/")) {
            if (arg.equals(".."))
                return;
            else
                currentPath = arg;
        }
        else {
            if (arg.equals("..")) {
                int index;
                // Searches for the slash before the trailing one: /a/b/ finds index 2 and becomes
                // /a/, while a/ finds none and returns to /.
                index = currentPath.lastIndexOf('/', currentPath.length() - 2);
                if (index == -1)
                    currentPath = "/";
                else
                    currentPath = currentPath.substring(0, index + 1);
            }
            else {
                currentPath = currentPath + arg;
            }
        }
        // Each move recurses, so the call depth grows with every directory change until a choice
        // returns.
        browseFiles();
    }
    
}
