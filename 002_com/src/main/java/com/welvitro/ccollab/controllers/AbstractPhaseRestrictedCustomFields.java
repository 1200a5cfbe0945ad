/*
 * Adds two drop-downs, Visible Phase and Due By Phase, to the custom-field editing form and reads
 * them back into the field's ReviewCustomFieldProperties. populateExtraFieldMetaData builds both
 * inputs and, when editing an existing field, preselects its current settings.
 * unpackExtraFieldMetaData parses the submitted bit values, rejects inconsistent combinations and
 * stores the bits. The two predicate methods, which accept every phase here, filter the phases
 * offered in each list.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.ReviewCustomFieldProperties;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.MetaDataFormGenerator;
import com.welvitro.util.Strings;

public abstract class AbstractPhaseRestrictedCustomFields extends AbstractCustomFieldsWizardPage
{
   @Override
   protected void populateExtraFieldMetaData( Form form, MetaDataDescription fieldDescription )
   {

      InputSelect<IDropDownItem> visibility = new InputSelect<IDropDownItem>();
      visibility.setTitle( "Visible Phase" );
      // The input name is derived from the title with Strings.toJavaIdentifier, and
      // unpackExtraFieldMetaData looks the input up with the same call, so the two must stay in
      // step.
      visibility.setName( Strings.toJavaIdentifier( "Visible Phase" ) );
      visibility.addItems( ReviewCustomFieldProperties.getVisiblityOptions( engine, getVisiblePhasePredicate() ) );
      // A null description means a new field, so no default is set.
      if( fieldDescription != null )
      {
         visibility.setDefaultValue( new ReviewCustomFieldProperties( fieldDescription ).getVisiblePhase() );
      }
      form.addInput( visibility );

      InputSelect<IDropDownItem> dueByPhase = new InputSelect<IDropDownItem>();
      dueByPhase.setTitle( "Due By Phase" );
      dueByPhase.setEncodedHelpDoc( "The phase when this field becomes mandatory. If the field is emptied on a subsequent phase, "
         + "the restriction is still applied on that phase.<br/>The " + Phase.ANNOTATING.getName()
         + " or the " + Phase.REWORK.getName() + " restrictions are not checked on subsequent phases, they are "
         + "only checked on the phase the restriction was set because a Review may "
         + "never go into those phases." );
      dueByPhase.setName( Strings.toJavaIdentifier( "Due By Phase" ) );
      dueByPhase.addItems( ReviewCustomFieldProperties.getDueByOptions( getDueByPhasePredicate() ) );
      if( fieldDescription != null )
      {
         dueByPhase.setDefaultValue( new ReviewCustomFieldProperties( fieldDescription ).getDueByPhaseItem() );
      }
      form.addInput( dueByPhase );

   }

   @Override
   protected void unpackExtraFieldMetaData( Form form, MetaDataDescription fieldDescription )
   {
      MetaDataObject metaObj = fieldDescription.getMetaData( "ReviewCustomFieldProperties" );
      // The generic metadata part of the form is unpacked first; the two phase selects are read
      // separately below.
      MetaDataFormGenerator mdfg = new MetaDataFormGenerator( form );
      mdfg.unpackForm( metaObj );

      ReviewCustomFieldProperties fieldProps = new ReviewCustomFieldProperties( fieldDescription );

      IFormInput visibilityInput = form.getInputByName( Strings.toJavaIdentifier( "Visible Phase" ) );
      // Integer.valueOf throws NumberFormatException if the submitted value is not a number.
      int visibilityBits = Integer.valueOf( visibilityInput.getValue() );
      IFormInput dueByInput = form.getInputByName( Strings.toJavaIdentifier( "Due By Phase" ) );
      int dueByBits = Integer.valueOf( dueByInput.getValue() );

      Phase visibilityPhase = ReviewCustomFieldProperties.getPhaseFromBits( visibilityBits );
      Phase dueByPhase = ReviewCustomFieldProperties.getPhaseFromBits( dueByBits );

      // Rejects a due-by phase when visibility is None, or one before the visibility phase, such
      // as visible in a later phase but due in an earlier one. On rejection an error is appended
      // and neither bit value is stored, so the previous settings stay.
      if( fieldProps.isNonePhase( visibilityBits ) && dueByPhase != null )
      {
         appendError( "Due By Phase cannot be set when the Visibility is set to None." );
         return;
      }
      else if( visibilityPhase != null && dueByPhase != null
         && dueByPhase.isBefore( visibilityPhase ) )
      {
         appendError( "Due By Phase cannot be before the Visibility phase." );
         return;
      }
      fieldProps.setVisiblePhaseBits( visibilityBits );
      fieldProps.setDueByPhaseBits( dueByBits );
   }

   /**
    * Accepts every phase here, so all options from getVisiblityOptions are listed.
    */
   protected Predicate<Phase> getVisiblePhasePredicate()
   {
      return Predicates.alwaysTrue();
   }

   protected Predicate<Phase> getDueByPhasePredicate()
   {
      return Predicates.alwaysTrue();
   }
}
