package com.velrovia.standby_vanilla.model;

/**
 * A member of the domain, kept in the agent state keyed by uuid.
 */
public class User {

    private String firstName;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
