package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

/**
 * Defines a generic interface for an drop-down item<br/> This is the base interface for items that present the drop-down list like:<br/>
 * <table>
 * <tr>
 * <td>Representation type</td>
 * <td>Example</td>
 * </tr>
 * <tr>
 * <td>Plain text</td>
 * <td>item.where: item.how</td>
 * </tr>
 * <tr>
 * <td>Tree view</td>
 * <td>level1<br/>    level2<br/>      level3<br/>...</td>
 * </tr>
 * </table>
 */
public interface IDropDownItem {

  /**
   * A single shared zero-length array. Having no elements, it can be handed out without copying.
   */
  public static final IDropDownItem[] EMPTY_ARRAY = {};

  /**
   * @return the value of the item of the drop-down
   */
  String getValue();

  /**
   * @return the text to be shown in the control
   */
  String getDisplayName();

  /**
   * @return help information
   */
  String getHelpText();

  /**
   * A Guava Function from item to display name, for example for Lists.transform. A null item
   * throws NullPointerException at getDisplayName.
   */
  public static final Function<IDropDownItem, String> DISPLAY_NAME_FUNCTION = new Function<IDropDownItem, String>() {

    @Override
    public String apply(@Nonnull IDropDownItem item) {
      return item.getDisplayName();
    }
  };
}
