/*
 * Abstract ConstraintLayout base declaring NestedScrollingParent3; its constructor passes a null
 * Context to ConstraintLayout.
 */
package ui;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {
	public static boolean attached;


	protected BaseConstraintLayout() {
		super(null);
	}

}
