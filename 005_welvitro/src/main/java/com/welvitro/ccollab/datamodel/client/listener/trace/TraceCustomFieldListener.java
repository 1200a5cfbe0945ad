/*
 * Logs a custom-field change at debug level, naming the target by its debug name and printing the
 * field and its new set of values.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;

import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceCustomFieldListener implements ICustomFieldListener
{
  private static final Log LOG = LogFactory.getLog( TraceCustomFieldListener.class );

  public void customFieldChanged( ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue )
  {
    // A HashSet prints in no fixed order, so the values may appear in any sequence.
    LOG.debug( target.getDebugName() + " custom field " + customField + " changed to " + newValue );
  }
}
