/*
 * Holds the view tag key, resolved once at class load, under which ViewOwners stores an owner.
 */
package app.restarter;

import com.quaridor.rocketrewards.R;

public abstract class ResourceIds {
	public static final int savedStateTagKey;
	
	static{
		savedStateTagKey = R.id.reusable_state_tag_key;
	}
}
