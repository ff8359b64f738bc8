package com.zalmevel.emobile.core.exception;

import com.zalmevel.emobile.common.util.R;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers a refused request with the reply its EMException carries.
 */
@RestControllerAdvice
public class EMExceptionHandler {

    @ExceptionHandler(EMException.class)
    public R handle(EMException e) {
        // The body goes out as it is; the HTTP status stays 200 whatever errcode holds.
        return e.getR();
    }
}
