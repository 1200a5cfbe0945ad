/*
 * Holds a custom field description on the client side: its title, description, type, numeric
 * bounds, validator text and drop-down choices. Its only logic is getDropDownMetaItems, which
 * returns either every choice or only the enabled ones.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.api.IMetaDataDescription;
import com.welvitro.ccollab.datamodel.api.IMetaDataSelectItem;

import java.util.ArrayList;
import java.util.List;

public class ClientMetaDataDescription extends ClientModelObject implements IMetaDataDescription {
  /**
   * Shared zero-length array, used as the type argument to toArray calls such as those in
   * ClientReviewTemplate.
   */
  public static final ClientMetaDataDescription[] EMPTY_ARRAY = new ClientMetaDataDescription[0];

  private final boolean active;
  private final String title;
  private final String description;
  private final Type type;
  private final int minimum;
  private final int maximum;
  private final String validatorText;
  /**
   * Kept in the order supplied; ClientFactory passes every item, enabled or not.
   */
  private final List<ClientMetaDataSelectItem> dropDownMetaItems;

  public ClientMetaDataDescription(int id, boolean active, String title, String description, Type type, int minimum, int maximum,
                                   String validatorText, List<ClientMetaDataSelectItem> dropDownMetaItems) {
    super(id);
    this.active = active;
    this.title = title;
    this.description = description;
    this.type = type;
    this.minimum = minimum;
    this.maximum = maximum;
    this.validatorText = validatorText;
    this.dropDownMetaItems = dropDownMetaItems;
  }

  public boolean isActive() {
    return active;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public Type getType() {
    return type;
  }

  public int getMinimum() {
    return minimum;
  }

  public int getMaximum() {
    return maximum;
  }

  public String getValidatorText() {
    return validatorText;
  }

  /**
   * Returns a new array in list order on each call; with onlyActive set, disabled items are
   * skipped, so choices [A enabled, B disabled] give [A], and an empty list gives an empty array.
   */
  public IMetaDataSelectItem[] getDropDownMetaItems(boolean onlyActive) {
    if (!onlyActive)
      return dropDownMetaItems.toArray(IMetaDataSelectItem.EMPTY_ARRAY);

    List<IMetaDataSelectItem> activeItems = new ArrayList<IMetaDataSelectItem>();
    for (ClientMetaDataSelectItem item : dropDownMetaItems) {
      if (item.isEnabled())
        activeItems.add(item);
    }

    return activeItems.toArray(IMetaDataSelectItem.EMPTY_ARRAY);
  }

}
