package com.welvitro.html.beans;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.html.form.IFormInput;

/** Maps a {@link ValidateBeanUtils.ValidateBeanProperty} to an {@link IFormInput} and back again.*/

public interface IBeanFormConnector
{
	/** Creates an {@link IFormInput} object presenting given ValidateBeanProperty to user. */
	IFormInput createFormInput(ValidateBeanUtils.ValidateBeanProperty<?> property, Object defaultValue);

	/** Sets value of the given property of given ValidateBean object to value given by given IFormInput.*/
	<B extends ValidateBean> void setPropertyFromInput(ValidateBeanUtils.ValidateBeanProperty<B> property, B bean, IFormInput input) throws ValidateBeanConversionException;
}
