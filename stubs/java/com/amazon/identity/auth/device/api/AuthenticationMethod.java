package com.amazon.identity.auth.device.api;

/**
 * Stand-in for the sign-in library's authentication method: the stand-in's requests are plain
 * requests, so it carries nothing.
 */
public class AuthenticationMethod {
}
