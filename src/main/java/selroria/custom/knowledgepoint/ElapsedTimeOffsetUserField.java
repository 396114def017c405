/*
 * Reuses the base elapsed-time offset field here, adding no behavior.
 */
package selroria.custom.knowledgepoint;

import com.other.UserField;

public class ElapsedTimeOffsetUserField extends com.other.ElapsedTimeOffsetUserField {

	public ElapsedTimeOffsetUserField(UserField me) {
		super(me);
	}

}
