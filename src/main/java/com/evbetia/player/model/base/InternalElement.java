/*
 * Model element with its own display name, shown after its parent's name and a dot, such as
 * "Page.clock"; a null name falls back to the name derived from the class.
 */
package com.evbetia.player.model.base;

public class InternalElement extends ModelElement<InternalElement> {
	
	protected ModelElement<?> parent;
	
	String displayName = null;
	
	public InternalElement (String displayName) {
		this.displayName = displayName;
	}
	
	@Override
	public String getDisplayName () {
		return (this.parent != null ? this.parent.getDisplayName () + "." : "") + (displayName != null ? displayName : super.getDisplayName ());
	}
}
