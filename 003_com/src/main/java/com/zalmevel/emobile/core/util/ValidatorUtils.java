package com.zalmevel.emobile.core.util;

import com.zalmevel.emobile.core.exception.EMException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

public class ValidatorUtils {

    /**
     * One validator serves all calls; Bean Validation validators are thread-safe.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private static final Map<String, Long> LAST_REQUEST = new ConcurrentHashMap<String, Long>();

    /**
     * Checks the bean's constraints of the given groups; any that fails refuses it with its message.
     */
    public static void validateEntity(Object object, Class<?>... groups) throws EMException {
        // With no groups given, only the Default group is checked.
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(object, groups);
        if (!violations.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (ConstraintViolation<Object> violation : violations) {
                // Messages are joined by "; " in the set's order, which is not fixed.
                msg.append(msg.length() > 0 ? "; " : "").append(violation.getMessage());
            }
            throw new EMException(msg.toString());
        }
    }

    /**
     * Lets one request through per key within the given seconds and refuses the others.
     */
    public static void requestCountLimit(String key, int seconds) throws EMException {
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.get(key);
        // Example: with seconds 5, a repeat 4999 ms after the last pass is refused; seconds 0
        // refuses none.
        if (last != null && now - last < seconds * 1000L) {
            throw new EMException("Too many requests, try again later.");
        }
        // Only requests that pass restart the window; refused ones leave it.
        LAST_REQUEST.put(key, now);
    }
}
