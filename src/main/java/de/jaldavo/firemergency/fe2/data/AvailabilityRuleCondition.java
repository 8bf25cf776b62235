/*
 * A single threshold inside an availability rule: an integer value, a comparison mode that starts
 * as OVERALL, and a comparison source string. isValid is called by the owning rule for each
 * condition. It rejects a missing comparison or any value of zero or below, and never looks at the
 * source string.
 */
package de.jaldavo.firemergency.fe2.data;

import de.jaldavo.firemergency.push.data.enums.EAvailabilityRuleComparison;

public class AvailabilityRuleCondition {

	private Long id;

	private int value;

	private EAvailabilityRuleComparison comparison;

	private String comparisonSource;

	public AvailabilityRuleCondition() {
		comparison = EAvailabilityRuleComparison.OVERALL;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public EAvailabilityRuleComparison getComparison() {
		return comparison;
	}

	public void setComparison(EAvailabilityRuleComparison comparison) {
		this.comparison = comparison;
	}

	public String getComparisonSource() {
		return comparisonSource;
	}

	public void setComparisonSource(String comparisonSource) {
		this.comparisonSource = comparisonSource;
	}

	public boolean isValid() {
		// Example: an unset value stays at the int default 0 and fails; value 3 with OVERALL
		// passes.
		if (comparison == null || value <= 0) return false;
		return true;
	}

	@Override
	public String toString() {
		return "AvailabilityRuleCondition [id=" + id + ", value=" + value + ", comparison=" + comparison + ", comparisonSource=" + comparisonSource + "]";
	}

}
