/*
 * Groups several external access grants under an id, key, name and active flag. isValid requires a
 * non-empty name and at least one grant, then checks each grant's own isValid and returns false at
 * the first failing grant.
 */
package de.jaldavo.firemergency.fe2.data;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityGlobalExternalAccess {

	private Long id;

	private String apiKey;

	private String name;

	private boolean active;

	private List<AvailabilityExternalAccess> access;

	public AvailabilityGlobalExternalAccess() {
		access = new ArrayList<>();
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	public List<AvailabilityExternalAccess> getAccess() {
		return access;
	}

	public void setAccess(List<AvailabilityExternalAccess> access) {
		this.access = access;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isValid() {
		boolean isValid = true;
		isValid = isValid && (name != null && !name.isEmpty());
		isValid = isValid && (access != null && !access.isEmpty());
		// Needed because the loop runs even after the earlier checks have failed; without this
		// guard a null list would throw here instead of giving false.
		if (access != null) {
			for (AvailabilityExternalAccess e : access) {
				if (!e.isValid()) return false;
			}
		}
		return isValid;
	}

	@Override
	public String toString() {
		// Like the grant's own text, this lists only the first ten grants.
		return "AvailabilityGlobalExternalAccess [id=" + id + ", apiKey=" + apiKey + ", name=" + name + ", isActive=" + active + ", access=" + (access != null ? access.subList(0, Math.min(access.size(), 10)) : null) + "]";
	}

}
