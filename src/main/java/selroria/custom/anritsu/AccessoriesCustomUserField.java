package selroria.custom.anritsu;

import com.other.BaseCustomUserField;
import com.other.BugManager;
import com.other.DropdownHashtable;
import com.other.UserField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;

/**
 * This class extends BaseCustomUserField in order to create a customized field
 * of accessories and quantities. The accessory options are read from
 * public/accessories.txt and reloaded when that file changes.
 */
public class AccessoriesCustomUserField extends BaseCustomUserField {
	public static Integer ACCESSORY = new Integer(1);
	public static Integer QTY = new Integer(2);
	/**
	 * Modification time of the file at the last load; starting at -1 makes the first call read the
	 * file whenever it exists.
	 */
	public long mLastRefreshed = -1;
	public static int[] TYPES = { -1, 2, 4 };

	public DropdownHashtable[] LIST_FIELDS = new DropdownHashtable[TYPES.length];
	
	// values for dropdown
	public static String[] ACCESSORY_OPTIONS = new String[0];

	/***********************************
	 * Sets the titles for the columns.
	 ***********************************/
	@Override
	public void setupTitles() {
		mTitles.put(ACCESSORY, "Accessory");
		mTitles.put(QTY, "QTY");
		
		mFilterName.put(QTY, "quantity");
		mFilterName.put(ACCESSORY, "accessory");
		
	}

	/**
	 * creates a new CustomUserField
	 */
	public AccessoriesCustomUserField(UserField userField) {
		super(userField, "accessories", TYPES);
		me = userField;
		rowMax = MAX_ITEMS;
		loadAccessories();
		// Builds the dropdown even when loadAccessories returned early, such as when the file is
		// missing, using whatever options are already loaded.
		LIST_FIELDS[ACCESSORY.intValue()] = populateOptions(ACCESSORY_OPTIONS);
	}

	private static DropdownHashtable populateOptions(String[] options) {
		DropdownHashtable ret = new DropdownHashtable();
		for (int i = 0; i < options.length; i++) {
			ret.put(options[i], options[i]);
		}
		ret.setSortOrder(DropdownHashtable.LOAD);
		return ret;
	}
	
	/**
	 * Tells whether a value contains data. Only a positive whole number in the
	 * quantity column counts as data.
	 * 
	 * @param col
	 *            this is the column that the text is being saved to
	 * @param text
	 *            this is the value to be saved
	 * @return true if the value contains data
	 */
	@Override
	public boolean checkForData(int col, String text) {
		if (col == QTY.intValue()) {
			if (text.length() > 0) {
				try {
					int i = Integer.parseInt(text);
					if ( i <= 0 ) {
						return false;
					}
				} catch ( Exception ex ) {
					return false;
				}
				return true;
			} else {
				return false;
			}
		}
		return false;

	}

	public void loadAccessories() {
		File f = new File("public/accessories.txt");
		// Skips reading when the file is missing or unchanged, so getListField can call this on
		// every request.
		if (!f.exists() || f.lastModified() <= mLastRefreshed ) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader br = BugManager.getProperBufferedReader(new FileInputStream(f));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			
			// Each line becomes one option. Blank lines in the middle become empty options, but
			// split drops trailing empty ones.
			ACCESSORY_OPTIONS = sb.toString().split("\n");
			LIST_FIELDS[ACCESSORY.intValue()] = populateOptions(ACCESSORY_OPTIONS);
		} catch (Exception ex) {
		}
		// Set even when reading failed, so a bad file is not retried until it changes again and
		// the previous options stay in use.
		mLastRefreshed = f.lastModified();
	}

	@Override
	public DropdownHashtable getListField(int field) {
		// Reloads first so edits to the file show up without a restart.
		loadAccessories();
		return LIST_FIELDS[field];
	}

}
