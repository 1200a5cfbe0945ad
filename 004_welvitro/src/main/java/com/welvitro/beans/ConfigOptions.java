package com.welvitro.beans;

import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;
import com.welvitro.scm.IScmSystem;
import org.apache.commons.lang3.ObjectUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;

/**
 * Way of describing command line options for command line interface.
 * the idea is to have a readable way for both using and extending the options that is as automatic as possible.
 */
public abstract class ConfigOptions extends ValidateBean implements Serializable {

	private static final long serialVersionUID = -453535963775469484L;

	/**
	 * Lists all options with their values, grouped by the SCM system they apply to.
	 * Non-empty password values are hidden.
	 */
	@Override
	public String toString() {
		@SuppressWarnings("unchecked")
		final Class<? extends ConfigOptions> clazz = (Class<? extends ConfigOptions>)getClass();
		// The header is the simple class name, e.g. "com.welvitro.beans.GlobalOptions" gives
		// "GlobalOptions: {".
		final StringBuilder builder = new StringBuilder(StringUtils.substringAfterLast(clazz.getName(), "."));
		builder.append(": {\n");
		
		final SortedMap<IScmSystem,SortedSet<ValidateBeanProperty<ConfigOptions>>> sortedMap = ValidateBeanUtils.getValidateBeanPropertiesByScm(clazz);
		for(Map.Entry<IScmSystem,SortedSet<ValidateBeanProperty<ConfigOptions>>> optionGroup : sortedMap.entrySet()) {
			final boolean indent;
			// Options grouped under a null key get no "(... only)" header and no extra indent.
			if(optionGroup.getKey() != null) {
				builder.append("   (" + optionGroup.getKey().getName() + " only)\n");
				indent = true;
			} else {
				indent = false;
			}
			
			for(ValidateBeanProperty<ConfigOptions> option : optionGroup.getValue()) {
				builder.append("   ");
				if(indent) {
					builder.append("   ");
				}
				builder.append(option.token);
				builder.append(" = ");
				String rawValue = ObjectUtils.toString(ValidateBeanUtils.get(option, this));
				// A password is hidden only when it is non-empty, so an unset password still
				// prints "(Empty)".
				if (option.isPassword() && StringUtils.isNotEmpty(rawValue)) {
					builder.append("(password value hidden)");
				} else {
					builder.append(StringUtils.defaultIfEmpty(rawValue, "(Empty)"));
				}
				builder.append('\n');
			}
			// A blank line follows each group, including the last one before the closing brace.
			builder.append('\n');
		}
		builder.append("}");
		return builder.toString();
	}

}
