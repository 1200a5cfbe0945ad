/*
 * Uses reflection on a configuration's concrete class to handle secret fields, finding them
 * through setters annotated as auth tokens or passwords. One method copies stored secrets back
 * over values that still hold the display mask. The other lists the auth-token fields whose values
 * differ from a previous configuration. Each setter's name is expected to begin with "set" and to
 * have a matching no-argument "get" method declared in the same class.
 */
package com.welvitro.ccollab.datamodel.remotesystem.utils;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemovePasswordMaskUtil {
    /**
     * Any String secret containing this sequence anywhere is treated as masked.
     */
    public static final String HIDDEN_TOKEN_MASK = "***";
    private static final Log log = LogFactory.getLog(RemovePasswordMaskUtil.class);

    /**
     * Mutates and returns the same configWithMaskedFields object. With no stored config, or one of
     * a different class, the input is returned untouched.
     */
    public static RemoteSystemConfig restoreMaskedFields(RemoteSystemConfig containsValidDataFromDb,
                                                         RemoteSystemConfig configWithMaskedFields) {
        if (containsValidDataFromDb == null) {
            return configWithMaskedFields;
        }

        Class<?> sourceClass = containsValidDataFromDb.getClass();
        Class<?> targetClass = configWithMaskedFields.getClass();
        if (!sourceClass.equals(targetClass)) {
            return configWithMaskedFields;
        }

        try {
            // Only methods declared directly on the concrete class are scanned, so annotated
            // setters inherited from a superclass are not handled.
            Method[] methods = targetClass.getDeclaredMethods();
            for (Method setter : methods) {
                if (setter.isAnnotationPresent(ValidateBean.AuthToken.class)
                        || setter.isAnnotationPresent(ValidateBean.Password.class)) {
                    // The "set" prefix is swapped for "get", so setApiToken leads to getApiToken.
                    String getterMethodName = "get" + setter.getName().substring(3);
                    Method getter = targetClass.getDeclaredMethod(getterMethodName);
                    if (getter != null) {
                        Object value = getter.invoke(configWithMaskedFields);
                        if (value instanceof String) {
                            String secretToken = (String) value;
                            // Only masked String values are replaced, by the stored value from the
                            // database config. A secret the user actually typed in is left as it
                            // is.
                            if (secretToken.contains(HIDDEN_TOKEN_MASK)) {
                                setter.invoke(configWithMaskedFields, getter.invoke(containsValidDataFromDb));
                            }
                        }
                    }
                }
            }

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // A reflection failure ends the scan, and fields restored before it keep their
            // restored values.
            log.error("Could not remove masks from tokens", e);
        }

        return configWithMaskedFields;
    }

    /**
     * Only auth-token setters are checked here, not password setters. Field names are returned in
     * the order that getDeclaredMethods yields, which is not specified.
     */
    public static List<String> findAuthTokensUpdated(RemoteSystemConfig prevConfig, RemoteSystemConfig config) {
        List<String> passwordsChanged = new ArrayList<>();
        Class<?> clazz = config.getClass();

        String getterMethodName;
        String fieldName;
        try {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method setter : methods) {
                if (setter.isAnnotationPresent(ValidateBean.AuthToken.class)) {
                    getterMethodName = "get" + setter.getName().substring(3);
                    // The field name is derived from the setter's name by dropping "set" and
                    // lower-casing the next letter, so setApiToken gives "apiToken".
                    fieldName = setter.getName().substring(3, 4).toLowerCase() + setter.getName().substring(4);
                    Method getter = clazz.getDeclaredMethod(getterMethodName);
                    if (getter != null) {
                        // A null previous config or a null previous value always counts as
                        // changed, even when the current value is also null.
                        Object valuePrevious = prevConfig == null ? null : getter.invoke(prevConfig);
                        Object valueCurrent = getter.invoke(config);
                        if ((valuePrevious == null) || (!valuePrevious.equals(valueCurrent))) {
                            passwordsChanged.add(fieldName);
                        }
                    }
                }
            }

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // The names gathered before a failure are still returned.
            log.error("Error finding auth token fields", e);
        }

        return passwordsChanged;
    }
}
