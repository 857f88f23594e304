package com.dravanix.domain.commons.model;

/**
 * A failure that carries the platform's error code for it.
 */
public interface ErrorCode {

   String getErrorCode();
}
