/*
 * Describes one external access grant: a numeric id, lists of group and function names, and a mode
 * that decides whether those lists are allow lists or exclusions. Both access checks use the same
 * rule. Under ONLY_SELECTED only listed names pass, and under any other mode only unlisted names
 * pass. isValid requires a nonzero id, both lists present and at least one of them non-empty.
 */
package de.jaldavo.firemergency.fe2.data;

import de.jaldavo.firemergency.fe2.enums.EAccessMode;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityExternalAccess {

	private long osId;

	private List<String> groups;

	private List<String> functions;

	private EAccessMode access;

	public AvailabilityExternalAccess() {
		osId = 0;
		groups = new ArrayList<>();
		functions = new ArrayList<>();
		access = EAccessMode.WITHOUT_SELECTED;
	}

	public long getOsId() {
		return osId;
	}

	public void setOsId(long osId) {
		this.osId = osId;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public List<String> getFunctions() {
		return functions;
	}

	public void setFunctions(List<String> functions) {
		this.functions = functions;
	}

	public EAccessMode getAccess() {
		return access;
	}

	public void setAccess(EAccessMode access) {
		this.access = access;
	}

	/**
	 * Example: with groups ["A"] and ONLY_SELECTED, "A" gives true and "B" false; under
	 * WITHOUT_SELECTED the answers flip.
	 */
	public boolean isGroupAccessAllowed(String group) {
		if (groups.contains(group)) {
			return access == EAccessMode.ONLY_SELECTED;
		}
		return access != EAccessMode.ONLY_SELECTED;
	}

	public boolean isFunctionAccessAllowed(String function) {
		if (functions.contains(function)) {
			return access == EAccessMode.ONLY_SELECTED;
		}
		return access != EAccessMode.ONLY_SELECTED;
	}

	@Override
	public String toString() {
		// Prints at most the first ten entries of each list.
		return "AvailabilityExternalAccess [osId=" + osId + ", groups=" + (groups != null ? groups.subList(0, Math.min(groups.size(), 10)) : null) + ", functions=" + (functions != null ? functions.subList(0, Math.min(functions.size(), 10)) : null) + ", access=" + access + "]";
	}

	public boolean isValid() {
		if (osId == 0) return false;
		if (groups == null || functions == null) return false;
		if (groups.isEmpty() && functions.isEmpty()) return false;
		return true;
	}

}
