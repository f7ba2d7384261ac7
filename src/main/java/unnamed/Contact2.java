package unnamed;

import java.util.Vector;

public final class Contact2 {

    public Vector items = new Vector();
    private String lastName, firstName, email;

    /**
     * Forms a full name from the first and last name, using whichever is set
     * when only one is
     */
    public final String getFullName() {
        // Whitespace-only names count as unset. If both are unset the result is lastName, which
        // may be null or blank. Example: first "Ann", last " " gives "Ann".
        String fullName = firstName;
        if (firstName == null || firstName.trim().length() == 0)
            fullName = lastName;
        else if (lastName == null || lastName.trim().length() == 0)
            fullName = firstName;
        else
            fullName = firstName + " " + lastName;
        return fullName;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getEmail() {
        return email;
    }
}
