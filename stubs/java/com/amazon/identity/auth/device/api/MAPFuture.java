package com.amazon.identity.auth.device.api;

import java.util.concurrent.ExecutionException;

/**
 * Stand-in for the sign-in library's future.
 */
public interface MAPFuture<T> {
    T get() throws MAPCallbackErrorException, InterruptedException, ExecutionException;
}
