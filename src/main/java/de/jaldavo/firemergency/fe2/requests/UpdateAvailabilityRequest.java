/*
 * Request bean for an availability update, identified by id and sharedSecret, with optional name,
 * email, functions, groups, exclusion lists, free text, state and parent id. Functions and groups
 * are stored as single strings, and the list overloads of setFunctions and setGroups join their
 * entries with ';'. isValidRequest normalises the stored email in place and also checks that a
 * secret and a non-zero id are present. Call it before reading the email when the normalised form
 * is needed.
 */
package de.jaldavo.firemergency.fe2.requests;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityState;

import java.util.ArrayList;
import java.util.List;

public class UpdateAvailabilityRequest {
    private long id;
    private String name;
    private String sharedSecret;
    private String email;
    /**
     * Both exclusion lists start empty rather than null, and their setters replace them wholesale.
     */
    private List<String> excludedFunctions = new ArrayList<>();
    private List<String> excludedGroups = new ArrayList<>();
    private String functions;
    private String groups;
    /**
     * Stays false unless setCompleteUpdate(true) is called.
     */
    private boolean completeUpdate = false;

    /**
     * hasParentOs treats the default 0 as absent.
     */
    private long parentOs;

    private String free;
    private EAvailabilityState state;
    
    public long getId() {
        return this.id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getSharedSecret() {
        return this.sharedSecret;
    }
    
    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getFunctions() {
        return this.functions;
    }
    
    public void setFunctions(String functions) {
        this.functions = functions;
    }
    
    public String getGroups() {
        return this.groups;
    }
    
    public void setGroups(String groups) {
        this.groups = groups;
    }
 
    public String getFree() {
        return free;
    }

    public void setFree(String free) {
        this.free = free;
    }
    
    public EAvailabilityState getState() {
        return this.state;
    }

    public void setState(EAvailabilityState state) {
        this.state = state;
    }

    public boolean isCompleteUpdate() {
        return completeUpdate;
    }

    public void setParentOs(long parentOs) {
        this.parentOs = parentOs;
    }

    public void setCompleteUpdate(boolean completeUpdate) {
        this.completeUpdate = completeUpdate;
    }
    
    // set string by joining a string list
    public void setFunctions(List<String> functions) {
        // Example: ["A","B","C"] becomes "A;B;C", an empty list gives "", and a null list throws
        // NullPointerException.
        this.functions = String.join(";", functions);
    }
    
    // set string by joining a string list
    public void setGroups(List<String> groups) {
        // Uses the same ';' separator as the list overload of setFunctions.
        this.groups = String.join(";", groups);
    }

    public List<String> getExcludedFunctions() {
        return excludedFunctions;
    }

    public void setExcludedFunctions(List<String> excludedFunctions) {
        this.excludedFunctions = excludedFunctions;
    }

    public List<String> getExcludedGroups() {
        return excludedGroups;
    }

    public void setExcludedGroups(List<String> excludedGroups) {
        this.excludedGroups = excludedGroups;
    }

    public long getParentOs() {
        return parentOs;
    }
    
    public boolean isValidRequest() {
        // Side effect on every call, whatever the outcome: the stored email is lower-cased and
        // trimmed, so " AbC " becomes "abc".
        if(email != null)
            email = email.toLowerCase().trim();
        // Only the secret and the id are checked. For example, id 5 with secret "" fails, and id 0
        // with any secret fails; name, email, state and the other fields are never checked.
        return this.sharedSecret != null && !this.sharedSecret.isEmpty() && this.id != 0;
    }
    
    public boolean hasParentOs() {
        return this.parentOs != 0;
    }

    @Override
    public String toString() {
        // Includes the shared secret but leaves out the exclusion lists, completeUpdate and
        // parentOs.
        return "UpdateAvailabilityRequest [id=" + id + ", name=" + name + ", sharedSecret="
                + sharedSecret + ", email=" + email + ", functions=" + functions + ", groups=" + groups + ", free="
                + free + ", state=" + state + "]";
    }
}
