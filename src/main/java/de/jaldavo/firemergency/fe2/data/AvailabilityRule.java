/*
 * Defines a named availability rule with a type, a severity and a list of conditions. A new rule
 * starts as AVAILABILITY type with INFO severity and an empty list. isValid accepts the rule only
 * if it has at least one condition, every condition passes its own isValid, the name is non-empty
 * and a severity is set.
 */
package de.jaldavo.firemergency.fe2.data;

import de.jaldavo.firemergency.fe2.enums.EAvailabilityRuleType;
import de.jaldavo.firemergency.push.data.enums.EAvailabilityRuleSeverity;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityRule {

	private Long id;

	private String name;

	private EAvailabilityRuleType type;

	private EAvailabilityRuleSeverity severity;

	private List<AvailabilityRuleCondition> conditions;

	public AvailabilityRule() {
		type = EAvailabilityRuleType.AVAILABILITY;
		severity = EAvailabilityRuleSeverity.INFO;
		conditions = new ArrayList<>();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EAvailabilityRuleType getType() {
		return type;
	}

	public void setType(EAvailabilityRuleType type) {
		this.type = type;
	}

	public EAvailabilityRuleSeverity getSeverity() {
		return severity;
	}

	public void setSeverity(EAvailabilityRuleSeverity severity) {
		this.severity = severity;
	}

	public boolean isValid() {
		// Conditions are checked before the name, so a rule with no conditions is rejected even
		// when it has a name and a severity.
		if (conditions.isEmpty()) return false;
		for (AvailabilityRuleCondition c : conditions) {
			if (!c.isValid()) return false;
		}
		return name != null && !name.isEmpty() && severity != null;
	}

	public List<AvailabilityRuleCondition> getConditions() {
		return conditions;
	}

	public void setConditions(List<AvailabilityRuleCondition> conditions) {
		this.conditions = conditions;
	}

	@Override
	public String toString() {
		// Conditions are left out of this text.
		return "AvailabilityRule [id=" + id + ", name=" + name + ", type=" + type + ", severity=" + severity + "]";
	}

}
