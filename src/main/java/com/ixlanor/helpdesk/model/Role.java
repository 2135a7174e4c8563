/*
 * Read-only role model with an id and a name, no setters and no overrides of its base.
 */
package com.ixlanor.helpdesk.model;

public class Role extends JsonSerializable {

	private String id;
	private String name;

    public Role() {
        super(Role.class);
    }

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
