/*
 * Turns the UserRef array passed to setItems into a JSON array holding one {"ignoredUser": {"id":
 * userId}} object per element, in array order. setItems must be called before buildIgnoreList, and
 * an empty array yields an empty JSON array.
 */
package unnamed;

public final class IgnoreListBuilder {
	private UserRef[] items;
	
	public final void setItems(UserRef[] itemsToAssign) {
		items = itemsToAssign;
	}
	
	public final JsonArray buildIgnoreList() throws ParseException {
		JsonArray ignoreList = new JsonArray();

        int length = items.length;
        
        for (int index=0;index<length;index++) {
            final UserRef item;

            item = items[index];
            
            final JsonObject ignoredItem, ignoredUser;

            ignoredUser = new JsonObject();
            ignoredUser.put("id", item.getUserId());

            ignoredItem = new JsonObject();
            ignoredItem.put("ignoredUser", ignoredUser);

            ignoreList.put(ignoredItem);
        }
        
		return ignoreList;
	}
}
