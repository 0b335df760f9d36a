package com.amazon.identity.auth.device.api;

/**
 * Stand-in for the sign-in library's authentication types.
 */
public enum AuthenticationType {
    ADPAuthenticator
}
