package com.welvitro.ccollab.datamodel.client.unversioned;

/**
 * In the Unversioned CSS build we use various different sprites that have
 * different names, and we need to reference those sprites from the client.
 *
 * In the CSS build, each of these enums is mapped to the corresponding
 * unversioned CSS class, which displays the correct sprite.
 * 
 */
public enum ImageSprite {
  /**
   * Constant order sets ordinals, so inserting one shifts every constant after it. REWORK_0
   * through REWORK_9 run in sequence, with REWORK_9_PLUS last.
   */
  FOLDER
  , FOLDER_ADDED
  , FOLDER_INCLUDED_ONLY
  , FOLDER_INCLUDED
  , FOLDER_EXCLUDED
  , FILE
  , ACCEPTED
  , CHATTING
  , DEFECT_FIXED
  , DEFECT_EXTERNAL
  , DEFECT_OPEN
  , UNREAD
  , ADD_NOTE
  , FILE_ADDED
  , FILE_INCLUDED
  , FILE_DELETED
  , FILE_EXCLUDED
  , FILE_REVERTED
  , REWORK_0
  , REWORK_1
  , REWORK_2
  , REWORK_3
  , REWORK_4
  , REWORK_5
  , REWORK_6
  , REWORK_7
  , REWORK_8
  , REWORK_9
  , REWORK_9_PLUS
}
