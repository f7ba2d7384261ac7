/*
 * Mutable holder for one user id string, null until setUserId assigns it.
 */
package unnamed;

public final class UserRef {
	private String userId;
	
	public UserRef() {
		super();
	}
	
	public final String getUserId() {
        return this.userId;
    }

    public final void setUserId(String userIdIn) {
        this.userId = userIdIn;
    }
}
